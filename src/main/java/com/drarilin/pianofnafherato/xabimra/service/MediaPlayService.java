/*
 * Plays a queue of tracks held in MediaBroadcaster.songs through one reusable MediaPlayer, picking
 * the entry at the index stored in Preferences. It also keeps a play-history database, the
 * notification, the lock-screen RemoteControlClient and the UI in step through MediaBroadcaster
 * calls. Start intents carrying a "NEW" extra, and app broadcasts for previous, next, play, pause,
 * delete and seek, lead to playCurrentSong, resumePlayback, pausePlayback or stopPlayback. From
 * there the player's prepared, info, error and completion callbacks move the state forward. Most
 * shared state is static: MediaBroadcaster's position, duration and buffer percent, Preferences'
 * playing flag and index, and isPrepared. A one-second handler loop publishes progress while
 * playing, and onCompletion reads those values to decide whether to advance.
 */
package com.drarilin.pianofnafherato.xabimra.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;
import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.database.NotificationUpdater;
import com.drarilin.pianofnafherato.xabimra.database.PlaylistDatabase;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;
import com.drarilin.pianofnafherato.xabimra.reciever.NotificationBroadcast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import smartapps.ads.network.NetworkHelper;

/**
 * A started, never bound service, driven by start intents and app broadcasts. The current track is
 * the entry of MediaBroadcaster.songs at Preferences.getCurrentIndex.
 */
