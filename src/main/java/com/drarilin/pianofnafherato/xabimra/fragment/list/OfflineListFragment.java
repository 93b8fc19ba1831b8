/*
 * Search screen built on TrackListFragment. With OFFLINE true, each edit of the field filters the
 * device songs again through deviceSongs; with OFFLINE false, the keyboard action sends the word
 * to the server and tracksCallback fills the list. The title is hidden and the search field shows
 * in its place, with a back button and no more button.
 */
package com.drarilin.pianofnafherato.xabimra.fragment.list;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.adapter.SongListAdapter;
import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.fragment.TrackListFragment;
import com.drarilin.pianofnafherato.xabimra.network.ServiceFactory;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;

import smartapps.ads.utils.DeviceInfo;

/**
 * Search. OFFLINE true filters the device songs while the word is typed; OFFLINE false asks the
 * server when the search key is pressed.
 */
public class OfflineListFragment extends TrackListFragment {
    public EditText searchInput;
    private boolean offline;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be read before createList, which picks the row type from it.
        offline = getArguments().getBoolean("OFFLINE");
        createList(inflater, container, offline ? SongListAdapter.TYPE_SONGS : SongListAdapter.TYPE_ONLINE, "");
        bindBar(true, false, -1);
        view.findViewById(R.id.list_title).setVisibility(View.GONE);
        searchInput = (EditText) view.findViewById(R.id.list_search_input);
        searchInput.setVisibility(View.VISIBLE);
        searchInput.setHint(offline ? R.string.list_search_device : R.string.list_search_online);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action reruns the search and hides the keyboard; returning true marks
                // the action as handled.
                reloadData();
                RandomHelper.hideKeyboard(getActivity(), searchInput);
                return true;
            }
        });
        // Only device search follows each keystroke. The first reloadData lists every device song,
        // because an empty word matches everything.
        if (offline) {
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    reloadData();
                }
            });
            reloadData();
        }
        searchInput.requestFocus();
        return view;
    }

    @Override
    public void reloadData() {
        // The text listener can fire after the fragment is detached, when getActivity returns
        // null.
        if (!isAdded())
            return;
        // Trimmed, so " a " and "a" search alike. In online search a blank word sends no request
        // and the list stays as it was.
        String word = searchInput.getText().toString().trim();
        if (offline)
            showSongs(deviceSongs(getActivity(), word));
        else if (!word.isEmpty())
            ServiceFactory.getRemoteServices(false).getData("", AppConfig.fu2, "search", word, 1, ONLINE_LIMIT,
                    getActivity().getPackageName(), DeviceInfo.getDeviceId(getActivity()), DeviceInfo.getDeviceName(getActivity()), tracksCallback());
    }
}
