/*
 * Screen listing the stored playlists with their song counts, plus buttons for the side menu, a
 * popup menu and a new playlist. The playlists field is the one list behind both the RecyclerView
 * adapter and the row clicks. reloadData refills it from NotificationUpdater and refreshes the
 * adapter and the empty text together. Creating a playlist through EditPlaylistDialog triggers
 * reloadData via the listener. A row tap hands the playlist's title, parsed id and thumb to
 * MainActivity.openPlaylist.
 */
package com.drarilin.pianofnafherato.xabimra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.MainActivity;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.callback.TextListener;
import com.drarilin.pianofnafherato.xabimra.database.NotificationUpdater;
import com.drarilin.pianofnafherato.xabimra.dialog.EditPlaylistDialog;
import com.drarilin.pianofnafherato.xabimra.model.PlaylistInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's playlists with their song counts; a tap opens one.
 */
public class PlaylistsFragment extends Fragment implements View.OnClickListener {

    /**
     * Cleared and refilled in place, never replaced, so the adapter and holders keep reading the
     * same list.
     */
    private final List<PlaylistInfo> playlists = new ArrayList<>();
    private RecyclerView.Adapter<PlaylistHolder> adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlists, container, false);
        view.findViewById(R.id.playlists_menu).setOnClickListener(this);
        view.findViewById(R.id.playlists_new).setOnClickListener(this);
        view.findViewById(R.id.playlists_more).setOnClickListener(this);
        emptyView = (TextView) view.findViewById(R.id.playlists_empty);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.playlists_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecyclerView.Adapter<PlaylistHolder>() {
            @Override
            public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new PlaylistHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, parent, false));
            }

            @Override
            public void onBindViewHolder(PlaylistHolder holder, int position) {
                PlaylistInfo playlist = playlists.get(position);
                holder.title.setText(playlist.title);
                // The plural form and the number both come from the playlist's song count.
                holder.count.setText(getResources().getQuantityString(R.plurals.lib_song_count, playlist.playbackCount, playlist.playbackCount));
            }

            @Override
            public int getItemCount() {
                return playlists.size();
            }
        };
        listView.setAdapter(adapter);
        // Fills the list at once; the adapter must be set first, or reloadData returns early.
        reloadData();
        return view;
    }

    public void reloadData() {
        // Returns before the view exists or after detaching from the activity, since emptyView and
        // the adapter are needed below.
        if (adapter == null || getActivity() == null) {
            return;
        }
        playlists.clear();
        playlists.addAll(NotificationUpdater.getInstance(getActivity()).getPlaylists());
        adapter.notifyDataSetChanged();
        // The empty text shows only when no playlists are stored.
        emptyView.setVisibility(playlists.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Assumes the host is MainActivity; the cast fails otherwise.
        MainActivity activity = (MainActivity) getActivity();
        if (v.getId() == R.id.playlists_menu) {
            activity.resideMenu.openMenu();
        } else if (v.getId() == R.id.playlists_more) {
            activity.showPopupMenu(v, 0);
        } else {
            EditPlaylistDialog dialog = new EditPlaylistDialog(activity);
            // The list reloads only after a save, through this listener.
            dialog.setTextListener(new TextListener() {
                @Override
                public void onResult(String value) {
                    reloadData();
                }
            });
            dialog.show();
        }
    }

    class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title, count;

        PlaylistHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.playlist_title);
            count = (TextView) itemView.findViewById(R.id.playlist_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION while a layout change is pending; the tap is then ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // position indexes the same playlists list the adapter shows.
                PlaylistInfo playlist = playlists.get(position);
                ((MainActivity) getActivity()).openPlaylist(0, playlist.title, Long.parseLong(playlist.playlistId), playlist.thumb);
            }
        }
    }
}
