/*
 * Builds and shows a two-button confirmation dialog and runs one callback per button. showConfirm
 * forwards every argument unchanged to showConfirmDialog, so the two behave the same.
 */
package com.drarilin.pianofnafherato.xabimra.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.drarilin.pianofnafherato.xabimra.callback.VoidAction;

public class DialogHelper {

    /**
     * Both callbacks are run directly on click, so passing null for either makes that button throw
     * NullPointerException. When the dialog is cancelable, back closes it without running either
     * callback.
     */
    public static AlertDialog showConfirmDialog(Context context, String message, String title, String positive, String negative, final VoidAction onPositive, final VoidAction onNegative, boolean cancelable) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNegative.run();
                    }
                })
                .show();
    }

    public static AlertDialog showConfirm(Context context, String message, String title, String positive, String negative, VoidAction onPositive, VoidAction onNegative, boolean cancelable) {
        return showConfirmDialog(context, message, title, positive, negative, onPositive, onNegative, cancelable);
    }
}
