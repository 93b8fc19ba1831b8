package com.drarilin.pianofnafherato.xabimra.database;

import com.drarilin.pianofnafherato.xabimra.MainActivity;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    private static TrackItem song(String thumb) {
        TrackItem song = new TrackItem();
        song.setThumb(thumb);
        song.setTitle("T " + thumb);
        song.setArtist("A");
        return song;
    }

    private static String thumbs(List<TrackItem> songs) {
        StringBuilder text = new StringBuilder();
        for (TrackItem song : songs) {
            text.append(song.getThumb());
        }
        return text.toString();
    }

    /** Plays as MediaPlayService.playCurrentSong saves them: order 1, rank raised on a replay. */
    private static void play(PlaylistDatabase db, TrackItem song) {
        song.setOrder(1);
        TrackItem record = db.findSong(song.getThumb());
        if (record != null) {
            song.setRank(record.getRank() + 1);
        }
        db.saveSong(song);
    }

    @Test
    public void historyIsNewestPlayedFirstAndKeysStay() {
        PlaylistDatabase db = PlaylistDatabase.getInstance(RuntimeEnvironment.getApplication());
        TrackItem a = song("a"), b = song("b"), c = song("c");
        play(db, a);
        play(db, b);
        play(db, c);
        assertNotEquals(a.getTimestamp(), b.getTimestamp());
        long key = a.getTimestamp();
        play(db, a);
        assertEquals(key, a.getTimestamp());
        assertEquals("acb", thumbs(db.getTracks()));
        assertEquals("a", thumbs(db.getMostPlayed()));

        b.setDownloaded(true);
        db.saveSong(b);
        assertEquals("acb", thumbs(db.getTracks()));
        assertEquals("b", thumbs(db.getFavourites()));
        assertEquals("T b", db.findSong("b").getTitle());
    }

    @Test
    public void statusCountsPlaylistsHoldingTheSong() {
        NotificationUpdater playlists = NotificationUpdater.getInstance(RuntimeEnvironment.getApplication());
        long one = playlists.createPlaylist("One"), two = playlists.createPlaylist("Two");
        TrackItem a = song("a"), b = song("b");
        assertTrue(playlists.addSong(one, a));
        assertTrue(playlists.addSong(one, b));
        assertTrue(playlists.addSong(two, song("a")));
        assertFalse(playlists.addSong(one, song("a")));
        assertEquals(2, playlists.getStatus(a.getTimestamp()));
        assertEquals("ab", thumbs(playlists.getSongs(one)));
        assertEquals(2, playlists.getPlaylist(one).playbackCount);

        playlists.setPosition(one, a.getTimestamp());
        assertEquals(1, playlists.getStatus(a.getTimestamp()));
        playlists.deletePlaylist(two);
        assertEquals(0, playlists.getStatus(a.getTimestamp()));
        assertNull(playlists.getPlaylist(two));
        PlaylistDatabase.getInstance(RuntimeEnvironment.getApplication()).removeSong("b");
        assertEquals(0, playlists.getStatus(b.getTimestamp()));
        assertTrue(playlists.getSongs(one).isEmpty());
    }

    @Test
    public void songInPlaylistKeepsItsRecordThroughTheActivityRules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlaylistDatabase db = PlaylistDatabase.getInstance(activity);
        NotificationUpdater playlists = NotificationUpdater.getInstance(activity);
        long id = playlists.createPlaylist("Mix");
        TrackItem kept = song("kept");
        play(db, kept);
        playlists.addSong(id, kept);
        TrackItem gone = song("gone");
        play(db, gone);

        activity.updateSongRecord(kept);
        activity.updateSongRecord(gone);
        assertNotNull(db.findSong("kept"));
        assertEquals(0, db.findSong("kept").getOrder());
        assertNull(db.findSong("gone"));
        assertEquals("kept", thumbs(playlists.getSongs(id)));

        activity.toggleFavourite(kept, 0);
        assertNotNull(db.findSong("kept"));
        activity.saveSongPosition(id, kept);
        assertNull(db.findSong("kept"));
        assertEquals(0, playlists.getStatus(kept.getTimestamp()));
    }
}
