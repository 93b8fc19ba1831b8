/*
 * Base for the song list screens. Subclasses call createList in onCreateView, which inflates the
 * layout and sets a SongListAdapter over songs, then bindBar for the top buttons, then load rows
 * through reloadData. Rows arrive through showSongs, either directly from deviceSongs for music on
 * the device or through the Retrofit callback built by tracksCallback. refreshSongs keeps the
 * spinner and the empty message in step with the loading flag and the list. A tapped row reaches
 * onSelected through IndexListener, which copies the list into MediaBroadcaster.songs and hands
 * control to MainActivity; createList must run before bindBar, because both rely on view.
 */
package com.drarilin.pianofnafherato.xabimra.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.MainActivity;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.adapter.SongListAdapter;
import com.drarilin.pianofnafherato.xabimra.callback.IndexListener;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.network.ResponseParser;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A song list screen: a bar, an optional header and the rows. A tapped row replaces the queue
 * with this list and plays the tapped song.
 */
public abstract class TrackListFragment extends Fragment implements IndexListener {
    /**
     * Subclasses always ask the server for page 1 with this limit, so a server list shows at most
     * 50 tracks.
     */
    protected static final int ONLINE_LIMIT = 50;

    /**
     * Passed to the SongListAdapter in createList and refilled in place by showSongs rather than
     * replaced, so the object handed to the adapter stays the one that holds the rows.
     */
    public List<TrackItem> songs = new ArrayList<>();
    protected SongListAdapter adapter;
    protected View view;
    /**
     * True from tracksCallback until the reply has been handled; only showSongs and failed clear
     * it. While it is set, refreshSongs shows the spinner and hides the empty message.
     */
    private boolean loading;

    public abstract void reloadData();

    /**
     * Must run before bindBar, refreshSongs or any use of view and adapter. main() is read here,
     * so the fragment must already be attached to its activity.
     */
    protected View createList(LayoutInflater inflater, ViewGroup container, int type, String title) {
        view = inflater.inflate(R.layout.fragment_track_list, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list_songs);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SongListAdapter(main(), songs, type, this);
        list.setAdapter(adapter);
        ((TextView) view.findViewById(R.id.list_title)).setText(title);
        return view;
    }

