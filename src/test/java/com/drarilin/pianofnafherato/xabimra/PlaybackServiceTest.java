/*
 * Exercises MediaPlayService through PlayerHarness, which leaves three local songs queued and song
 * 0 playing. Tests act through activity buttons, media-button and headset broadcasts, phone call
 * states and direct service calls. They then advance the main looper so the service handles each
 * one, and read back the loaded source, the stored index and the foreground notification.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.service.MediaPlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private PlayerHarness h;

    @Before
    public void setUp() {
        h = new PlayerHarness();
    }

    private View notificationView() {
        // Takes the notification the service last posted in the foreground and inflates its
        // RemoteViews into a throwaway FrameLayout, so its views can be queried.
        Notification notification = shadowOf(h.service).getLastForegroundNotification();
        return notification.contentView.apply(h.app, new FrameLayout(h.app));
    }

    private void key(int action, int code) {
        // Key events reach the service as ACTION_MEDIA_BUTTON broadcasts; one second of idling
        // lets the resulting command run.
        h.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        PlayerHarness.idle(1000);
    }

    @Test
    public void notificationShowsTheSongAndItsButtons() {
        View view = notificationView();
        assertEquals("Song 0", ((TextView) view.findViewById(R.id.textSongName)).getText().toString());
        assertEquals("Artist 0", ((TextView) view.findViewById(R.id.textAlbumName)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnPause).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Previous from song 0 wraps to the last song, index 2.
        h.click(R.id.myImageButtonPrev);
        assertEquals(2, h.loaded());
        // In repeat mode 0, finishing the last song neither wraps nor plays on: the index stays 2
        // and playback stops.
        h.finishSong();
        assertEquals(2, h.index());
        assertFalse(h.playing());

        h.click(R.id.myTogglePlaying);
        // Each repeat click moves the mode 0, 1, 2 and back to 0.
        h.click(R.id.myRepeatButton);
        assertEquals(1, Preferences.getRepeatMode(h.app));
        // Mode 1 wraps from the last song to song 0 and keeps playing.
        h.finishSong();
        assertEquals(0, h.loaded());
        assertTrue(h.playing());

        h.click(R.id.myRepeatButton);
        assertEquals(2, Preferences.getRepeatMode(h.app));
        // Mode 2 replays the same song: song 0 is loaded again after it ends.
        h.finishSong();
        assertEquals(0, h.loaded());
        assertTrue(h.playing());
        h.click(R.id.myRepeatButton);
        assertEquals(0, Preferences.getRepeatMode(h.app));
    }

    @Test
    public void mediaButtonsAndHeadsetUnplugControlPlayback() {
        // Only ACTION_DOWN is acted on; the ACTION_UP of the same key leaves playback running.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(h.playing());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(h.playing());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.btnPlay).getVisibility());
        // The headset hook toggles, so after the pause it resumes.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(h.playing());
        // Previous and next wrap at the ends of the three-song queue: 0 goes to 2 and back to 0.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(2, h.loaded());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(0, h.loaded());
        assertTrue(h.playing());

        // Only a plug state of 0 pauses; state 1 leaves playback running.
        h.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        PlayerHarness.idle(0);
        assertTrue(h.playing());
        h.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        PlayerHarness.idle(0);
        assertFalse(h.playing());
    }

    @Test
    public void aCallPausesAndItsEndResumesWithProgress() {
        TelephonyManager phone = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        PlayerHarness.idle(1000);
        assertFalse(h.playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The position is read as the call ends; 1.5 s later it must have moved forward, showing
        // that playback resumed and progress is published again.
        int resumed = MediaBroadcaster.playbackPosition;
        PlayerHarness.idle(1500);
        assertTrue(h.playing());
        assertTrue(MediaBroadcaster.playbackPosition > resumed);
    }

    @Test
    public void aSecondStartStepsOnceAndAStopDropsThePendingPlay() {
        // A second start command with a plain intent and start id 2 must not cause an extra step:
        // one next broadcast moves both index and source from 0 to 1.
        h.service.onStartCommand(new Intent(h.app, MediaPlayService.class), 0, 2);
        MediaBroadcaster.broadcastNext(h.app);
        PlayerHarness.idle(1000);
        assertEquals(1, h.index());
        assertEquals(1, h.loaded());

        MediaBroadcaster.broadcastNext(h.app);
        // Only 100 ms pass before the service is destroyed, so the second step's play is still
        // pending; the stored index still advances to 2.
        PlayerHarness.idle(100);
        h.service.onDestroy();
        PlayerHarness.idle(1000);
        assertEquals(2, h.index());
    }
}
