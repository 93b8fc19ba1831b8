/*
 * Builds MainActivity, queues three local songs and starts MediaPlayService from the last service
 * intent the activity sent, then gives tests helpers to click views, advance virtual time and read
 * what the player holds. Each song path is registered with ShadowMediaPlayer as 5000 ms long, so
 * it can be prepared and ends on schedule. loaded and playing read the service's private player,
 * so tests check the real player state together with the stored preferences.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.service.MediaPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** MainActivity with three local songs queued and the playback service started as the app asks. */
class PlayerHarness {
    /**
     * Length in ms of every registered song; finishSong relies on it.
     */
    static final int LENGTH = 5000;
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    final MediaPlayService service;

    PlayerHarness() {
        // These statics could otherwise keep values set by an earlier test in the same run.
        MediaBroadcaster.songs = null;
        MediaBroadcaster.playbackPosition = 0;
        MediaBroadcaster.trackDuration = 0;
        MediaPlayService.isPrepared = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<TrackItem> songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            songs.add(song(i));
        }
        activity.addSongsToQueue(songs);
        Intent started = null;
        // Reads all started-service intents and keeps only the last, which the service is built
        // from.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started = next;
        }
        service = Robolectric.buildService(MediaPlayService.class, started).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MediaPlayService.class);
        // Lists MediaPlayService as running, for code that asks the ActivityManager which services
        // run.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        // 1100 ms lets the first song prepare and start before a test begins.
        idle(1100);
    }

    static String path(int i) {
        return "/sdcard/Music/song" + i + ".mp3";
    }

    private static TrackItem song(int i) {
        // Without this registration ShadowMediaPlayer cannot prepare the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(i)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        TrackItem song = new TrackItem();
        song.setTitle("Song " + i);
        song.setArtist("Artist " + i);
        song.setPath(path(i));
        song.setLocal(true);
        song.setAlbumId(-1);
        return song;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    MediaPlayer player() {
        // The service keeps its player in a private field named mediaPlayer, read here by
        // reflection.
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    int index() {
        return Preferences.getCurrentIndex(app);
    }

    /** Index of the song the player holds, whether it plays. */
    int loaded() {
        // Matches the player's data source against the three song paths and returns -1 when it
        // holds none of them.
        DataSource source = shadowOf(player()).getDataSource();
        for (int i = 0; i < 3; i++) {
            if (DataSource.toDataSource(path(i)).equals(source)) {
                return i;
            }
        }
        return -1;
    }

    boolean playing() {
        // Both the player and the stored preference must agree that playback is on.
        return player().isPlaying() && Preferences.isPlaying(app);
    }

    /** Plays the current song to its end and lets the service handle the completion. */
    void finishSong() {
        // Idles the full 5000 ms length plus 1.5 s, so the completion and any command that follows
        // it run even if the song started only a moment ago.
        idle(LENGTH + 1500);
    }
}
