/*
 * Dialog that lists the stored playlists and adds the held songs to the one tapped, or to a
 * playlist created from the typed name. Playlists are read once when show() runs, so a list
 * position maps straight into that snapshot. Each add goes through NotificationUpdater.addSong,
 * which skips songs already in the playlist. The toast reports only the new links, and then
 * PlayerActivity.onFinished is called.
 */
package com.drarilin.pianofnafherato.xabimra.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.drarilin.pianofnafherato.xabimra.PlayerActivity;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.database.NotificationUpdater;
import com.drarilin.pianofnafherato.xabimra.model.PlaylistInfo;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds the given songs to a playlist picked from the list, or to a new one named in the field
 * above it.
 */
public class AddToPlaylistDialog {

    private final Context context;
    private final PlayerActivity activity;
    /**
     * Empty until setSong or setSongs is called; with no songs an add still runs and reports 0.
     */
    private List<TrackItem> songs = new ArrayList<>();

    public AddToPlaylistDialog(Context context, PlayerActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void setSong(TrackItem song) {
        // A fixed one-item list; addSong may still change the item's key.
        songs = Collections.singletonList(song);
    }

    public void setSongs(List<TrackItem> songs) {
        // A copy, so later changes to the caller's list don't change what gets added.
        this.songs = new ArrayList<>(songs);
    }

    public AlertDialog show() {
        final NotificationUpdater playlists = NotificationUpdater.getInstance(context);
        final List<PlaylistInfo> items = playlists.getPlaylists();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_to_playlist, null);
        final EditText nameInput = (EditText) view.findViewById(R.id.new_playlist_name);
        ListView listView = (ListView) view.findViewById(R.id.playlist_list);
        List<String> titles = new ArrayList<>();
        for (PlaylistInfo playlist : items) {
            titles.add(playlist.title);
        }
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        // The dialog is built before the listeners because both of them dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.lib_add_to_playlist)
                .setView(view)
                .setNegativeButton(R.string.lib_cancel, null)
                .show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PlaylistInfo playlist = items.get(position);
                // playlistId is held as text and parsed back to the row id.
                addTo(Long.parseLong(playlist.playlistId), playlist.title);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.create_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                // A blank or all-space name shows an error and keeps the dialog open.
                if (name.length() == 0) {
                    nameInput.setError(context.getString(R.string.lib_name_empty));
                    return;
                }
                // The new playlist's id comes straight from the insert.
                addTo(playlists.createPlaylist(name), name);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    private void addTo(long playlistId, String title) {
        NotificationUpdater playlists = NotificationUpdater.getInstance(context);
        int added = 0;
        for (TrackItem song : songs) {
            if (playlists.addSong(playlistId, song)) {
                added++;
            }
        }
        // Example: three songs with one already in the playlist give added = 2; added picks the
        // plural form and, with the title, fills the message.
        ToastHelper.getInstance(context).show(context.getResources().getQuantityString(R.plurals.lib_songs_added, added, added, title));
        // Called after every add, even when nothing new was linked.
        activity.onFinished();
    }
}
