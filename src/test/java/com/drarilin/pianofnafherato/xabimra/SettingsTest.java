/*
 * Robolectric tests for the settings screen and the equalizer it opens. openSettings() walks
 * splash, then main, then side-menu entry 8, checks the 200 ms delay before the settings intent,
 * and keeps the main controller in a field so later checks can see it recreated and count its
 * theme broadcasts. The theme test changes the recent-list size and theme and expects both screens
 * rebuilt. DeviceEqualizer shadows the platform equalizer with a band range, center frequencies
 * and stored levels so the slider screen has bands to draw and set.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.Dialog;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.theme.ThemeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The bands of a device equalizer: Robolectric's own shadow has no level range, frequencies or levels. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * A ±1500 range means sliders span 3000 steps, which the equalizer test asserts as the
         * seek bar max.
         */
        @Implementation
        protected short[] getBandLevelRange() {
            return new short[]{-1500, 1500};
        }

        /**
         * One level per band, all 0 at start; only bands 0 to 4 exist, and a higher index throws.
         */
        private final short[] levels = new short[5];

        @Implementation
        protected int getCenterFreq(short band) {
            // Frequencies in milliHertz as the platform API reports them, each band four times the
            // last: 60 Hz, 240 Hz, 960 Hz, 3.84 kHz, 15.36 kHz.
            return 60000 << (2 * band);
        }

        @Implementation
        protected short getBandLevel(short band) {
            return levels[band];
        }

        @Implementation
        protected void setBandLevel(short band, short level) {
            levels[band] = level;
        }
    }

    private ActivityController<MainActivity> main;

    /** Settings as the side menu opens them: position 8, 200 ms after the tap. */
    private ActivityController<SettingActivity> openSettings() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen starts the main screen only after a one-second delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main.get().resideMenu.openMenu();
        View entry = StartAndMenuTest.findText(main.get().resideMenu, main.get().getResources().getStringArray(R.array.menu_items)[8]);
        // The menu text itself may not take clicks, so climb to the first clickable ancestor.
        while (!entry.isClickable())
            entry = (View) entry.getParent();
        entry.performClick();
        // At 199 ms nothing has started and at 200 ms the intent appears, pinning the delay to
        // exactly 200 ms.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    /**
     * Counts only UPDATE_THEME broadcasts sent through the application, the signal that makes
     * other screens recreate.
     */
    private int themeBroadcasts() {
        int count = 0;
        for (Intent sent : shadowOf(main.get().getApplication()).getBroadcastIntents())
            if ("com.drarilin.pianofnafherato.UPDATE_THEME".equals(sent.getAction()))
                count++;
        return count;
    }


    @Test
    public void themeQuantityAndVersion() {
        ActivityController<SettingActivity> controller = openSettings();
        SettingActivity settings = controller.get();
        assertEquals("Version: 1.0", ((TextView) settings.findViewById(R.id.myTextViewAbout)).getText().toString());

        Spinner spinner = settings.findViewById(R.id.mySpinner);
        // The recent-list size defaults to "25"; selecting the second entry stores 20.
        assertEquals("25", spinner.getSelectedItem());
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(20, Preferences.getRecentQuantity(settings));

        settings.findViewById(R.id.myLayoutTheme).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ThemeDialog);
        GridLayout circles = dialog.findViewById(R.id.myGridTheme);
        // Ten theme circles; only the one at the saved index is selected.
        assertEquals(10, circles.getChildCount());
        int current = Preferences.getThemeIndex(settings);
        assertTrue(circles.getChildAt(current).isSelected());
        assertFalse(circles.getChildAt(5).isSelected());
        // Tapping the theme already in use sends no broadcast.
        circles.getChildAt(current).performClick();
        assertEquals("the current theme changes nothing", 0, themeBroadcasts());

        MainActivity mainBefore = main.get();
        // The dialog and grid found earlier are reused below, so this tap is expected to show that
        // same dialog again.
        settings.findViewById(R.id.myLayoutTheme).performClick();
        circles.getChildAt(5).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(5, Preferences.getThemeIndex(settings));
        // Recreation gives the controller a new activity instance, so controller.get() no longer
        // returns the old one.
        assertNotSame("settings are recreated in the new theme", settings, controller.get());
        assertEquals(1, themeBroadcasts());
        assertNotSame("the main screen is recreated too", mainBefore, main.get());
        // Theme index 5 maps to the drawable numbered 6, since drawable names count from one.
        assertEquals(R.drawable.bg_circle_theme6,
                shadowOf(controller.get().findViewById(R.id.myViewCurTheme).getBackground()).getCreatedFromResId());
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void equalizerSlidersSetTheBandLevels() {
        SettingActivity settings = openSettings().get();
        settings.findViewById(R.id.myLayoutEqualizer).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
        // The screen keeps its equalizer in a static field, read here by reflection.
        Equalizer equalizer = ReflectionHelpers.getStaticField(EqualizerActivity.class, "equalizer");
        assertEquals("the global output mix", 0, ((ShadowAudioEffect) Shadow.extract(equalizer)).getAudioSession());

        ViewGroup bands = activity.findViewById(R.id.myLayoutBands);
        assertEquals(5, bands.getChildCount());
        SeekBar third = bands.getChildAt(2).findViewById(R.id.mySeekBarBand);
        // 3000 = 1500 - (-1500), the width of the band level range.
        assertEquals(3000, third.getMax());
        // Sliders stay disabled until the switch turns the equalizer on.
        assertFalse(third.isEnabled());

        CompoundButton onOff = activity.findViewById(R.id.mySwitchEqualizer);
        onOff.performClick();
        assertTrue(equalizer.getEnabled());
        assertTrue(third.isEnabled());
        // Progress 2500 plus the range minimum -1500 gives a level of 1000 for band 2; band 1
        // keeps its 0.
        third.setProgress(2500);
        assertEquals(1000, equalizer.getBandLevel((short) 2));
        assertEquals(0, equalizer.getBandLevel((short) 1));
        onOff.performClick();
        assertFalse(equalizer.getEnabled());
    }
}