public class MediaPlayService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Used here only to count how many playlists hold a track, keyed by the track's timestamp,
     * when an old entry leaves the history.
     */
    NotificationUpdater notificationUpdater;
    AudioManager audioManager;
    /**
     * Static flag. It becomes true in onPrepared and false when a new source is set or a
     * server-died or unknown error arrives. resumePlayback reads it to choose between calling
     * start() in place and preparing the track again.
     */
    public static boolean isPrepared = false;
    /**
     * Created once in onCreate and reused for every track through reset. onDestroy releases it and
     * sets it to null. onPrepared reassigns it from the callback argument.
     */
    private MediaPlayer mediaPlayer;
    // The queue entry that playCurrentSong last gave the player.
    private TrackItem loadedTrack;
    PlaylistDatabase playlistDatabase;
    /**
     * Art shown in the notification. setSourceAndPlay clears it after the first notification for a
     * new source, and it is filled again by the local Glide load or by LoadAlbumArtTask for
     * streams.
     */
    private Bitmap albumArt;
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Period of the progress loop in milliseconds, used both for the first delay and for every
     * repost.
     */
    private final int progressIntervalMs = 1000;
    /**
     * Built with the looper of the thread that constructs the service, so progress ticks run on
     * the main thread alongside the player callbacks and receivers.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Set only when a ringing or off-hook call paused a track that was actually playing. Going
     * back to idle resumes only when it is set, so a pause the user made is not undone when a call
     * ends.
     */
    private boolean pausedByCall = false;
    // Set by the first onStartCommand, which registers the receivers and the phone listener.
    private boolean receiversRegistered = false;
    // 0 = headset unplugged, 1 = headset plugged in
    private int headsetState = 1;
    /**
     * Static and overwritten from DeviceSupport on every onCreate. Every RemoteControlClient call
     * is guarded by it together with a null check on the client.
     */
    private static boolean remoteControlEnabled = false;
    /**
     * Null until registerMediaButton creates it. Every use checks for null first.
     */
    private RemoteControlClient remoteControlClient;
    private ComponentName mediaButtonReceiver;

    /**
     * Returns the display density factor, which LoadAlbumArtTask uses to size a downloaded cover
     * at 100 dp square.
     */
    private static float getDensity(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return metrics.density;
    }

    @Override
    public void onCreate() {
        // Only fetches services and shared instances and builds the player. Receivers and the
        // phone listener are left to onStartCommand, which is why onDestroy assumes a start
        // happened.
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        playlistDatabase = PlaylistDatabase.getInstance(this);
        notificationUpdater = NotificationUpdater.getInstance(this);

        initMediaPlayer();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Because the field is static, each new service instance decides again whether the
        // remote-control code paths run.
        remoteControlEnabled = DeviceSupport.isRemoteControlSupported();

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Plays the entry of MediaBroadcaster.songs at the stored position. An index outside the list,
     * a null entry or an empty path stops the service instead of throwing. The path is both the
     * database key and the media source.
     */
    public void playCurrentSong() {
        // The track is chosen by the stored index rather than a parameter. Callers move to another
        // track by writing the index with Preferences.setCurrentIndex and then calling this
        // method.
        int currentTrackNumber = Preferences.getCurrentIndex(this);
        if (MediaBroadcaster.songs == null || MediaBroadcaster.songs.size() <= currentTrackNumber
                || currentTrackNumber < 0) {
            stopPlayback();
            return;
        }

        TrackItem currentTrack = MediaBroadcaster.songs.get(currentTrackNumber);

        if (currentTrack == null || currentTrack.getPath().equals("")) {
            stopPlayback();
            return;
        }

        loadedTrack = currentTrack;
        // Order 1 marks a row as part of the recent history. Order 0, set below, marks a row that
        // has left the history but is kept because a playlist holds it or it is a favourite.
        currentTrack.setOrder(1);
        TrackItem dataBaseTrack = playlistDatabase.findSong(currentTrack.getPath());
        // A track already in the database keeps its favourite flag and has its rank raised by one
        // per play, and its row is rewritten.
        if (dataBaseTrack != null) {
            currentTrack.setRank(dataBaseTrack.getRank() + 1);
            currentTrack.setFavourite(dataBaseTrack.isFavourite());
        }
        // Only a track new to the database, or one that had left the history (order 0), takes a
        // history slot and may push another row out. A track already in the history only has its
        // row updated. For example, with a recent quantity of 3 and getTracks() returning A, B, C,
        // playing a new track D pushes C out.
        if (dataBaseTrack == null || dataBaseTrack.getOrder() == 0) {
            List<TrackItem> tracks = playlistDatabase.getTracks();
            // When a track enters a full history, the last entry from getTracks() leaves it. It is
            // deleted if no playlist holds it and it is not a favourite; otherwise it is kept with
            // order 0. The current track is saved either way.
            if (tracks != null && tracks.size() >= Preferences.getRecentQuantity(this)) {
                if (notificationUpdater.getPlaylistCount(tracks.get(tracks.size() - 1).getTimestamp()) == 0 && !tracks.get(tracks.size() - 1).isFavourite()) {
                    playlistDatabase.removeSong(tracks.get(tracks.size() - 1).getPath());
                } else {
                    tracks.get(tracks.size() - 1).setOrder(0);
                    playlistDatabase.saveSong(tracks.get(tracks.size() - 1));
                }
            }
        }
        // Saved after the eviction step so the current row ends up with order 1 and the rank
        // computed above.
        playlistDatabase.saveSong(currentTrack);

        // There are three paths. Local tracks play the path directly. Streamed tracks need
        // network. With no network, buffering state 2 is shown and the service stops.
        if (currentTrack.isLocal()) {
            // State 1 is the same value onPrepared sends, so local tracks skip the state 0 that
            // streams show until preparation finishes.
            MediaBroadcaster.broadcastBuffering(this, 1);
            setSourceAndPlay(currentTrack.getPath());
            MediaBroadcaster.broadcastLyric(this, true, getString(R.string.empty_lyric));
        } else if (NetworkHelper.getInstance(this).isNetworkAvailable()) {
            MediaBroadcaster.broadcastBuffering(this, 0);
            // Only spaces are encoded before the path is parsed as a URI. For example, "my
            // song.mp3" becomes "my%20song.mp3". Other characters are passed through unchanged.
            setSourceAndPlay(currentTrack.getPath().replaceAll(" ", "%20"));
            if (currentTrack.getUrl() != null && !currentTrack.getUrl().equals("")) {
                MediaBroadcaster.broadcastLyric(this, true, getString(R.string.loading));
                loadLyrics(currentTrack.getUrl());
            } else {
                MediaBroadcaster.broadcastLyric(this, true, getString(R.string.empty_lyric));
            }
        } else {
            MediaBroadcaster.broadcastBuffering(this, 2);

            ToastHelper.getInstance(this)
                    .show(getString(R.string.network_not_available));

            Preferences.setPlaying(this, false);
            MediaBroadcaster.broadcastLyric(this, true, getString(R.string.empty_lyric));
            stopPlayback();
        }

    }

    /**
     * Ends the whole service, not only the player. It clears the playing flag, notifies listeners,
     * stops the progress loop, asks the system to stop this unbound service (which leads to
     * onDestroy releasing the player), and marks the remote control as stopped.
     */
    private void stopPlayback() {
        Preferences.setPlaying(this, false);
        MediaBroadcaster.broadcastAction(this);
        progressHandler.removeCallbacks(progressRunnable);
        stopService(new Intent(this, MediaPlayService.class));
        if (remoteControlEnabled && remoteControlClient != null) {
            remoteControlClient
                    .setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
    }

    /**
     * Loads mediaUri into the shared player and prepares it asynchronously, so audio starts only
     * in onPrepared. trackDuration is zeroed first so that a completion before any progress tick
     * is treated as a stop. The playing flag is set before preparation, so a BUFFERING_END info
     * can already restart playback.
     */
    private void setSourceAndPlay(String mediaUri) {
        MediaBroadcaster.trackDuration = 0;
        Preferences.setPlaying(this, true);

        mediaPlayer.stop();
        // reset returns the player to the idle state, the only state in which setDataSource is
        // accepted.
        mediaPlayer.reset();

        try {
            // AppConfig.headers are sent with the request when the URI is a network address.
            mediaPlayer.setDataSource(this, Uri.parse(mediaUri),
                    AppConfig.headers);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            // Cleared until onPrepared, so a resume that arrives during preparation prepares the
            // track again instead of calling start().
            isPrepared = false;
            // The notification is refreshed with whatever art is held at this moment. albumArt is
            // then cleared so that only art loaded for this track is shown from here on.
            MediaBroadcaster.showNotification(this, albumArt);
            albumArt = null;
            // Art is loaded only for tracks with a non-empty cover. For local tracks, getAlbumId()
            // is appended as the id in the albumart content URI. openFileDescriptor throws
            // FileNotFoundException when there is no art, which the catch turns into the default
            // image.
            if (MediaBroadcaster.songs.get(Preferences.getCurrentIndex(this)).getCover() != null && !MediaBroadcaster.songs.get(Preferences.getCurrentIndex(this)).getCover().equals("")) {
                if (MediaBroadcaster.songs.get(Preferences.getCurrentIndex(this)).isLocal()){
                    try{
                        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), MediaBroadcaster.songs.get(Preferences.getCurrentIndex(this)).getAlbumId());
                        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
                        if (descriptor != null) {
                            descriptor.close();
                            Glide.with(this.getApplicationContext())
                                    .load(uri)
                                    .asBitmap().override(100, 100)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            if (resource != null && !resource.isRecycled()) {
                                                albumArt = resource;
                                                MediaBroadcaster.showNotification(MediaPlayService.this, albumArt);
                                            }
                                        }
                                    });
                        } else {
                            loadDefaultArt();
                        }
                    }catch (Error | Exception err){
                        loadDefaultArt();
                    }
                }else{
                    // For streamed tracks, the cover URL is fetched off the main thread; the
                    // result is assigned to albumArt on the main thread.
                    loadTask = new LoadAlbumArtTask(this);
                    loadTask.execute();
                }
            }
        } catch (IllegalArgumentException e) {
            Preferences.setPlaying(this, false);
            MediaBroadcaster.broadcastAction(this);
            progressHandler.removeCallbacks(progressRunnable);
            ToastHelper.getInstance(this).show(getString(R.string.could_not_bePlayed));
        } catch (IllegalStateException | IOException e) {
            // For state or I/O failures, buffering state 1 is sent before the same flag, broadcast
            // and loop cleanup.
            MediaBroadcaster.broadcastBuffering(this, 1);
            ToastHelper.getInstance(this).show(getString(R.string.could_not_bePlayed));
            Preferences.setPlaying(this, false);
            MediaBroadcaster.broadcastAction(this);
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A null player means onDestroy has already run, so the callback just stops.
        if (this.mediaPlayer != null) {
            if (MediaBroadcaster.songs == null || MediaBroadcaster.songs.size() == 0) {
                stopPlayback();
                return;
            }

            // playbackPosition and trackDuration are set only by updateProgress while playing, and
            // are zeroed whenever a new source is set. If either is still 0, the track never
            // reported progress, so it is treated as a stop, not as a reason to advance.
            if (MediaBroadcaster.playbackPosition <= 0 || MediaBroadcaster.trackDuration <= 0) {
                Preferences.setPlaying(this, false);
                MediaBroadcaster.broadcastLyric(this, false, null);
                if (remoteControlEnabled && remoteControlClient != null) {
                    updateMetadata();
                    remoteControlClient
                            .setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
            } else {
                // Shared progress is zeroed before the next track is chosen, so the following
                // track starts from 0 in the UI.
                MediaBroadcaster.playbackPosition = 0;
                MediaBroadcaster.trackDuration = 0;
                MediaBroadcaster.bufferedPercent = 0;
                // The finished track is read before handleCompletion changes the index, so the
                // count goes to the track that actually ended.
                MediaBroadcaster.submitPlaybackCount(this, MediaBroadcaster.songs.get(Preferences.getCurrentIndex(this)));

                handleCompletion();
            }
        } else {
            stopPlayback();
        }
    }

    /**
     * Repeat mode 2 is checked before shuffle, so it wins even when shuffle is on. Otherwise
     * shuffle picks a random position, then the next index is used, and the list wraps to 0 only
     * in repeat mode 1. For example, with 5 songs at index 4, repeat 1 plays index 0, while repeat
     * 0 with no shuffle pauses at the end.
     */
    private void handleCompletion() {
        int state = Preferences.getRepeatMode(this);
        boolean shuffle = Preferences.isShuffle(this);
        int currentPosition = Preferences.getCurrentIndex(this);
        int numberOfSongs = MediaBroadcaster.songs.size();

        if (state == 2) {
            // The player is still prepared after completing, so seeking to 0 triggers
            // onSeekComplete. Because nothing is playing, that calls resumePlayback, which calls
            // start() again since isPrepared is still true.
            mediaPlayer.seekTo(0);
            MediaBroadcaster.broadcastAction(this);
            MediaBroadcaster.broadcastLyric(this, false, null);
        } else if (shuffle) {
            int nextPosition = RandomHelper.nextPosition(currentPosition,
                    numberOfSongs);

            Preferences.setCurrentIndex(this, nextPosition);
            playCurrentSong();

            MediaBroadcaster.broadcastAction(this);
            MediaBroadcaster.broadcastLyric(this, false, null);
        } else if (currentPosition < numberOfSongs - 1) {
            Preferences.setCurrentIndex(this, currentPosition + 1);
            playCurrentSong();
            MediaBroadcaster.broadcastAction(this);
            MediaBroadcaster.broadcastLyric(this, false, null);
        } else if (state == 1) {
            Preferences.setCurrentIndex(this, 0);
            playCurrentSong();
            MediaBroadcaster.broadcastAction(this);
            MediaBroadcaster.broadcastLyric(this, false, null);
        } else {
            // The player stays at the end, so the next play loads the song again.
            loadedTrack = null;
            // The index is left unchanged. Because loadedTrack was cleared, playReceiver reloads
            // this same entry from the start.
            pausePlayback();
            Preferences.setPlaying(this, false);
            MediaBroadcaster.broadcastPause(this);
            MediaBroadcaster.broadcastAction(this);
            MediaBroadcaster.broadcastLyric(this, false, null);
            MediaBroadcaster.showNotification(this, albumArt);
            if (remoteControlEnabled && remoteControlClient != null) {
                updateMetadata();
                remoteControlClient
                        .setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only server-died and unknown errors are handled. Both show buffering state 2, pick the
        // toast by network availability, and clear isPrepared so a later resume prepares the track
        // again.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                MediaBroadcaster.broadcastBuffering(this, 2);
                if (NetworkHelper.getInstance(this).isNetworkAvailable())
                    ToastHelper.getInstance(this).show(getString(R.string.error_file));
                else
                    ToastHelper.getInstance(this).show(getString(R.string.network_not_available));

                isPrepared = false;
                Preferences.setPlaying(this, false);
                MediaBroadcaster.broadcastLyric(this, false, null);
                MediaBroadcaster.broadcastPause(this);
                MediaBroadcaster.showNotification(this, albumArt);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                MediaBroadcaster.broadcastBuffering(this, 2);
                if (NetworkHelper.getInstance(this).isNetworkAvailable())
                    ToastHelper.getInstance(this).show(getString(R.string.error_file));
                else
                    ToastHelper.getInstance(this).show(getString(R.string.network_not_available));

                isPrepared = false;
                Preferences.setPlaying(this, false);
                MediaBroadcaster.broadcastLyric(this, false, null);
                MediaBroadcaster.broadcastPause(this);
                MediaBroadcaster.showNotification(this, albumArt);
                break;
        }

        // Returning false makes the player go on to call onCompletion. That advances only if
        // progress was already recorded for this track; otherwise it is treated as a stop.
        return false;
    }

    /**
     * Pauses while rebuffering and starts again when buffering ends, unless the user paused
     * meanwhile. Returning true marks the info as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.pause();
                    // we need to start playback once we have enough content buffered
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (Preferences.isPlaying(this))
                    this.mediaPlayer.start();
                break;
        }

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The flag is set before start() so a resume arriving after this point restarts in place.
        isPrepared = true;
        // The callback passes the same player instance this service registered with, so the
        // reassignment keeps the field pointing at it.
        this.mediaPlayer = mediaPlayer;
        this.mediaPlayer.start();
        if (remoteControlEnabled && remoteControlClient != null) {
            updateMetadata();
            remoteControlClient
                    .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        // State 1 ends the buffering state 0 that streams started with in playCurrentSong.
        MediaBroadcaster.broadcastBuffering(this, 1);
        MediaBroadcaster.showNotification(this, albumArt);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start. The client is created and registered only while it is null, but the
        // transport flags are applied again each time.
        if (remoteControlEnabled)
            registerMediaButton();
        if (!receiversRegistered) {
            receiversRegistered = true;
            registerPhoneListener();
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            registerReceivers();
            // Seek broadcasts carry the target position in AUDIO_SEEK_POS and are handled by
            // seekTo.
            registerReceiver(seekReceiver, new IntentFilter("com.drarilin.pianofnafherato.xabimra.service.BROADCAST_SEEKBAR"));
        }

        mediaPlayer.reset();

        scheduleProgressUpdates();

        cancelNotification();

        boolean playback = false;

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                playback = bundle.getBoolean("NEW");
        }

        if (playback)
            playCurrentSong();

        return START_STICKY;
    }

    private void cancelNotification() {
        // Cancels id 9911 and then every notification this app has posted. stopForeground(true)
        // takes the service out of the foreground and removes its foreground notification.
        notificationManager.cancel(9911);
        notificationManager.cancelAll();
        stopForeground(true);
    }

    /**
     * The player is released and nulled first, so later callbacks see null and stop. A pending
     * delayed play is removed. Each unregister here assumes onStartCommand registered that
     * receiver; unregistering one that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // State 2 is the same value sent for errors and missing network, so the UI shows a stopped
        // state.
        MediaBroadcaster.broadcastBuffering(this, 2);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        cancelNotification();

        unregisterSwitchReceivers();
        unregisterReceiver(seekReceiver);
        progressHandler.removeCallbacks(progressRunnable);
        unregisterReceiver(headsetReceiver);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        delayHandler.removeCallbacks(delayedPlayRunnable);
        // The client is unregistered only on API 14 and later, the level at which
        // RemoteControlClient exists.
        if (remoteControlClient != null && audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    /**
     * Ringing and off-hook states are handled the same way. Playback is paused only when both the
     * stored flag and the player say it is playing. Going back to idle resumes through
     * resumePlayback, which restarts in place when the player is still prepared.
     */
    private void registerPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (Preferences.isPlaying(MediaPlayService.this)) {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                pausePlayback();
                                Preferences.setPlaying(MediaPlayService.this, false);
                                pausedByCall = true;
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null && pausedByCall) {
                            pausedByCall = false;
                            Preferences.setPlaying(MediaPlayService.this, true);
                            resumePlayback();
                        }
                        break;
                }
            }
        };

        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * A prepared player resumes in place. Otherwise the current track is prepared again from the
     * start. Either way the progress ticks start again. With no player, the service stops.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void resumePlayback() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                Preferences.setPlaying(MediaPlayService.this, true);
                scheduleProgressUpdates();
                if (isPrepared) {
                    mediaPlayer.start();
                    if (remoteControlEnabled && remoteControlClient != null) {
                        updateMetadata();
                        remoteControlClient
                                .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                    MediaBroadcaster.showNotification(MediaPlayService.this, albumArt);
                } else
                    playCurrentSong();
            }
        } else
            stopPlayback();
    }

    private void initMediaPlayer() {
        // One player serves every track. setWakeMode with a partial wake lock keeps the CPU awake
        // while audio plays with the screen off, which needs the WAKE_LOCK permission.
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // This service receives all six callbacks, so prepared, error, completion, info, buffering
        // and seek events all come back to the methods above.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * Progress ticks stop here, so playbackPosition and trackDuration keep their last values
     * while paused.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            if (remoteControlEnabled && remoteControlClient != null) {
                updateMetadata();
                remoteControlClient
                        .setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
            Preferences.setPlaying(this, false);
            MediaBroadcaster.showNotification(this, albumArt);
            progressHandler.removeCallbacks(progressRunnable);
        } else
            stopPlayback();

    }

    /**
     * These five action broadcasts come from the notification and the app.
     * unregisterSwitchReceivers removes the same five, so the two lists must stay in step.
     */
    private void registerReceivers() {
        registerReceiver(previousReceiver, new IntentFilter(
                "com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PREVIOUS"));
        registerReceiver(nextReceiver, new IntentFilter(
                "com.drarilin.pianofnafherato.xabimra.service.NOTIFY_NEXT"));
        registerReceiver(playReceiver, new IntentFilter(
                "com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PLAY"));
        registerReceiver(deleteReceiver, new IntentFilter(
                "com.drarilin.pianofnafherato.xabimra.service.NOTIFY_DELETE"));
        registerReceiver(pauseReceiver, new IntentFilter(
                "com.drarilin.pianofnafherato.xabimra.service.NOTIFY_PAUSE"));
    }

    /**
     * Moves to the previous index and wraps from 0 to the last entry, or picks a random position
     * when shuffle is on. For example, with 4 songs at index 0 the new index is 3. Only the upper
     * bound is checked here; a negative index is caught later by playCurrentSong.
     */
    private BroadcastReceiver previousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int currentPosition = Preferences.getCurrentIndex(ctx);
            int prevTrackPosition = currentPosition;

            if (MediaBroadcaster.songs == null
                    || MediaBroadcaster.songs.size() <= prevTrackPosition) {
                stopPlayback();
                return;
            }

            if (Preferences.isShuffle(ctx)) {
                prevTrackPosition = RandomHelper.nextPosition(currentPosition,
                        MediaBroadcaster.songs.size());
            } else {
                if (currentPosition > 0) {
                    prevTrackPosition--;
                } else
                    prevTrackPosition = MediaBroadcaster.songs.size() - 1;
            }

            Preferences.setCurrentIndex(ctx, prevTrackPosition);
            // Shared progress is cleared so the UI resets at once and an early completion of the
            // next track is not taken as a finished play.
            MediaBroadcaster.playbackPosition = 0;
            MediaBroadcaster.trackDuration = 0;
            MediaBroadcaster.bufferedPercent = 0;

            MediaBroadcaster.broadcastLyric(MediaPlayService.this, true, getString(R.string.loading));
            delayHandler.removeCallbacks(delayedPlayRunnable);
            // Loading is deferred by 500 ms, and any earlier pending load is dropped first.
            // Several quick presses therefore load only the last track chosen.
            delayHandler.postDelayed(delayedPlayRunnable, 500);
        }
    };

    /**
     * Moves to the next index and wraps from the last entry to 0, or picks a random position when
     * shuffle is on. For example, with 4 songs at index 3 the new index is 0.
     */
    private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int currentPosition = Preferences.getCurrentIndex(ctx);
            int nextTrackPosition = currentPosition;

            if (MediaBroadcaster.songs == null
                    || MediaBroadcaster.songs.size() <= nextTrackPosition) {
                cancelNotification();
                stopPlayback();
                return;
            }

            if (Preferences.isShuffle(ctx)) {
                nextTrackPosition = RandomHelper.nextPosition(currentPosition,
                        MediaBroadcaster.songs.size());
            } else {
                if (currentPosition < MediaBroadcaster.songs.size() - 1) {
                    nextTrackPosition++;
                } else
                    nextTrackPosition = 0;
            }

            Preferences.setCurrentIndex(ctx, nextTrackPosition);
            MediaBroadcaster.playbackPosition = 0;
            MediaBroadcaster.trackDuration = 0;
            MediaBroadcaster.bufferedPercent = 0;

            MediaBroadcaster.broadcastLyric(MediaPlayService.this, true, getString(R.string.loading));

            // The optional DELETE and POS extras remove an entry after the new index has been
            // chosen. If the removed entry lies before that index, the index drops by one to keep
            // pointing at the same track. For example, with a new index of 3 and POS 1, the index
            // becomes 2. If POS equals the new index, the index stays and now points at the entry
            // that followed.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean delete = extras.getBoolean("DELETE");
                int pos = extras.getInt("POS");
                if (delete && pos >= 0 && pos < MediaBroadcaster.songs.size()) {
                    MediaBroadcaster.songs.remove(pos);
                    if (pos < Preferences.getCurrentIndex(ctx))
                        Preferences.setCurrentIndex(ctx, Preferences.getCurrentIndex(ctx) - 1);
                }
            }

            delayHandler.removeCallbacks(delayedPlayRunnable);
            delayHandler.postDelayed(delayedPlayRunnable, 500);
        }
    };

    /**
     * Shared by the previous and next receivers, so their delayed loads replace each other.
     */
    Handler delayHandler = new Handler();
    Runnable delayedPlayRunnable = new Runnable() {
        @Override
        public void run() {
            playCurrentSong();
            delayHandler.removeCallbacks(this);
        }
    };

    /**
     * Clears the shared progress and stops the whole service, which releases the player in
     * onDestroy.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Preferences.setPlaying(ctx, false);
            MediaBroadcaster.playbackPosition = 0;
            MediaBroadcaster.trackDuration = 0;
            MediaBroadcaster.bufferedPercent = 0;
            stopPlayback();
        }
    };

    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Both bounds of the stored index are checked before the list is read below.
            if (MediaBroadcaster.songs == null
                    || MediaBroadcaster.songs.size() <= Preferences.getCurrentIndex(ctx)
                    || Preferences.getCurrentIndex(ctx) < 0) {
                stopPlayback();
                return;
            }

            Preferences.setPlaying(ctx, true);
            // The entry the player still holds resumes in place (resumePlayback prepares it again
            // if needed); any other entry is loaded from the start.
            if (mediaPlayer != null) {
                if (MediaBroadcaster.songs.get(Preferences.getCurrentIndex(ctx)) == loadedTrack)
                    resumePlayback();
                else
                    playCurrentSong();
            } else {
                stopPlayback();
                return;
            }
            scheduleProgressUpdates();
            MediaBroadcaster.showNotification(MediaPlayService.this, albumArt);
            MediaBroadcaster.broadcastLyric(ctx, false, null);

        }
    };

    /**
     * An ALARM extra always resets the stored alarm hour and minute to -1, but pauses only when
     * alarm pausing is enabled. Without ALARM, the pause always happens.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (MediaBroadcaster.songs == null
                    || MediaBroadcaster.songs.size() <= Preferences.getCurrentIndex(ctx)
                    || Preferences.getCurrentIndex(ctx) < 0) {
                cancelNotification();
                Preferences.setPlaying(ctx, false);
                stopPlayback();
                return;
            }
            boolean alarm = false;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                alarm = extras.getBoolean("ALARM");
                if (alarm) {
                    Preferences.setAlarmHour(ctx, -1);
                    Preferences.setAlarmMinute(ctx, -1);
                }
            }

            if (alarm) {
                if (Preferences.isAlarmPauseEnabled(ctx)) {
                    Preferences.setPlaying(ctx, false);
                    pausePlayback();
                    MediaBroadcaster.broadcastLyric(ctx, false, null);
                }
            } else {
                Preferences.setPlaying(ctx, false);
                pausePlayback();
                MediaBroadcaster.broadcastLyric(ctx, false, null);
            }
        }
    };

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Forwards the intent to seekTo, which reads AUDIO_SEEK_POS from it.
     */
    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            seekTo(intent);
        }
    };

    private void unregisterSwitchReceivers() {
        unregisterReceiver(previousReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(deleteReceiver);
    }

    /**
     * Buffering percent, from 0 to 100, is stored in MediaBroadcaster.bufferedPercent.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        MediaBroadcaster.bufferedPercent = percent;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (!mediaPlayer.isPlaying()) {
            resumePlayback();
        }
    }

    /**
     * Seeks only while the player is playing. The position is in milliseconds and defaults to 0
     * when the extra is missing. The progress loop is removed and scheduled again, so the next
     * tick comes a full interval after the seek.
     */
    public void seekTo(Intent intent) {
        int seekPos = intent.getIntExtra("AUDIO_SEEK_POS", 0);

        if (mediaPlayer.isPlaying()) {
            progressHandler.removeCallbacks(progressRunnable);
            mediaPlayer.seekTo(seekPos);
            scheduleProgressUpdates();
        }
    }

    /**
     * Removing before posting keeps at most one progress loop queued. The first tick comes 1000 ms
     * later.
     */
    private void scheduleProgressUpdates() {
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, progressIntervalMs);
    }

    /**
     * Posts itself again after every tick, so the loop ends only when removeCallbacks runs in
     * stopPlayback, pausePlayback, a seek, a setSourceAndPlay failure or onDestroy.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            progressHandler.postDelayed(this, progressIntervalMs);
        }
    };

    /**
     * While playing, copies the position and duration into MediaBroadcaster for the UI and for
     * onCompletion. A duration of 0 or less, such as the -1 the player reports when no duration is
     * available, stops the service. So does any exception or a null player. While not playing,
     * nothing is updated and the loop keeps running.
     */
    private void updateProgress() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    MediaBroadcaster.playbackPosition = mediaPlayer.getCurrentPosition();
                    MediaBroadcaster.trackDuration = mediaPlayer.getDuration();
                    if (MediaBroadcaster.trackDuration > 0) {
                        // Restores the playing flag if something cleared it while audio was still
                        // running, so the UI matches the player.
                        if (!Preferences.isPlaying(this)) {
                            Preferences.setPlaying(this, true);
                        }
                        MediaBroadcaster.broadcastAction(MediaPlayService.this);
                    } else {
                        stopPlayback();
                    }
                }
            } else {
                stopPlayback();
            }
        } catch (Exception ignored) {
            stopPlayback();
        }
    }

    private void onHeadsetUnplugged() {
        Preferences.setPlaying(this, false);
        // Called empty when the index lies past the end of the list. For example, with 3 songs and
        // index 3, the check is 2 < 3, so the service stops instead of pausing.
        boolean empty = MediaBroadcaster.songs == null
                || MediaBroadcaster.songs.size() - 1 < Preferences.getCurrentIndex(this);
        if (empty) {
            stopPlayback();
        } else {
            pausePlayback();
            MediaBroadcaster.broadcastLyric(this, false, null);
            MediaBroadcaster.broadcastPause(this);
        }
    }

    /**
     * The local plugged flag starts false, so headsetState changes only after a state 1 event has
     * set it. A state 0 arriving before any state 1 leaves headsetState at 1 and does nothing.
     * Once headsetState is 0, every later broadcast calls onHeadsetUnplugged again until a state 1
     * arrives.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        private boolean plugged = false;

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.hasExtra("state")) {
                if (plugged && intent.getIntExtra("state", 0) == 0) {
                    plugged = false;
                    headsetState = 0;
                } else if (!plugged && intent.getIntExtra("state", 0) == 1) {
                    plugged = true;
                    headsetState = 1;
                }
            }
            switch (headsetState) {
                case 0:
                    onHeadsetUnplugged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The PendingIntent sends ACTION_MEDIA_BUTTON to NotificationBroadcast's receiver class, and
     * it becomes the client's intent. Any exception is swallowed. If that happens before the
     * client is created, remoteControlClient stays null and every use of it is skipped.
     */
    @SuppressLint("NewApi")
    private void registerMediaButton() {
        mediaButtonReceiver = new ComponentName(getApplicationContext(),
                new NotificationBroadcast().getReceiverClass());

        try {
            if (remoteControlClient == null) {
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiver);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                        this, 0, mediaButtonIntent, 0);

                remoteControlClient = new RemoteControlClient(
                        mediaPendingIntent);
                audioManager.registerRemoteControlClient(remoteControlClient);
            }

            remoteControlClient
                    .setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                            | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                            | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                            | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                            | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                            | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        } catch (Exception ignored) {

        }
    }

    /**
     * Starts a new edit with editMetadata(true), which discards the earlier metadata. Filling the
     * editor is deferred by 500 ms and any pending fill is replaced, so several calls in quick
     * succession write once. The editor lives in a field shared with metadataRunnable and
     * loadDefaultArt.
     */
    @SuppressLint("NewApi")
    private void updateMetadata() {
        if (remoteControlClient == null)
            return;

        metadataEditor = remoteControlClient.editMetadata(true);

        metadataHandler.removeCallbacks(metadataRunnable);
        metadataHandler.postDelayed(metadataRunnable, 500);
    }

    RemoteControlClient.MetadataEditor metadataEditor;
    Handler metadataHandler = new Handler();
    /**
     * Reads the track at the current index when it runs, not when updateMetadata was called.
     */
    Runnable metadataRunnable = new Runnable() {
        @Override
        public void run() {
            {
                TrackItem song = MediaBroadcaster.songs.get(Preferences
                        .getCurrentIndex(MediaPlayService.this));
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                        song.getArtist());
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        song.getArtist());
                metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                        song.getTitle());

                // An album id of -1 means there is no id to append to the albumart URI, so the
                // bundled default image is used.
                if (song.getAlbumId() != -1) {
                    try {
                        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), song.getAlbumId());
                        ParcelFileDescriptor descriptor = MediaPlayService.this.getContentResolver().openFileDescriptor(uri, "r");
                        if (descriptor != null) {
                            descriptor.close();
                            Glide.with(getApplicationContext())
                                    .load(uri)
                                    .asBitmap().override(100, 100)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            if (resource != null && !resource.isRecycled()) {
                                                try {
                                                    metadataEditor.putBitmap(
                                                            RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                                                            resource);
                                                } catch (RuntimeException ignored) {

                                                }
                                                metadataEditor.apply();
                                            }
                                        }
                                    });
                        } else
                            loadDefaultArt();
                    } catch (Error | Exception err) {
                        loadDefaultArt();
                    }
                } else
                    loadDefaultArt();

                // Audio focus for STREAM_MUSIC is requested again each time metadata is written,
                // and focus changes are delivered to onAudioFocusChange.
                audioManager.requestAudioFocus(MediaPlayService.this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            metadataHandler.removeCallbacks(this);
        }
    };

    /**
     * Loads the bundled default image at 100 by 100 into metadataEditor and applies it. It does
     * not set albumArt, so when setSourceAndPlay falls back here, only the remote control gets the
     * default image.
     */
    private void loadDefaultArt() {
        Glide.with(getApplicationContext())
                .load(R.drawable.ic_default_song).asBitmap().override(100, 100)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (resource != null && !resource.isRecycled()) {
                            try {
                                metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, resource);
                                metadataEditor.apply();
                            } catch (RuntimeException ignored) {

                            }
                        }
                    }
                });
    }

    private void loadLyrics(String url) {
    }

    /**
     * Each streamed track with a cover starts a new task, and this field then refers to the newest
     * one.
     */
    LoadAlbumArtTask loadTask;
    private class LoadAlbumArtTask extends AsyncTask<Void, Void, Bitmap> {
        Context context;

        public LoadAlbumArtTask(Context context) {
            this.context = context;
        }

        /**
         * Reads the cover URL at run time from the track at the current index, with 5-second
         * connect and read timeouts. The decoded image is scaled to a 100 dp square; for example,
         * a density of 1.5 gives 150 by 150 pixels. Any failure, including a stream that does not
         * decode, returns null.
         */
        protected Bitmap loadArt(Void... params) {
            try {
                final OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(5, TimeUnit.SECONDS);
                client.setReadTimeout(5, TimeUnit.SECONDS);
                ResponseBody body = client.newCall(new Request.Builder().url(MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).getCover()).build()).execute().body();
                Bitmap img = BitmapFactory.decodeStream(body.byteStream());
                body.close();

                int size = (int) (getDensity(context) * 100);
                return Bitmap.createScaledBitmap(img, size, size, true);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadArt(params);
        }

        /**
         * Runs on the main thread through onPostExecute. A null result clears albumArt, and the
         * notification is then shown without art.
         */
        protected void applyArt(Bitmap result) {
            super.onPostExecute(result);

            albumArt = result;
            MediaBroadcaster.showNotification(MediaPlayService.this, albumArt);
        }

        @Override
        protected void onPostExecute(Bitmap art) {
            applyArt(art);
        }
    }


}
