/*
 * Dialog for a time-of-day sleep timer: the picked time is saved in Preferences and an
 * AlarmManager wakeup is set to broadcast the pause intent. The alarm time and the enabled flag in
 * Preferences are the only record of a pending timer. reset reads them back, and cancelAlarm
 * clears them to -1 and false. Call reset before showing, so the picker starts at the pending time
 * or at the default delay.
 */
package com.drarilin.pianofnafherato.xabimra.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;

import java.util.Calendar;

/**
 * Picks the time of day at which playback pauses. The alarm sends the service's NOTIFY_PAUSE with
 * ALARM=true; the service pauses only while the alarm pause is enabled.
 */
public class SleepTimerDialog extends Dialog {
    private final TimePicker timePicker;
    private final Button offButton;

    public SleepTimerDialog(Context context) {
        super(context);
        setTitle(R.string.sleep_timer_title);
        setContentView(R.layout.dialog_sleep_timer);
        timePicker = (TimePicker) findViewById(R.id.sleepTimePicker);
        // Follows the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        offButton = (Button) findViewById(R.id.sleepTimerOff);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAlarm();
                dismiss();
            }
        });
        findViewById(R.id.sleepTimerSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleAlarm(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                dismiss();
            }
        });
    }

    /**
     * Shows the pending alarm, or now plus the sleep time from the settings when none is set.
     */
    public void reset() {
        Context context = getContext();
        int hour = Preferences.getAlarmHour(context);
        int minute = Preferences.getAlarmMinute(context);
        // cancelAlarm stores -1 for both, so a negative hour or minute means nothing is set even
        // if the flag is on.
        boolean pending = Preferences.isAlarmPauseEnabled(context) && hour >= 0 && minute >= 0;
        if (!pending) {
            Calendar at = Calendar.getInstance();
            // At least one minute ahead. Example: a sleep time of 30 at 23:45 shows 00:15, and a
            // sleep time of 0 or less shows one minute from now.
            at.add(Calendar.MINUTE, Math.max(Preferences.getSleepTime(context), 1));
            hour = at.get(Calendar.HOUR_OF_DAY);
            minute = at.get(Calendar.MINUTE);
        }
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        // Off is enabled only for a pending alarm.
        offButton.setEnabled(pending);
    }

    private PendingIntent pauseIntent() {
        Context context = getContext();
        // Same action, package and request code every time, so the PendingIntent built for cancel
        // matches the one that was set; FLAG_UPDATE_CURRENT keeps its extras current.
        Intent intent = new Intent("com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PAUSE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("ALARM", true);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleAlarm(int hour, int minute) {
        Context context = getContext();
        Preferences.setAlarmHour(context, hour);
        Preferences.setAlarmMinute(context, minute);
        Preferences.setAlarmPauseEnabled(context, true);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time not after now moves to tomorrow. Example: 07:00 picked at 22:00 fires the next
        // morning, and picking the current minute also gives tomorrow, since seconds are zeroed.
        if (!at.after(Calendar.getInstance())) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before KitKat, set is exact; from KitKat on, set may be deferred, so setExact is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pauseIntent());
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pauseIntent());
        }
        ToastHelper.getInstance(context).show(context.getString(R.string.sleep_timer_on, hour, minute));
    }

    private void cancelAlarm() {
        Context context = getContext();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pauseIntent());
        Preferences.setAlarmPauseEnabled(context, false);
        // -1 marks no pending alarm for reset.
        Preferences.setAlarmHour(context, -1);
        Preferences.setAlarmMinute(context, -1);
        ToastHelper.getInstance(context).show(context.getString(R.string.sleep_timer_cancelled));
    }
}
