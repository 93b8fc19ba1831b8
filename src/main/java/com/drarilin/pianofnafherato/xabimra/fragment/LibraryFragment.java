/*
 * Song list for one library view chosen by the TYPE argument, using TrackListFragment's shared
 * list and bar. TYPE indexes both the adapter type and title arrays and picks the PlaylistDatabase
 * query in reloadData, so it must stay between 0 and 2.
 */
package com.drarilin.pianofnafherato.xabimra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.adapter.SongListAdapter;
import com.drarilin.pianofnafherato.xabimra.database.PlaylistDatabase;

/**
 * TYPE 0 favourites, 1 recently played (newest first), 2 most played.
 */
public class LibraryFragment extends TrackListFragment {
    /**
     * Parallel to TITLES and to the branches in reloadData; a TYPE outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] ADAPTER_TYPES = {SongListAdapter.TYPE_FAVOURITES, SongListAdapter.TYPE_RECENT, SongListAdapter.TYPE_MOST_PLAYED};
    private static final int[] TITLES = {R.string.list_favourites, R.string.list_recently_played, R.string.list_most_played};
    private int type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set; a missing TYPE reads as 0, favourites.
        type = getArguments().getInt("TYPE");
        createList(inflater, container, ADAPTER_TYPES[type], getString(TITLES[type]));
        bindBar(false, false, 0);
        reloadData();
        return view;
    }

    @Override
    public void reloadData() {
        // Skips when not attached, since getActivity would be null.
        if (!isAdded())
            return;
        PlaylistDatabase database = PlaylistDatabase.getInstance(getActivity());
        if (type == 0)
            showSongs(database.getFavourites());
        else if (type == 1)
            showSongs(database.getTracks());
        else
            showSongs(database.getMostPlayed());
    }
}
