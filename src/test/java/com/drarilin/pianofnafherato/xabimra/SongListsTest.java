/*
 * Song-list tests, plus fixtures that RingtoneMakerTest and other tests reuse. Media stands in for
 * the device MediaStore under the "media" authority, backing audio queries with an in-memory
 * SQLite table. startWithSongs() fills it with three songs and one non-music ringtone, gives every
 * media player a 60-second track, clears the static queue and starts the main screen. The helpers
 * open menu screens, lay out a recycler list to read its titles, tap rows and run the started
 * playback service by hand, and drive a row's popup menu. The tests cover listing, search,
 * queueing, row marking and file deletion.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.fragment.SongsFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.TrackListFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.list.OfflineListFragment;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.service.MediaPlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongListsTest {

    /** The device's MediaStore: audio rows in SQLite, no albums. */
    public static class Media extends ContentProvider {
        /**
         * Created per provider instance, so every test that registers the provider starts with an
         * empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that disappears with the provider.
            db = SQLiteDatabase.create(null);
            // Only the MediaStore columns the app reads; _data holds the file path and is_music
            // separates songs from other audio.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, _data TEXT, album_id INTEGER, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Album URIs get a null cursor so album lookups find nothing; every other URI queries
            // the one audio table, whatever its path.
            return uri.getPath().contains("albums") ? null : db.query("audio", columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended, as MediaStore inserts do.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return db.delete("audio", where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Puts the three songs, and one ringtone that is no music, into the MediaStore. */
    public static MainActivity startWithSongs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered under "media", the authority of MediaStore URIs, so the app's content
        // resolver reaches this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // Each row is title, artist and the is_music flag; "Beep" has 0, so music lists leave it
        // out.
        String[][] rows = {{"Yellow Sky", "Band A", "1"}, {"Purple Rain", "Band B", "1"}, {"Blue Moon", "Band C", "1"}, {"Beep", "Phone", "0"}};
        for (int i = 0; i < rows.length; i++) {
            File file = new File(app.getFilesDir(), rows[i][0] + ".mp3");
            // The assertion fails if the file already exists, since each test starts with fresh
            // app storage.
            assertTrue(file.createNewFile());
            ContentValues values = new ContentValues();
            values.put("title", rows[i][0]);
            values.put("artist", rows[i][1]);
            values.put("_data", file.getPath());
            // album_id is the row index, so Blue Moon, the third row, gets 2.
            values.put("album_id", i);
            values.put("is_music", Integer.parseInt(rows[i][2]));
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Every data source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // The static queue outlives a test, so it is cleared before the next screen starts.
        MediaBroadcaster.songs = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        // Clears services started during launch, so play() reads only the one its tap starts.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    public static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Chooses a side-menu position as a menu tap does. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(MainActivity activity, int position) throws Exception {
        StartAndMenuTest.choose(activity, position);
        return (T) top(activity);
    }

    public static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static List<String> titles(TrackListFragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list_songs);
        // A RecyclerView creates child rows only after measure and layout; 480 x 2000 px fits
        // every row, and only laid-out children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    public static View row(TrackListFragment fragment, int position) {
        titles(fragment);
        // Calls titles() first so the layout has run and the holder at this position exists.
        return ((RecyclerView) fragment.getView().findViewById(R.id.list_songs)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row, then runs the playback service the tap starts, as the device would. */
    public static void play(TrackListFragment fragment, int position) {
        row(fragment, position).performClick();
        // 300 ms lets the tap's posted work run before the started service intent is read.
        idle(300);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // The tap must start the service with the NEW extra set to true.
        assertTrue(intent.getBooleanExtra("NEW", false));
        // The service gets one start command and the looper runs its work; it is then destroyed
        // and the started list cleared so the next play() reads a fresh intent.
        ServiceController<MediaPlayService> service = Robolectric.buildService(MediaPlayService.class, intent).create().startCommand(0, 1);
        idle(0);
        service.destroy();
        shadowOf(app).clearStartedServices();
    }

    /** Opens a row's more menu; returns the shown actions, and picks the one named pick. */
    public static List<String> rowActions(TrackListFragment fragment, int position, String pick) {
        row(fragment, position).findViewById(R.id.row_more).performClick();
        // The popup's content view may wrap the list, so it is searched for the ListView.
        ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ListAdapter items = menu.getAdapter();
        List<String> names = new ArrayList<>();
        // Every item name is recorded; the one equal to pick is clicked with its real view and id.
        for (int i = 0; i < items.getCount(); i++) {
            names.add(items.getItem(i).toString());
            if (items.getItem(i).toString().equals(pick))
                menu.performItemClick(items.getView(i, null, menu), i, items.getItemId(i));
        }
        idle(0);
        return names;
    }

    /**
     * Depth-first search; returns the first ListView found, or null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = startWithSongs();
    }

    @Test
    public void mySongsListsTheDeviceMusicAndTheSearchFindsOne() throws Exception {
        SongsFragment songs = open(activity, 3);
        assertEquals(SongsFragment.class, songs.getClass());
        // Titles are sorted, and the non-music Beep is left out.
        assertEquals("[Blue Moon, Purple Rain, Yellow Sky]", titles(songs).toString());
        assertTrue(songs.songs.get(0).isLocal());
        assertTrue(songs.songs.get(0).getPath().endsWith("Blue Moon.mp3"));
        // Blue Moon was inserted third (index 2), so its album id is 2.
        assertEquals(2, songs.songs.get(0).getAlbumId());

        songs.getView().findViewById(R.id.list_search).performClick();
        idle(0);
        OfflineListFragment search = (OfflineListFragment) top(activity);
        // The search is case-insensitive: "rain" finds Purple Rain.
        search.searchInput.setText("rain");
        assertEquals("[Purple Rain]", titles(search).toString());
        play(search, 0);
        // Playing from search results queues only the one filtered song.
        assertEquals(1, MediaBroadcaster.songs.size());
        assertEquals("Purple Rain", MediaBroadcaster.songs.get(Preferences.getCurrentIndex(activity)).getTitle());

        search.searchInput.setText("beep");
        // Beep is not music, so the search finds nothing and the empty view shows.
        assertEquals(0, titles(search).size());
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void aTapQueuesTheListAndPlaysTheTappedSongWhichIsMarked() throws Exception {
        SongsFragment songs = open(activity, 3);
        play(songs, 2);
        assertEquals(3, MediaBroadcaster.songs.size());
        // Index 2 of the sorted list is Yellow Sky, now both the queue position and the current
        // index.
        assertEquals(2, Preferences.getCurrentIndex(activity));
        assertEquals("Yellow Sky", MediaBroadcaster.songs.get(2).getTitle());
        TextView current = (TextView) row(songs, 2).findViewById(R.id.row_title);
        TextView other = (TextView) row(songs, 0).findViewById(R.id.row_title);
        // The playing row's title color differs from the other rows.
        assertFalse(current.getCurrentTextColor() == other.getCurrentTextColor());
    }

    @Test
    public void aLocalRowOffersTheFileActionsAndDeleteRemovesIt() throws Exception {
        SongsFragment songs = open(activity, 3);
        List<String> actions = rowActions(songs, 1, "Delete file");
        assertTrue(actions.containsAll(Arrays.asList("Add to queue", "Add to playlist", "Set as ringtone", "Ringtone maker", "Delete file")));
        assertFalse(actions.contains("Download"));
        assertFalse(actions.contains("Remove from favourites"));
        assertFalse(actions.contains("Remove from queue"));

        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(0);
        assertEquals("[Blue Moon, Yellow Sky]", titles(songs).toString());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Purple Rain.mp3").exists());
        // Reloading from the provider still gives two rows, so the MediaStore row was deleted
        // along with the file.
        songs.reloadData();
        assertEquals(2, titles(songs).size());
    }
}
