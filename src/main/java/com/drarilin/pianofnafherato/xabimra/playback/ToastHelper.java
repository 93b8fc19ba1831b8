/*
 * Keeps at most one toast of the app on screen: every instance writes the same static field, so
 * show cancels the previous short toast before making the next one from the application context.
 */
package com.drarilin.pianofnafherato.xabimra.playback;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new message replaces the one still on screen.
 */
public class ToastHelper {
    private static Toast toast;
    private final Context context;

    private ToastHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ToastHelper getInstance(Context context) {
        return new ToastHelper(context);
    }

    public void show(String message) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
