/*
 * Drives the online screens of MainActivity against a local MusicServer on port 8765 and compares
 * what the lists show with what the same server replies when asked directly. The server is started
 * before every test and stopped after it. reply and tracks post form requests to AppConfig.baseUrl
 * and parse the answers with ResponseParser to get the expected rows. Network loads finish on
 * other threads, so every check polls with idle, which advances the main looper and sleeps
 * briefly, up to 250 times before giving up.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.database.PlaylistDatabase;
import com.drarilin.pianofnafherato.xabimra.fragment.list.OfflineListFragment;
import com.drarilin.pianofnafherato.xabimra.model.PlaylistInfo;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.network.ResponseParser;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.service.MediaPlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import server.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineCatalogueTest {
    private MusicServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = MusicServer.start(8765);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A test that stops the server itself sets the field to null, so it is not stopped twice.
        if (server != null) server.stop();
    }

    /** What the server replies to this form. */
    private static String reply(String form) throws Exception {
        // The form goes out as the request body; asking for the output stream with setDoOutput
        // turns the request into a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.baseUrl + "/").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        // The \A delimiter matches only at the start of input, so next returns the whole response
        // body as one token.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static List<TrackItem> tracks(String form) throws Exception {
        // Always asks for page 1 with up to 50 tracks; the tests compare only its first title or
        // its size with the screen.
        return ResponseParser.parseTracks(reply(form + "&page=1&limit=50"));
    }

    @Test
    public void menuPositionsListServerPagesAndPlaylistsOpen() throws Exception {
        List<PlaylistInfo> playlists = ResponseParser.parsePlaylists(reply("type=get_playlists&page=1&limit=10"));
        // Menu position 0 is the screen shown at launch, so the playlist rows appear without a
        // click.
        RecyclerView list = waitForRows(playlists.size());
        assertEquals(playlists.get(0).title, rowTitle(list, 0));
        assertEquals(playlists.size(), list.getAdapter().getItemCount());

        clickMenu(1);
        // Top tracks arrive ten at a time; waitForRows(10) returns once the first page is bound.
        list = waitForRows(10);
        assertEquals(tracks("type=get_top_tracks").get(0).getTitle(), rowTitle(list, 0));
        // Scrolling far past the end makes the screen request the next page; the expected total is
        // 10 plus the size of page 2, for example 10 + 10 = 20.
        list.scrollBy(0, 10000);
        int more = ResponseParser.parseTracks(reply("type=get_top_tracks&page=2&limit=10")).size();
        list = waitForRows(10 + more);
        assertEquals(10 + more, list.getAdapter().getItemCount());

        clickMenu(2);
        list = waitForRows(10);
        assertEquals(tracks("type=get_new_tracks").get(0).getTitle(), rowTitle(list, 0));

        clickMenu(0);
        list = waitForRows(playlists.size());
        PlaylistInfo second = playlists.get(1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Opening a playlist raises its playback count on the server by one; the loop waits for
        // the count to change before the exact new value is asserted.
        for (int i = 0; i < 250 && server.count(second.playlistId, "playback_count") == second.playbackCount; i++) idle();
        assertEquals(second.playbackCount + 1, server.count(second.playlistId, "playback_count"));
        String first = tracks("type=get_playlist_tracks&play_list_id=" + second.playlistId).get(0).getTitle();
        // The playlist's first track title is searched in the whole window's view tree.
        for (int i = 0; i < 250 && StartAndMenuTest.findText(activity.getWindow().getDecorView(), first) == null; i++) idle();
        assertNotNull(StartAndMenuTest.findText(activity.getWindow().getDecorView(), first));
    }

    @Test
    public void tappedTrackPlaysAndCountsWhenItEnds() {
        clickMenu(1);
        RecyclerView list = waitForRows(10);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = null;
        // Several service starts can be queued; the loop reads them, idling in between, until one
        // carries NEW set to true.
        for (int i = 0; i < 50 && (started == null || !started.getBooleanExtra("NEW", false)); i++) {
            idle();
            started = shadowOf(activity).getNextStartedService();
        }
        assertTrue(started.getBooleanExtra("NEW", false));
        TrackItem song = MediaBroadcaster.songs.get(Preferences.getCurrentIndex(activity));
        // The tapped first top track must have become the current queue entry, with item id t3.
        assertEquals("t3", song.getItemId());

        // ShadowMediaPlayer can only prepare a source registered beforehand, and the URL plus
        // AppConfig.headers must match what the service sets; 1500 ms is short enough for the song
        // to end inside the wait loop.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(song.getPath()), AppConfig.headers),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The service is built by hand from the captured intent, because Robolectric does not run
        // started services by itself.
        Robolectric.buildService(MediaPlayService.class, started).create().startCommand(0, 1);
        activity.findViewById(R.id.myImageViewFavourite).performClick();
        // Both counters change through server requests sent from other threads, so the loop waits
        // until both reach the expected values.
        for (int i = 0; i < 250 && (server.count("t3", "playback_count") != 211 || server.count("t3", "favoritings_count") != 34); i++) idle();
        assertEquals(211, server.count("t3", "playback_count"));
        assertEquals(34, server.count("t3", "favoritings_count"));
        // The heart also stores the online track in the local favourites table.
        assertEquals("t3", PlaylistDatabase.getInstance(activity).getFavourites().get(0).getItemId());
    }

    @Test
    public void onlineSearchListsTheSongsTheServerFinds() throws Exception {
        activity.findViewById(R.id.category_search).performClick();
        idle();
        // The search screen is an OfflineListFragment, reached through content_frame.
        OfflineListFragment search = (OfflineListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        search.searchInput.setText("moon");
        // Firing the search IME action, not just setting the text, is what sends the query.
        search.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 250 && search.songs.isEmpty(); i++) idle();
        List<TrackItem> found = tracks("type=search&short=moon");
        // The expected result is the server's own reply to the same short=moon query.
        assertEquals(found.size(), search.songs.size());
        assertEquals(found.get(0).getTitle(), search.songs.get(0).getTitle());
    }

    @Test
    public void failedRequestShowsMessageAndScreenStaysUsable() throws Exception {
        // Stopping the server makes the next load fail; clearing the field keeps tearDown from
        // stopping it again.
        server.stop();
        server = null;
        clickMenu(1);
        String message = activity.getString(R.string.online_load_failed);
        for (int i = 0; i < 250 && !message.equals(ShadowToast.getTextOfLatestToast()); i++) idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A failed load leaves the list empty rather than holding stale rows.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.category_list)).getAdapter().getItemCount());

        activity.findViewById(R.id.category_menu).performClick();
        // The menu must still open after the failure, showing the screen stays usable.
        assertTrue(activity.resideMenu.isOpened());
        // Restarting on the same port lets the next menu choice load normally.
        server = MusicServer.start(8765);
        clickMenu(2);
        assertEquals(tracks("type=get_new_tracks").get(0).getTitle(), rowTitle(waitForRows(10), 0));
    }

    private void idle() {
        // Runs main-looper tasks due in the next 20 ms of virtual time, then sleeps 10 ms of real
        // time so network threads can deliver their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private RecyclerView waitForRows(int count) {
        for (int i = 0; i < 250; i++) {
            idle();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.category_list);
            // All four conditions are needed: the view exists, the adapter holds enough rows, rows
            // are laid out and no adapter change is pending, so findViewHolderForAdapterPosition
            // finds bound holders.
            if (list != null && list.getAdapter().getItemCount() >= count && list.getChildCount() > 0 && !list.hasPendingAdapterUpdates())
                return list;
        }
        fail("the list did not reach " + count + " rows");
        // Never reached, because fail throws; the compiler still needs a return.
        return null;
    }

    private void clickMenu(int position) {
        // Menu entries are found by their text from R.array.menu_items, so a position follows that
        // array's order.
        View item = StartAndMenuTest.findText(activity.resideMenu, activity.getResources().getStringArray(R.array.menu_items)[position]);
        assertNotNull(item);
        item.performClick();
        idle();
    }

    private static String rowTitle(RecyclerView list, int position) {
        // Needs a bound holder at that position, which waitForRows ensures for the rows on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.category_row_title)).getText().toString();
    }

}
