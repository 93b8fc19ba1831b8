/*
 * Dialog with one text field that either creates a playlist or renames the one passed to
 * setPlaylist, through NotificationUpdater. Call setPlaylist and setTextListener before show(),
 * since their values are read when the title is built and when Save is pressed. The saved name is
 * trimmed and passed to the listener after the dialog closes.
 */
package com.drarilin.pianofnafherato.xabimra.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.callback.TextListener;
import com.drarilin.pianofnafherato.xabimra.database.NotificationUpdater;
import com.drarilin.pianofnafherato.xabimra.model.PlaylistInfo;

/**
 * Renames the playlist given to setPlaylist, or creates a new one when that is null, and reports
 * the name through the TextListener.
 */
public class EditPlaylistDialog {

    private final Context context;
    private PlaylistInfo playlist;
    private TextListener textListener;

    public EditPlaylistDialog(Context context) {
        this.context = context;
    }

    public void setTextListener(TextListener textListener) {
        this.textListener = textListener;
    }

    public void setPlaylist(PlaylistInfo playlist) {
        this.playlist = playlist;
    }

    public AlertDialog show() {
        // The layout's root is the EditText itself, so it serves as the whole dialog view.
        final EditText nameInput = (EditText) LayoutInflater.from(context).inflate(R.layout.dialog_edit_playlist, null);
        if (playlist != null) {
            nameInput.setText(playlist.title);
            // Puts the cursor after the existing title.
            nameInput.setSelection(nameInput.length());
        }
        // Save gets a null listener here and its own listener after show(), since getButton
        // returns the button only once the dialog is shown. That listener doesn't close the dialog
        // by itself, so an empty name keeps it open.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(playlist == null ? R.string.lib_new_playlist : R.string.lib_rename_playlist)
                .setView(nameInput)
                .setPositiveButton(R.string.lib_save, null)
                .setNegativeButton(R.string.lib_cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                if (name.length() == 0) {
                    nameInput.setError(context.getString(R.string.lib_name_empty));
                    return;
                }
                NotificationUpdater playlists = NotificationUpdater.getInstance(context);
                if (playlist == null) {
                    // The new id is not kept; the listener gets only the name.
                    playlists.createPlaylist(name);
                } else {
                    playlists.renamePlaylist(Long.parseLong(playlist.playlistId), name);
                    // The passed object is updated in place, so whoever holds it sees the new
                    // title without a reload.
                    playlist.title = name;
                }
                dialog.dismiss();
                // Optional; called only after a successful save.
                if (textListener != null) {
                    textListener.onResult(name);
                }
            }
        });
        return dialog;
    }
}
