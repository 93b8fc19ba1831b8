/*
 * Checks how favouriting and replaying songs fill the favourites and recently played lists that
 * the menu opens, starting each test from SongListsTest.startWithSongs. Songs are played through
 * the songs screen at menu position 3 and marked with the player's heart button. The lists at
 * positions 5, 6 and 7 are reopened after each step, so their rows reflect the latest state.
 */
package com.drarilin.pianofnafherato.xabimra;

import com.drarilin.pianofnafherato.xabimra.fragment.LibraryFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.SongsFragment;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.drarilin.pianofnafherato.xabimra.SongListsTest.open;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.play;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.rowActions;
import static com.drarilin.pianofnafherato.xabimra.SongListsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = SongListsTest.startWithSongs();
    }

    @Test
    public void theHeartKeepsASongInFavouritesThroughReplaysAndRecentAfterUnmarking() throws Exception {
        SongsFragment songs = open(activity, 3);
        play(songs, 1);
        // The heart acts on the song that play just made current, so it must come after play.
        activity.findViewById(R.id.myImageViewFavourite).performClick();
        assertEquals("[Purple Rain]", titles((LibraryFragment) open(activity, 5)).toString());
        play((SongsFragment) open(activity, 3), 1);
        // Replaying from the songs screen must not clear the favourite flag on the queued copy of
        // the song.
        assertTrue(MediaBroadcaster.songs.get(Preferences.getCurrentIndex(activity)).isFavourite());

        LibraryFragment favourites = open(activity, 5);
        assertEquals("[Purple Rain]", titles(favourites).toString());
        assertTrue(favourites.songs.get(0).isLocal());

        // After the favourites row is handled with this label, favourites empties while the list
        // at position 7 still holds the song, so unmarking touches only favourites; a local song
        // also offers deleting its file.
        List<String> actions = rowActions(favourites, 0, "Remove from favourites");
        assertTrue(actions.contains("Delete file"));
        assertEquals(0, titles(favourites).size());
        assertEquals("[Purple Rain]", titles((LibraryFragment) open(activity, 7)).toString());
    }

    @Test
    public void recentlyPlayedKeepsTheNewestWithinTheQuantity() throws Exception {
        // With a quantity of 2 and three plays (Blue Moon, Purple Rain, Yellow Sky), only the two
        // newest stay, newest first: [Yellow Sky, Purple Rain].
        Preferences.setRecentQuantity(activity, 2);
        SongsFragment songs = open(activity, 3);
        play(songs, 0);
        activity.findViewById(R.id.myImageViewFavourite).performClick();
        play(songs, 1);
        play(songs, 2);

        LibraryFragment recent = open(activity, 7);
        assertEquals("[Yellow Sky, Purple Rain]", titles(recent).toString());
        // Replaying Blue Moon puts it in front and drops Purple Rain, the oldest entry.
        play((SongsFragment) open(activity, 3), 0);
        assertEquals("a favourite that comes back pushes the oldest out",
                "[Blue Moon, Yellow Sky]", titles((LibraryFragment) open(activity, 7)).toString());
        play((SongsFragment) open(activity, 3), 2);
        // Yellow Sky, just played again, heads the list at position 6.
        assertEquals("Yellow Sky", titles((LibraryFragment) open(activity, 6)).get(0));

        recent = open(activity, 7);
        // Row 0 is now Yellow Sky, which was never favourited, so no favourites action is offered;
        // removing it leaves Blue Moon alone.
        List<String> actions = rowActions(recent, 0, "Remove from recently played");
        assertFalse(actions.contains("Remove from favourites"));
        assertEquals("[Blue Moon]", titles(recent).toString());
    }
}
