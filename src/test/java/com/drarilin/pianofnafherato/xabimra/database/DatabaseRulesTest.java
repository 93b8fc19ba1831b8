package com.drarilin.pianofnafherato.xabimra.database;

import com.drarilin.pianofnafherato.xabimra.MainActivity;
import com.drarilin.pianofnafherato.xabimra.fragment.LibraryFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.TrackListFragment;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.drarilin.pianofnafherato.xabimra.SongListsTest.idle;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.open;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.play;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.rowActions;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.startWithSongs;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.titles;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    @Test
    public void removingARecordTakesItOutOfItsPlaylists() {
        NotificationUpdater playlists = NotificationUpdater.getInstance(RuntimeEnvironment.getApplication());
        long one = playlists.createPlaylist("One");
        TrackItem song = new TrackItem();
        song.setPath("a");
        playlists.addSong(one, song);
        PlaylistDatabase.getInstance(RuntimeEnvironment.getApplication()).removeSong("a");
        assertEquals(0, playlists.getPlaylistCount(song.getTimestamp()));
        assertTrue(playlists.getSongs(one).isEmpty());
    }

    private static TrackListFragment openPlaylist(MainActivity activity, String title, long id) {
        activity.openPlaylist(0, title, id, "");
        idle(0);
        return (TrackListFragment) top(activity);
    }

    @Test
    public void aSongLeavesOneListAndKeepsItsRecordWhileAnotherHoldsIt() throws Exception {
        MainActivity activity = startWithSongs();
        play(open(activity, 3), 0);
        TrackItem song = MediaBroadcaster.songs.get(0);
        PlaylistDatabase db = PlaylistDatabase.getInstance(activity);
        NotificationUpdater playlists = NotificationUpdater.getInstance(activity);
        long road = playlists.createPlaylist("Road Trip"), workout = playlists.createPlaylist("Workout");
        playlists.addSong(road, song);
        playlists.addSong(workout, song);

        rowActions(openPlaylist(activity, "Road Trip", road), 0, "Remove from playlist");
        assertEquals(1, playlists.getSongs(workout).size());
        LibraryFragment recent = open(activity, 7);
        assertEquals("[Blue Moon]", titles(recent).toString());

        rowActions(recent, 0, "Remove from recently played");
        assertTrue(titles(recent).isEmpty());
        assertNotNull(db.findSong(song.getPath()));
        rowActions(openPlaylist(activity, "Workout", workout), 0, "Remove from playlist");
        assertNull(db.findSong(song.getPath()));
    }
}
