/*
 * Robolectric tests for the sleep timer opened from the player's more menu, on top of a
 * PlayerHarness whose player is already playing. openTimer() clicks the sleep item in the popup
 * and returns the shown dialog. The picker must default to 30 minutes from now, Set must schedule
 * an alarm at the chosen clock time, and firing the alarm must pause playback and clear the saved
 * hour. Off must cancel both the alarm and the pause flag, so a later alarm-marked pause broadcast
 * is ignored.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.drarilin.pianofnafherato.xabimra.dialog.SleepTimerDialog;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private PlayerHarness h;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        h = new PlayerHarness();
        // The shadow alarm manager records scheduled alarms so they can be inspected and fired by
        // hand.
        alarms = shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Opens the sleep timer from the player's more menu. */
    private SleepTimerDialog openTimer() {
        h.click(R.id.myImageButtonMore);
        ListView list = (ListView) shadowOf(h.app).getLatestPopupWindow().getContentView();
        ListAdapter items = list.getAdapter();
        // The popup lists menu items; the sleep entry is found by its id, not by its position.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == R.id.action_sleep_time) {
                list.performItemClick(null, i, 0);
            }
        }
        SleepTimerDialog dialog = (SleepTimerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static TimePicker picker(SleepTimerDialog dialog) {
        return (TimePicker) dialog.findViewById(R.id.sleepTimePicker);
    }

    @Test
    public void chosenTimePausesPlaybackWhenTheAlarmFires() {
        SleepTimerDialog dialog = openTimer();
        Calendar in30 = Calendar.getInstance();
        in30.add(Calendar.MINUTE, 30);
        // A fresh picker shows the time 30 minutes from now.
        assertEquals(in30.get(Calendar.HOUR_OF_DAY), (int) picker(dialog).getCurrentHour());
        assertEquals(in30.get(Calendar.MINUTE), (int) picker(dialog).getCurrentMinute());

        picker(dialog).setCurrentHour(23);
        picker(dialog).setCurrentMinute(45);
        dialog.findViewById(R.id.sleepTimerSet).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Preferences.isAlarmPauseEnabled(h.app));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // The trigger lies after the current time, so a 23:45 that has already passed today must
        // fall on a later day.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // Reopening the timer shows the saved minute, and the earlier dialog keeps its chosen
        // hour.
        assertEquals(45, (int) picker(openTimer()).getCurrentMinute());
        assertEquals(23, (int) picker(dialog).getCurrentHour());

        assertTrue(h.playing());
        alarms.fireAlarm(alarm);
        // One second of main-looper time lets the alarm broadcast reach the player and pause it.
        PlayerHarness.idle(1000);
        assertFalse(h.playing());
        // An hour of -1 is what the preferences hold once the alarm has been used up.
        assertEquals(-1, Preferences.getAlarmHour(h.app));
    }

    @Test
    public void turnedOffTimerNeitherFiresNorPauses() {
        SleepTimerDialog dialog = openTimer();
        // Set with the picker's default time, then Off in a second dialog cancels it.
        dialog.findViewById(R.id.sleepTimerSet).performClick();
        dialog = openTimer();
        dialog.findViewById(R.id.sleepTimerOff).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(Preferences.isAlarmPauseEnabled(h.app));

        // The same pause broadcast, marked as coming from the alarm, must be ignored once the
        // timer is off.
        h.app.sendBroadcast(new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PAUSE").putExtra("ALARM", true));
        PlayerHarness.idle(1000);
        assertTrue(h.playing());
    }
}
