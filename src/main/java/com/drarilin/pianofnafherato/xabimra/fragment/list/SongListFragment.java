/*
 * Playlist screen built on TrackListFragment, with a header that shows a cover and an artist. With
 * OFFLINE true it reads a local playlist by the long ID argument through NotificationUpdater, and
 * addSongs appends ticked device songs to that playlist. With OFFLINE false it fetches the server
 * playlist named by the string PLAYLISTID through tracksCallback; each time the view is created it
 * also sends a play-count request and ignores the reply. onCreateView sets offline and playlistId
 * before calling reloadData, since both fields are read there and in addSongs.
 */
package com.drarilin.pianofnafherato.xabimra.fragment.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.adapter.SongListAdapter;
import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.database.NotificationUpdater;
import com.drarilin.pianofnafherato.xabimra.fragment.TrackListFragment;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.network.ServiceFactory;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import smartapps.ads.utils.DeviceInfo;

/**
 * OFFLINE true: the songs of the user's playlist ID. OFFLINE false: the songs of the server's
 * playlist PLAYLISTID; opening it counts one play of the playlist on the server.
 */
public class SongListFragment extends TrackListFragment {
    private boolean offline;
    /**
     * Set only for local playlists; stays 0 for server playlists.
     */
    private long playlistId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        offline = args.getBoolean("OFFLINE");
        createList(inflater, container, offline ? SongListAdapter.TYPE_PLAYLIST : SongListAdapter.TYPE_ONLINE, args.getString("TITLE"));
        // More-button popup type 2 for local playlists and 1 for server playlists, in
        // MainActivity's numbering.
        bindBar(true, false, offline ? 2 : 1);
        view.findViewById(R.id.list_header).setVisibility(View.VISIBLE);
        TextView artist = (TextView) view.findViewById(R.id.list_header_artist);
        artist.setText(args.getString("ARTIST"));
        artist.setVisibility(offline ? View.GONE : View.VISIBLE);
        String thumb = args.getString("THUMB");
        // Without a thumb, the header keeps the image set in the layout.
        if (!TextUtils.isEmpty(thumb))
            Picasso.with(getActivity()).load(thumb).placeholder(R.drawable.list_cover).error(R.drawable.list_cover).into((ImageView) view.findViewById(R.id.list_header_cover));
        if (offline) {
            playlistId = args.getLong("ID");
            adapter.setPlaylistId(playlistId);
        } else {
            // Both callbacks are empty, so the outcome of the count request has no effect on
            // loading the tracks.
            ServiceFactory.getRemoteServices(false).getSubmitCountPlaylist("", AppConfig.fu2, "push_count_action_playlist", getActivity().getPackageName(), args.getString("PLAYLISTID"), new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
        // Runs after offline and playlistId are set, because reloadData reads them.
        reloadData();
        return view;
    }

    @Override
    public void reloadData() {
        if (!isAdded())
            return;
        if (offline) {
            // The local playlist is read on the calling thread, here the UI thread.
            showSongs(NotificationUpdater.getInstance(getActivity()).getSongs(playlistId));
        } else {
            // Only the first ONLINE_LIMIT tracks of the server playlist are requested.
            ServiceFactory.getRemoteServices(false).getSongs("", AppConfig.fu2, "get_playlist_tracks", getArguments().getString("PLAYLISTID"), 1, ONLINE_LIMIT,
                    getActivity().getPackageName(), DeviceInfo.getDeviceId(getActivity()), DeviceInfo.getDeviceName(getActivity()), tracksCallback());
        }
    }

    public void updateTitle(String title) {
        // Does nothing before onCreateView has created view.
        if (view != null)
            ((TextView) view.findViewById(R.id.list_title)).setText(title);
    }

    /**
     * Lets the user tick device songs and adds them to this playlist.
     */
    public void addSongs() {
        // Every music file on the device, unfiltered and sorted by title; the query runs on the UI
        // thread.
        final List<TrackItem> device = deviceSongs(getActivity(), null);
        // Also covers a missing storage permission, where deviceSongs has already shown its own
        // toast.
        if (device.isEmpty()) {
            ToastHelper.getInstance(getActivity()).show(getString(R.string.list_no_songs));
            return;
        }
        String[] titles = new String[device.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = device.get(i).getTitle();
        // Starts all false and is updated from the tick callback, so index i always matches
        // titles[i] and device.get(i).
        final boolean[] checked = new boolean[titles.length];
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.list_add_songs)
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.list_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NotificationUpdater playlists = NotificationUpdater.getInstance(getActivity());
                        // Songs are added in device list order, by title. Songs already in the
                        // playlist are not filtered out here.
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i])
                                playlists.addSong(playlistId, device.get(i));
                        }
                        // Reads the playlist again so the added songs show.
                        reloadData();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
