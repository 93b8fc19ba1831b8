/*
 * Shows the songs from deviceSongs in TrackListFragment's shared list, with the songs adapter type
 * and title; reloadData does nothing while the fragment is detached.
 */
package com.drarilin.pianofnafherato.xabimra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.adapter.SongListAdapter;

public class SongsFragment extends TrackListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createList(inflater, container, SongListAdapter.TYPE_SONGS, getString(R.string.list_my_songs));
        bindBar(false, true, 0);
        reloadData();
        return view;
    }

    @Override
    public void reloadData() {
        // isAdded keeps getActivity non-null for deviceSongs.
        if (isAdded())
            showSongs(deviceSongs(getActivity(), null));
    }
}
