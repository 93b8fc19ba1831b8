/*
 * Static helpers with no state of their own beyond one shared Random instance; each method stands
 * alone and takes the Context or Activity it needs from its caller. They cover screen work
 * (themes, a short scale animation, display metrics, the soft keyboard), playback work (a random
 * next index, time text, ringtones, service checks) and server replies.
 */
package com.drarilin.pianofnafherato.xabimra.playback;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;

import com.drarilin.pianofnafherato.xabimra.R;

import java.io.File;
import java.util.Random;

/**
 * Small helpers shared by the screens and the playback service.
 */
public class RandomHelper {
    /**
     * Theme indices 0 to 9 map to these styles, in this order; applyTheme throws for -1 or for any
     * index past 9.
     */
    private static final int[] THEMES = {R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3,
            R.style.AppTheme4, R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme7,
            R.style.AppTheme8, R.style.AppTheme9, R.style.AppTheme10};
    private static final Random random = new Random();

    public static void applyTheme(Activity activity, int theme) {
        activity.setTheme(THEMES[theme]);
    }

    public static void animateView(View view) {
        // Grows from 80% to full size around the view's centre over 200 ms. The width and height
        // are read now, so a view that has not been laid out yet scales from its top-left corner.
        ScaleAnimation animation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                view.getWidth() / 2f, view.getHeight() / 2f);
        animation.setDuration(200);
        view.startAnimation(animation);
    }

    public static DisplayMetrics displayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * The cover pager's width in pixels: the screen width.
     */
    public static float coverWidth(DisplayMetrics metrics, Context context) {
        return metrics.widthPixels;
    }

    /**
     * 125 seconds gives "2:05".
     */
    public static String formatTime(int seconds) {
        // Minutes do not roll over into hours: 3725 seconds gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the full class name. Newer Android versions report only the caller's own
        // services through getRunningServices.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * A random index of the queue other than the current one; 0 when there is no other.
     */
    public static int nextPosition(int current, int size) {
        if (size < 2)
            return 0;
        // Draws from 0 to size - 2 and shifts draws at or above current up by one, so current is
        // skipped and the rest are equally likely. With size 5 and current 2, a draw of 2 gives 3,
        // while a draw of 1 stays 1.
        int next = random.nextInt(size - 1);
        return next >= current ? next + 1 : next;
    }

    /**
     * Marks the file's MediaStore row as a ringtone, adding the row if the file has none, and
     * makes it the default ringtone.
     */
    public static boolean setRingtone(Context context, String path) {
        try {
            File file = new File(path);
            // getContentUriForPath picks the internal or the external audio table from the path.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            Uri uri = null;
            // Looks up an existing row by its DATA path; with no matching row, uri stays null and
            // the method returns false.
            Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    uri = Uri.withAppendedPath(table, cursor.getString(0));
                cursor.close();
            }
            if (uri == null)
                return false;
            // Writes IS_RINGTONE and DATA to the row before making it the default. Changing the
            // default ringtone needs the WRITE_SETTINGS permission; any exception, such as a
            // missing permission, gives false.
            context.getContentResolver().update(uri, values, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void shareText(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser shows title and lists every app that accepts plain text.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The server sends its payload as a JSON string; this takes off the quotes when they are there.
     */
    public static String unwrap(String reply) {
        String text = reply.trim();
        // With this reply plus spaces, it returns abc: " \"abc\" " becomes abc. A lone quote is
        // left as it is, since the length must be over 1; escaped characters inside the quotes are
        // not unescaped.
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
            text = text.substring(1, text.length() - 1);
        return text;
    }
}
