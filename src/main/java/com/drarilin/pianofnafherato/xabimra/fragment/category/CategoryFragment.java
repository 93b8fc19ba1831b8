/*
 * Online browsing screen for one of three server lists; the TYPE argument picks the request name
 * from REQUESTS and the header from TITLES. onCreateView sets up the bar and the RecyclerView and
 * starts the first loadNextPage; a scroll listener calls loadNextPage again whenever the last row
 * is visible. Each reply appends to playlists for TYPE 0 or to tracks for TYPE 1 and 2, advances
 * page and decides lastPage, and the inner CategoryAdapter reads whichever list type selects. The
 * loading and lastPage flags keep at most one request in flight and stop requests after a short
 * page.
 */
package com.drarilin.pianofnafherato.xabimra.fragment.category;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.MainActivity;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.model.PlaylistInfo;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.network.ResponseParser;
import com.drarilin.pianofnafherato.xabimra.network.ServiceFactory;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import smartapps.ads.utils.DeviceInfo;

/**
 * TYPE 0 lists the server's playlists, TYPE 1 its top tracks and TYPE 2 its new tracks, one page
 * of PAGE_SIZE at a time; the next page loads when the list is scrolled to its end.
 */
public class CategoryFragment extends Fragment {
    /**
     * A reply with fewer items than this marks the last page.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Indexed by TYPE, as is TITLES, so TYPE must be 0, 1 or 2 or onCreateView throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] REQUESTS = {"get_playlists", "get_top_tracks", "get_new_tracks"};
    private static final int[] TITLES = {R.string.online_playlists, R.string.online_top_songs, R.string.online_new_songs};

    /**
     * Only one of these two lists is filled, depending on type; rows pile up across pages and are
     * not cleared here.
     */
    private final List<PlaylistInfo> playlists = new ArrayList<PlaylistInfo>();
    private final List<TrackItem> tracks = new ArrayList<TrackItem>();
    /**
     * page counts the pages already loaded, starting at 0, so each request asks for page + 1 and
     * the first one asks for page 1.
     */
    private int type, page;
    /**
     * loading drops calls while a request is in flight; lastPage, once set, stops all further
     * requests.
     */
    private boolean loading, lastPage;
    private RecyclerView listView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        // Read before the title is set, because TITLES is indexed by it.
        type = getArguments().getInt("TYPE");
        ((TextView) view.findViewById(R.id.category_title)).setText(TITLES[type]);
        view.findViewById(R.id.category_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).resideMenu.openMenu();
            }
        });
        view.findViewById(R.id.category_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openOfflineList(false);
            }
        });
        // Popup type 0, in the same numbering that TrackListFragment.bindBar passes as moreType.
        view.findViewById(R.id.category_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showPopupMenu(v, 0);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.category_progress);
        listView = (RecyclerView) view.findViewById(R.id.category_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(new CategoryAdapter());
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll step, and the flags in loadNextPage drop the repeat calls.
                // With an empty list both sides are -1 (no visible position, item count minus
                // one), so the check passes.
                if (layoutManager.findLastVisibleItemPosition() >= recyclerView.getAdapter().getItemCount() - 1)
                    loadNextPage();
            }
        });
        // The first page loads as soon as the view is created; later pages load only through
        // scrolling.
        loadNextPage();
        return view;
    }

    private void loadNextPage() {
        // Setting loading before the request is sent means a scroll during the wait cannot send
        // the same page twice.
        if (loading || lastPage) return;
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        Context context = getActivity();
        // Positional arguments: empty first and fourth fields, the request name for this type, the
        // 1-based page number, the page size, then the app package and the device identifiers.
        ServiceFactory.getRemoteServices(false).getData(
                "",
                AppConfig.fu2,
                REQUESTS[type],
                "",
                page + 1,
                PAGE_SIZE,
                context.getPackageName(),
                DeviceInfo.getDeviceId(context),
                DeviceInfo.getDeviceName(context),
                new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        if (!isAdded()) return;
                        int count;
                        try {
                            if (type == 0) {
                                List<PlaylistInfo> items = ResponseParser.parsePlaylists(String.valueOf(o));
                                playlists.addAll(items);
                                count = items.size();
                            } else {
                                List<TrackItem> items = ResponseParser.parseTracks(String.valueOf(o));
                                tracks.addAll(items);
                                count = items.size();
                            }
                        } catch (Exception e) {
                            // A parse failure counts as an empty page, which ends paging below.
                            count = 0;
                        }
                        page++;
                        // A reply of 7 items sets lastPage, since 7 < 10. Exactly 10 leaves it
                        // false, so the next scroll to the end asks for page + 1, which may come
                        // back empty and end paging then. page advances even after a parse
                        // failure.
                        lastPage = count < PAGE_SIZE;
                        finishLoading();
                        listView.getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On a network failure, page and lastPage are left as they were, so the
                        // next scroll to the end asks for the same page again.
                        if (!isAdded()) return;
                        finishLoading();
                        ToastHelper.getInstance(getActivity()).show(getString(R.string.online_load_failed));
                    }
                });
    }

    private void finishLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Adds the song to the shared queue through the activity. When the queue already had songs,
     * the current index moves to the first entry equal to the song and a refresh is scheduled;
     * when it was empty, neither step is taken here.
     */
    private void playTrack(TrackItem song) {
        MainActivity activity = (MainActivity) getActivity();
        boolean emptyQueue = MediaBroadcaster.songs.isEmpty();
        activity.addSongToQueue(song);
        if (!emptyQueue) {
            Preferences.setCurrentIndex(activity, MediaBroadcaster.songs.indexOf(song));
            activity.scheduleRefresh();
        }
    }

    /**
     * Row count and content both follow type, so one adapter serves the playlist rows and the
     * track rows.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            String thumb;
            if (type == 0) {
                final PlaylistInfo playlist = playlists.get(position);
                holder.title.setText(playlist.title);
                holder.subtitle.setText(getString(R.string.online_plays, playlist.playbackCount));
                thumb = playlist.thumb;
                // Playlist rows open the online playlist screen with the row's title, artist, id
                // and thumb.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).openOnlinePlaylist(playlist.title, playlist.artist, playlist.playlistId, playlist.thumb);
                    }
                });
            } else {
                final TrackItem track = tracks.get(position);
                holder.title.setText(track.getTitle());
                holder.subtitle.setText(track.getArtist());
                thumb = track.getCover();
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playTrack(track);
                    }
                });
            }
            // Null or empty thumbs get the default image directly; otherwise Picasso loads the
            // thumb and shows the same default while loading and on error. Setting an image in
            // both branches keeps a recycled row from showing the previous row's cover.
            if (thumb == null || thumb.equals(""))
                holder.cover.setImageResource(R.drawable.ic_default_song);
            else
                Picasso.with(getActivity()).load(thumb).placeholder(R.drawable.ic_default_song).error(R.drawable.ic_default_song).into(holder.cover);
        }

        @Override
        public int getItemCount() {
            return type == 0 ? playlists.size() : tracks.size();
        }
    }

    /**
     * Holds the three views of row_category, so binding does not search the layout again for each
     * row.
     */
    private static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title, subtitle;

        RowHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.category_cover);
            title = (TextView) view.findViewById(R.id.category_row_title);
            subtitle = (TextView) view.findViewById(R.id.category_row_subtitle);
        }
    }
}