    /**
     * back: the left button pops this screen instead of opening the side menu. moreType: the
     * MainActivity popup type of the more button, or -1 for none.
     */
    protected void bindBar(final boolean back, boolean search, final int moreType) {
        TextView nav = (TextView) view.findViewById(R.id.list_nav);
        nav.setText(back ? R.string.list_back : R.string.list_menu);
        nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (back)
                    main().popListScreen();
                else
                    main().resideMenu.openMenu();
            }
        });
        // The click always passes true to openOfflineList, whatever screen this is; when search is
        // false the button is only hidden, and the listener is still set.
        View searchButton = view.findViewById(R.id.list_search);
        searchButton.setVisibility(search ? View.VISIBLE : View.GONE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main().openOfflineList(true);
            }
        });
        View more = view.findViewById(R.id.list_more);
        // A negative moreType hides the button; the listener passes moreType unchanged to
        // showPopupMenu.
        more.setVisibility(moreType < 0 ? View.GONE : View.VISIBLE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main().showPopupMenu(v, moreType);
            }
        });
    }

    protected MainActivity main() {
        return (MainActivity) getActivity();
    }

    /**
     * Returns without effect before createList has set adapter. Otherwise the three states are:
     * loading shows only the spinner, loaded with no rows shows only the empty message, loaded
     * with rows shows neither.
     */
    public void refreshSongs() {
        if (adapter == null)
            return;
        adapter.notifyDataSetChanged();
        view.findViewById(R.id.list_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.list_empty).setVisibility(!loading && songs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * loading is cleared first so that refreshSongs hides the spinner. The rows are copied into
     * songs, so later changes to the caller's list do not show here.
     */
    protected void showSongs(List<TrackItem> list) {
        loading = false;
        songs.clear();
        songs.addAll(list);
        refreshSongs();
    }

    /**
     * Broadcasts a not-playing state first, then replaces the shared queue with a copy of this
     * screen's rows, so index points at the same song in MediaBroadcaster.songs. The stored
     * current index is written before the activity's refresh, schedule and expand calls run.
     */
    @Override
    public void onSelected(int index) {
        MainActivity activity = main();
        MediaBroadcaster.broadcastPlayState(activity, false);
        MediaBroadcaster.songs.clear();
        MediaBroadcaster.songs.addAll(songs);
        Preferences.setCurrentIndex(activity, index);
        activity.refreshSongList();
        activity.scheduleRefresh();
        activity.expandPanel();
    }

    /**
     * Shows the loading state and returns the callback that lists the server's tracks, or keeps
     * the screen as it was with a message when the request fails.
     */
    protected Callback<Object> tracksCallback() {
        // Setting loading before the request is sent lets refreshSongs show the spinner at once.
        loading = true;
        refreshSongs();
        return new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The reply can arrive after the fragment has been removed, when getString and
                // getActivity no longer work, so it is dropped.
                if (!isAdded())
                    return;
                try {
                    // The body is cast to String and parsed; a parse error or a body that is not a
                    // String counts as a failure, so the rows shown before stay on screen.
                    showSongs(ResponseParser.parseTracks((String) o));
                } catch (Exception e) {
                    failed();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAdded())
                    failed();
            }
        };
    }

    /**
     * Clears loading without touching songs, so the earlier rows remain; if there were none, the
     * empty message shows under the toast.
     */
    private void failed() {
        loading = false;
        refreshSongs();
        ToastHelper.getInstance(getActivity()).show(getString(R.string.list_load_failed));
    }

    /**
     * Music files of the device; word, when not null, keeps those whose title or artist holds it.
     */
    public static List<TrackItem> deviceSongs(Context context, String word) {
        List<TrackItem> list = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // IS_MUSIC != 0 leaves out audio that MediaStore does not mark as music, such as ringtones
        // and notification sounds.
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] args = null;
        if (word != null) {
            where += " AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST + " LIKE ?)";
            // The word is passed as bound arguments, wrapped in % so it matches anywhere in the
            // text. An empty word gives "%%", which keeps every song whose title or artist is not
            // null.
            args = new String[]{"%" + word + "%", "%" + word + "%"};
        }
        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID};
        Cursor cursor = null;
        try {
            // Rows come sorted by title; a null cursor gives an empty list without reading album
            // art.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, args, MediaStore.Audio.Media.TITLE);
            if (cursor == null)
                return list;
            // Album art is read once into a map and looked up per row, instead of one album query
            // for each song.
            Map<Long, String> arts = albumArts(resolver);
            while (cursor.moveToNext()) {
                TrackItem song = new TrackItem();
                song.setTitle(cursor.getString(0));
                song.setArtist(cursor.getString(1));
                song.setPath(cursor.getString(2));
                song.setAlbumId(cursor.getLong(3));
                String art = arts.get(cursor.getLong(3));
                // Songs without art get an empty string, so the cover is never null.
                song.setCover(art == null ? "" : art);
                song.setLocal(true);
                list.add(song);
            }
        } catch (SecurityException e) {
            // Without storage permission the query throws SecurityException: the user gets a
            // toast, and the empty list is returned.
            ToastHelper.getInstance(context).show(context.getString(R.string.list_no_permission));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Maps album id to art path and skips albums that have no art. Any runtime failure empties the
     * map, so the songs get no covers but the song list is still built.
     */
    private static Map<Long, String> albumArts(ContentResolver resolver) {
        Map<Long, String> arts = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID, MediaStore.Audio.Albums.ALBUM_ART}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(1) != null)
                    arts.put(cursor.getLong(0), cursor.getString(1));
            }
        } catch (RuntimeException e) {
            arts.clear();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return arts;
    }
}
