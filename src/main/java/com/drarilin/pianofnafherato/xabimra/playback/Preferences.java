/*
 * Keeps player state and settings in one private SharedPreferences file named "player", through
 * getInt, putInt and boolean helpers. Every write uses apply: the write to disk happens in the
 * background, while later reads in the same process already see the new value. The defaults show
 * that a value was never set: -1 for the index, modes, theme and alarm time, 0 for the sleep time,
 * 25 for the recent count and false for the booleans.
 */
package com.drarilin.pianofnafherato.xabimra.playback;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player state and settings kept in the app's SharedPreferences.
 */
public class Preferences {
    /**
     * Key names inside the file; renaming one makes existing installs lose the value, since the
     * old key is no longer read.
     */
    private static final String CURRENT_INDEX = "current_index", PLAYING = "playing",
            REPEAT_MODE = "repeat_mode", SHUFFLE_MODE = "shuffle_mode", THEME = "theme",
            SLEEP_TIME = "sleep_time", RECENT_QUANTITY = "recent_quantity",
            ALARM_HOUR = "alarm_hour", ALARM_MINUTE = "alarm_minute", ALARM_PAUSE = "alarm_pause";

    /**
     * Fetched on every call rather than held in a field.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    private static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getCurrentIndex(Context context) {
        // -1 means there is no current song; callers must check for it before indexing the queue.
        return getInt(context, CURRENT_INDEX, -1);
    }

    public static void setCurrentIndex(Context context, int index) {
        putInt(context, CURRENT_INDEX, index);
    }

    public static boolean isPlaying(Context context) {
        return prefs(context).getBoolean(PLAYING, false);
    }

    public static void setPlaying(Context context, boolean playing) {
        prefs(context).edit().putBoolean(PLAYING, playing).apply();
    }

    public static int getRepeatMode(Context context) {
        // -1 until a mode has been stored; other values are whatever the callers store.
        return getInt(context, REPEAT_MODE, -1);
    }

    public static void setRepeatMode(Context context, int mode) {
        putInt(context, REPEAT_MODE, mode);
    }

    /**
     * -1 while unset, 0 off, 1 on; isShuffle and setShuffle read and write the same value.
     */
    public static int getShuffleMode(Context context) {
        return getInt(context, SHUFFLE_MODE, -1);
    }

    public static void setShuffleMode(Context context, int mode) {
        putInt(context, SHUFFLE_MODE, mode);
    }

    public static boolean isShuffle(Context context) {
        return getShuffleMode(context) == 1;
    }

    public static void setShuffle(Context context, boolean shuffle) {
        setShuffleMode(context, shuffle ? 1 : 0);
    }

    public static int getThemeIndex(Context context) {
        // -1 until a theme is chosen; RandomHelper.applyTheme indexes an array with this value, so
        // -1 must be replaced before it is passed there.
        return getInt(context, THEME, -1);
    }

    public static void setThemeIndex(Context context, int theme) {
        putInt(context, THEME, theme);
    }

    public static int getSleepTime(Context context) {
        // In minutes; 0 when no sleep timer is set.
        return getInt(context, SLEEP_TIME, 0);
    }

    public static void setSleepTime(Context context, int minutes) {
        putInt(context, SLEEP_TIME, minutes);
    }

    /**
     * How many songs the recent history keeps.
     */
    public static int getRecentQuantity(Context context) {
        return getInt(context, RECENT_QUANTITY, 25);
    }

    public static void setRecentQuantity(Context context, int quantity) {
        putInt(context, RECENT_QUANTITY, quantity);
    }

    public static int getAlarmHour(Context context) {
        // Both the hour and the minute stay -1 until an alarm is set.
        return getInt(context, ALARM_HOUR, -1);
    }

    public static void setAlarmHour(Context context, int hour) {
        putInt(context, ALARM_HOUR, hour);
    }

    public static int getAlarmMinute(Context context) {
        return getInt(context, ALARM_MINUTE, -1);
    }

    public static void setAlarmMinute(Context context, int minute) {
        putInt(context, ALARM_MINUTE, minute);
    }

    public static boolean isAlarmPauseEnabled(Context context) {
        // False until it is enabled.
        return prefs(context).getBoolean(ALARM_PAUSE, false);
    }

    public static void setAlarmPauseEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(ALARM_PAUSE, enabled).apply();
    }
}
