/*
 * Checks the playing controls of MainActivity against the service started by PlayerHarness, with
 * song 0 of three playing at the start. Each test clicks the mini player, the full player buttons,
 * the seek bar, the queue list or the cover pager. It then idles the main looper and compares the
 * stored index, the loaded source and the playing state.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.playback.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private PlayerHarness h;

    @Before
    public void setUp() {
        h = new PlayerHarness();
    }

    @Test
    public void queuedSongsPlayPauseAndStepAroundTheEnds() {
        assertEquals(0, h.loaded());
        assertTrue(h.playing());
        View mini = h.activity.musicPlayer;
        assertEquals("Song 0", ((TextView) mini.findViewById(R.id.playerTitle)).getText().toString());

        // 1.5 s of play gives a nonzero position, so resuming can be shown to go on from it rather
        // than restart.
        PlayerHarness.idle(1500);
        mini.findViewById(R.id.playerPlay).performClick();
        PlayerHarness.idle(1000);
        assertFalse(h.playing());
        int paused = h.player().getCurrentPosition();
        h.click(R.id.myTogglePlaying);
        assertTrue(h.playing());
        // The position after resuming lies beyond the paused one, so play resumed instead of
        // reloading.
        assertTrue(h.player().getCurrentPosition() > paused);

        // Previous from song 0 wraps to song 2, and the mini player title follows.
        h.click(R.id.myImageButtonPrevSmall);
        assertEquals(2, h.index());
        assertEquals(2, h.loaded());
        assertTrue(h.playing());
        assertEquals("Song 2", ((TextView) mini.findViewById(R.id.playerTitle)).getText().toString());
        // Next from the last song wraps to song 0; the small next button then goes to 1.
        h.click(R.id.myImageButtonNext);
        assertEquals(0, h.index());
        assertEquals(0, h.loaded());
        h.click(R.id.myImageButtonNextSmall);
        assertEquals(1, h.loaded());
    }

    @Test
    public void shuffleMovesToAnotherSong() {
        h.click(R.id.myToggleShuffle);
        assertTrue(Preferences.isShuffle(h.app));
        h.click(R.id.myImageButtonNext);
        // With shuffle on, next must pick a song other than 0, and the player must load that same
        // index.
        assertNotEquals(0, h.index());
        assertEquals(h.index(), h.loaded());
    }

    @Test
    public void seekBarDragWhilePausedPlaysFromThereOnlyWhenFromUser() {
        h.activity.musicPlayer.findViewById(R.id.playerPlay).performClick();
        PlayerHarness.idle(1000);
        SeekBar bar = (SeekBar) h.activity.findViewById(R.id.mySeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // A change not made by the user must not seek: the position stays near where pausing left
        // it, under 2000 ms.
        listener.onProgressChanged(bar, 4000, false);
        PlayerHarness.idle(0);
        assertTrue(h.player().getCurrentPosition() < 2000);
        // A user drag to 3000 ms seeks there and starts playback; the upper bound of 3500 allows
        // for the short play time that follows.
        listener.onProgressChanged(bar, 3000, true);
        PlayerHarness.idle(0);
        int position = h.player().getCurrentPosition();
        assertTrue(position >= 3000 && position < 3500);
        assertTrue(h.playing());
    }

    @Test
    public void queueListTapAndCoverSwipePlayThatSong() {
        h.activity.musicPlayer.findViewById(R.id.playerQueue).performClick();
        RecyclerView list = (RecyclerView) h.activity.findViewById(R.id.my_recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Robolectric does not lay this list out by itself; measuring and laying it out gives the
        // rows view holders to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        PlayerHarness.idle(1000);
        assertEquals(2, h.loaded());
        assertTrue(h.playing());
        // Picking a row plays that song and hides the queue list again.
        assertEquals(View.GONE, list.getVisibility());

        ((android.support.v4.view.ViewPager) h.activity.findViewById(R.id.mySubViewPage)).setCurrentItem(1);
        // Switching the cover pager to page 1 plays song 1 once the pager settles.
        PlayerHarness.idle(1500);
        assertEquals(1, h.loaded());
        assertTrue(h.playing());
    }
}
