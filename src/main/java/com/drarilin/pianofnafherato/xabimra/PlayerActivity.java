/*
 * Hosts a sliding player panel whose state mirrors a play queue shared through
 * MediaBroadcaster.songs and a current index kept in Preferences. Commands reach MediaPlayService
 * either by starting it with a "NEW" extra or by MediaBroadcaster broadcasts, and three registered
 * receivers answer the service's broadcasts by refreshing the panel, seek bar, buffering spinner
 * and queue views. Delayed Handler runnables are cancelled and reposted on each request, so a
 * burst of events leads to one refresh. Queue edits, favourites, playlist and history removals go
 * through PlaylistDatabase and NotificationUpdater, and then call empty hooks that subclasses may
 * override.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.m;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.squareup.picasso.Picasso;
import com.drarilin.pianofnafherato.xabimra.adapter.SongListAdapter;
import com.drarilin.pianofnafherato.xabimra.adapter.SongRemover;
import com.drarilin.pianofnafherato.xabimra.callback.BooleanListener;
import com.drarilin.pianofnafherato.xabimra.callback.FinishedListener;
import com.drarilin.pianofnafherato.xabimra.callback.IndexListener;
import com.drarilin.pianofnafherato.xabimra.callback.ProgressListener;
import com.drarilin.pianofnafherato.xabimra.callback.VoidAction;
import com.drarilin.pianofnafherato.xabimra.componentui.MusicPlayer;
import com.drarilin.pianofnafherato.xabimra.componentui.PlayPauseView;
import com.drarilin.pianofnafherato.xabimra.componentui.RepeatButton;
import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.database.NotificationUpdater;
import com.drarilin.pianofnafherato.xabimra.database.PlaylistDatabase;
import com.drarilin.pianofnafherato.xabimra.dialog.AddToPlaylistDialog;
import com.drarilin.pianofnafherato.xabimra.dialog.DialogHelper;
import com.drarilin.pianofnafherato.xabimra.dialog.SleepTimerDialog;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;
import com.drarilin.pianofnafherato.xabimra.service.MediaPlayService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import smartapps.ads.view.FbAdsView;

/**
 * Base activity meant to be extended: subclasses set a layout holding the ids looked up in
 * bindViews, call bindViews before onResume runs, since onResume and restorePlayback use
 * musicPlayer, dragView and slidingPanel, and may override onPanelStateChanged, onFavouriteChanged
 * and onPlaylistChanged to react to changes made here.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener,FinishedListener{
    protected NotificationUpdater songHelper;
    protected FragmentManager fragmentManager;
    public SlidingUpPanelLayout slidingPanel;
    /**
     * A Handler made with no Looper argument binds to the thread that builds the activity, the
     * main thread, so every runnable posted to it may touch views.
     */
    Handler uiHandler = new Handler();
    /**
     * Target of scheduleUiUpdate; it rebuilds the queue list and cover pager, then drops any copy
     * of itself still pending so one burst gives one refresh.
     */
    Runnable refreshUiTask = new Runnable() {
        @Override
        public void run() {
            refreshSongList();
            uiHandler.removeCallbacks(refreshUiTask);
        }
    };
    public boolean playbackStarted;
    /**
     * Fetched from the system on the first download and reused afterwards.
     */
    private DownloadManager downloadManager;
    /**
     * Built once in onCreate and reset before each show from the detail menu.
     */
    SleepTimerDialog sleepTimerDialog;
    /**
     * Shown by RingtoneTask while the ringtone is set on a background thread and dismissed when
     * the result arrives.
     */
    ProgressDialog loadingDialog;
    private SeekBar seekBar;
    private TextView curTimeView;
    private TextView maxTimeView;
    private PlayPauseView playPauseButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton nextSmallButton;
    private ImageButton prevSmallButton;
    public Context context;
    private ImageButton favouriteButton;
    private TextView songTitleView;
    private TextView songDescView;
    private JazzyViewPager coverPager;
    /**
     * Holds its own copy of the queue, so it must be refilled through replaceItems after every
     * change to MediaBroadcaster.songs or the pages fall out of step.
     */
    CoverFlowAdapter coverAdapter;
    FbAdsView adsView;
    /**
     * Set in bindViews and applied with SRC_IN to the filled heart and the four skip buttons, so
     * those icons take this colour whatever their drawable colour is.
     */
    public int tintColor;
    Intent serviceIntent;
    public MusicPlayer musicPlayer;
    private View footerView;
    /**
     * miniPlayerHandler and favouriteHandler are separate so cancelling one delayed task never
     * drops the other.
     */
    Handler miniPlayerHandler = new Handler();
    Handler favouriteHandler = new Handler();
    RecyclerView songRecyclerView;
    public SongListAdapter songListAdapter;
    /**
     * Posted 200 ms after a track change by scheduleRefresh; cancelling before the call makes
     * repeated skips within that window start playback only once.
     */
    Runnable miniPlayerTask = new Runnable() {
        @Override
        public void run() {
            miniPlayerHandler.removeCallbacks(miniPlayerTask);
            updateMiniPlayer();
        }
    };
    /**
     * Runs 2 s after the heart is filled and is cancelled when it is cleared sooner, so a quick
     * on-off tap never submits a count. The bounds check skips the submit if the queue shrank or
     * the index went negative meanwhile.
     */
    Runnable favouriteTask = new Runnable() {
        @Override
        public void run() {
            if(Preferences.getCurrentIndex(context)>=0 &&MediaBroadcaster.songs!=null&&MediaBroadcaster.songs.size()>Preferences.getCurrentIndex(context))
            {
                TrackItem song = MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context));
                MediaBroadcaster.submitFavoritingsCount(context, song);
            }
            favouriteHandler.removeCallbacks(favouriteTask);
        }
    };
    /**
     * Raised in onCreate from the display metrics but never allowed below 360; a display giving
     * 300 still yields 360.
     */
    public int coverWidth = 360;
    /**
     * Shows the spinner while the service reports buffering of a remote song and hides it
     * otherwise; every branch also queues a list refresh.
     */
    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bun = intent.getExtras();
            if (bun != null) {
                // Bundle.getInt returns 0 for a missing key, so a bundle without "buffering"
                // counts as buffering.
                if (bun.getInt("buffering") == 0) {
                    // The lookup throws when the queue is empty or the index is out of range; the
                    // exception is swallowed and the spinner keeps its current visibility.
                    try {
                        if (!MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).isLocal()) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {

                    }
                    scheduleUiUpdate();
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    scheduleUiUpdate();
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                scheduleUiUpdate();
            }
        }
    };
    /**
     * True while the queue RecyclerView is shown instead of the covers; any panel state change
     * resets it to false.
     */
    private boolean listVisible = false;
    private ImageButton moreButton;
    private ProgressBar progressBar;
    private LinearLayout dragView;
    private RepeatButton repeatButton;
    private ImageButton shuffleButton;
    /**
     * Reacts to the service's action broadcast by showing or hiding the panel according to whether
     * the current index still points into the queue.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePanelVisibility();
        }
    };
    private int pageIndex = 0;
    /**
     * Redraws the controls and seek bar on every service update and hides the spinner when
     * playback is not running, since a stopped player is not buffering.
     */
    private BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayerUi();
            scheduleUiUpdate();
            if(!Preferences.isPlaying(context))
            {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };
    private Handler pageChangeHandler = new Handler();
    /**
     * Fires 500 ms after the last cover swipe, so paging through several covers quickly switches
     * track once, at the page where the swipe stopped.
     */
    private Runnable pageChangeTask = new Runnable() {
        @Override
        public void run() {
            // The index was already stored in onPageSelected; this sends a false play state first,
            // then refreshes the views and schedules updateMiniPlayer, which starts the new track.
            MediaBroadcaster.broadcastPlayState(context,false);
            refreshSongList();
            scheduleRefresh();
            pageChangeHandler.removeCallbacks(this);
        }
    };
    private AddToPlaylistDialog addToPlaylistDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Reused by each RingtoneTask rather than created per task.
        loadingDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        loadingDialog.setMessage("Please wait...");
        loadingDialog.setTitle(null);
        // Sets the minimum cover width before any view is bound.
        coverWidth = (int) RandomHelper.coverWidth(RandomHelper.displayMetrics(this), this);
        if (coverWidth < 360) {
            coverWidth = 360;
        }
        // context is read by the runnables, listeners and dialogs created later; it must be
        // assigned before bindViews builds them.
        context = this;
        // The three receivers registered here are unregistered in onDestroy; the two lists must
        // stay matched, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(this.uiUpdateReceiver, new IntentFilter("com.drarilin.pianofnafherato.xabimra.service.UPDATE_UI"));
        registerReceiver(this.actionReceiver, new IntentFilter("com.drarilin.pianofnafherato.xabimra.service.BROADCAST_ACTION"));
        registerReceiver(this.bufferReceiver, new IntentFilter("com.drarilin.pianofnafherato.xabimra.service.BROADCAST_BUFFER"));
        createServiceIntent();
        // Used for playlist membership counts and playlist removals keyed by song timestamp.
        songHelper = NotificationUpdater.getInstance(this);
        playbackStarted = false;
        // Only -1 is treated as unset here, replaced by theme 2; initTheme also repairs other
        // negative values.
        if (Preferences.getThemeIndex(this) == -1) {
            Preferences.setThemeIndex(this, 2);
        }
        sleepTimerDialog = new SleepTimerDialog(this);
        sleepTimerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Reads the saved theme, repairs any negative value to 2 and persists it, then applies it; a
     * stored -5 becomes 2 both in use and in storage.
     */
    public void initTheme() {
        int theme = Preferences.getThemeIndex(this);
        if (theme < 0) {
            theme = 2;
            Preferences.setThemeIndex(this, 2);
        }
        RandomHelper.applyTheme(this, theme);
    }

    /**
     * GONE takes the queue list out of layout entirely rather than leaving blank space, so the
     * covers fill the area when it is hidden.
     */
    private void updateListVisibility() {
        if (this.listVisible) {
            this.songRecyclerView.setVisibility(View.VISIBLE);
        } else {
            this.songRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * getPath() is the file path here. The MediaStore row is removed first, and the file
     * after it. The queue, list, adapter and playlist database are updated only when the file
     * delete succeeds.
     */
    public void confirmDeleteSong(final SongRemover adapter, final TrackItem song, final int position) {
        // Nothing changes until the user agrees; the cancel action is empty.
        DialogHelper.showConfirm(this, "Are you sure want to delete file " + song.getTitle() + " from SD card?", "Delete File", "Agree", "Cancel", new VoidAction() {
            @Override
            public void run() {
                File file = new File(song.getPath());
                if (file != null) {
                    String absolutePath = file.getAbsolutePath();
                    // The content URI is chosen for the file's location, and the row is matched on
                    // its _data column, which holds the absolute path.
                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(absolutePath);
                    getContentResolver().delete(uri, "_data=?", new String[]{absolutePath});
                    // A failed delete leaves the queue, list and database untouched and only shows
                    // the failure toast, though the MediaStore row was already removed.
                    if (file.delete()) {
                        ToastHelper.getInstance(context).show(getString(R.string.success_delete));
                        if (MediaBroadcaster.songs != null && MediaBroadcaster.songs.size() > 0) {
                            int curIndex = Preferences.getCurrentIndex(context);
                            if (curIndex >= 0) {
                                if (MediaBroadcaster.songs.get(curIndex).getPath().equals(song.getPath())) {
                                    // The deleted song is the current one: move on and restart playback
                                    int nextIndex = (curIndex == MediaBroadcaster.songs.size() - 1) ? 0 : curIndex;
                                    // The current index is kept unless it was the last entry: with
                                    // 5 songs and index 2, removal slides the old index 3 into
                                    // slot 2 and playback moves to it; with index 4 the index
                                    // wraps to 0.
                                    MediaBroadcaster.songs.remove(Preferences.getCurrentIndex(context));
                                    Preferences.setCurrentIndex(context, nextIndex);
                                    MediaBroadcaster.broadcastPlayState(context, false);
                                    scheduleRefresh();
                                } else {
                                    // The deleted song may still be queued elsewhere; its first
                                    // match by path is located.
                                    int removeIndex = -1;
                                    for (int j = 0; j < MediaBroadcaster.songs.size(); j++) {
                                        if (song.getPath().equals(MediaBroadcaster.songs.get(j).getPath())) {
                                            removeIndex = j;
                                            break;
                                        }
                                    }
                                    if (removeIndex >= 0) {
                                        MediaBroadcaster.songs.remove(removeIndex);
                                        // Shifting keeps the same song current: with index 3 and a
                                        // removal at 1, the playing song moves to slot 2 and the
                                        // index follows it. Removals after the current index need
                                        // no change.
                                        if (removeIndex < curIndex) {
                                            Preferences.setCurrentIndex(context, curIndex - 1);
                                        }
                                    }
                                }
                            }
                        }
                        // The list is refreshed from the shared queue before the caller's adapter
                        // drops its row, so both views agree.
                        refreshSongList();
                        adapter.removeAt(position);
                        // Removing the record by path also detaches it from favourites, playlists
                        // and history held in that database.
                        final PlaylistDatabase playlistDb = PlaylistDatabase.getInstance(context);
                        playlistDb.removeSong(song.getPath());
                    } else {
                        ToastHelper.getInstance(context).show(getString(R.string.delete_failed));
                    }
                }
            }
        }, new VoidAction() {
            @Override
            public void run() {
            }
        }, true);
    }

    /**
     * A song in no playlist and not in the history loses its record. Otherwise the record is
     * saved with the favourite flag cleared.
     */
    public void removeFavourite(final TrackItem song, final int position) {
        final PlaylistDatabase playlistDb = PlaylistDatabase.getInstance(context);
        // Playlist membership is counted by timestamp, and an order of 0 is taken as not in the
        // history.
        int playlistCount = songHelper.getPlaylistCount(song.getTimestamp());
        if (playlistCount == 0 && song.getOrder() == 0) {
            playlistDb.removeSong(song.getPath());
        } else {
            song.setFavourite(false);
            playlistDb.saveSong(song);
        }
        // Lets a subclass redraw favourite lists after the change.
        onFavouriteChanged();
    }

    /**
     * Does nothing to the database unless the song already has a record. After the song leaves the
     * playlist, a record not flagged favourite, held by no playlist and not in the history is
     * removed.
     */
    public void removeFromPlaylist(long playlistId, TrackItem song) {
        PlaylistDatabase playlistDb = PlaylistDatabase.getInstance(context);
        // The stored copy, not the argument, supplies the favourite flag, timestamp and order used
        // in the cleanup test.
        TrackItem dbSong = playlistDb.findSong(song.getPath());
        if (dbSong != null) {
            // Removes the song from this one playlist first, so the count that follows already
            // leaves it out; a song in only this playlist then counts 0.
            songHelper.removeSong(playlistId, song.getTimestamp());
            if (!dbSong.isFavourite() && songHelper.getPlaylistCount(dbSong.getTimestamp()) == 0 && dbSong.getOrder() == 0) {
                playlistDb.removeSong(song.getPath());
            }
        }
        onPlaylistChanged();
    }

    /**
     * Removes the first queue entry with the same path, keeping the current index on a valid song.
     * Removing the playing song keeps its index unless it was last, where the index wraps to 0 and
     * playback restarts; with 3 songs at index 2 the new index is 0. Nothing happens on a null or
     * empty queue or a negative index.
     */
    public void removeFromQueue(TrackItem song) {
        if (MediaBroadcaster.songs != null && MediaBroadcaster.songs.size() > 0) {
            int curIndex = Preferences.getCurrentIndex(context);
            if (curIndex >= 0) {
                if (MediaBroadcaster.songs.get(curIndex).getPath().equals(song.getPath())) {
                    int nextIndex = (curIndex == MediaBroadcaster.songs.size() - 1) ? 0 : curIndex;
                    MediaBroadcaster.songs.remove(Preferences.getCurrentIndex(context));
                    Preferences.setCurrentIndex(context, nextIndex);
                    MediaBroadcaster.broadcastPlayState(context, false);
                    scheduleRefresh();
                } else {
                    int removeIndex = -1;
                    for (int j = 0; j < MediaBroadcaster.songs.size(); j++) {
                        if (song.getPath().equals(MediaBroadcaster.songs.get(j).getPath())) {
                            removeIndex = j;
                            break;
                        }
                    }
                    if (removeIndex >= 0) {
                        MediaBroadcaster.songs.remove(removeIndex);
                        // Example: index 4 and a match at 1 gives index 3, so the same song stays
                        // current.
                        if (removeIndex < curIndex) {
                            Preferences.setCurrentIndex(context, curIndex - 1);
                        }
                    }
                }
            }
        }
        // Always refreshes the list and covers, even when nothing was removed.
        refreshSongList();
    }

    /**
     * The record is removed only when no playlist holds it and the song is not flagged favourite.
     * Otherwise its order is reset to 0 and it is saved.
     */
    public void removeFromRecent(TrackItem checkSong) {
        PlaylistDatabase playlistDb = PlaylistDatabase.getInstance(context);
        // Here history is already the reason the record exists, so only playlists and the
        // favourite flag can keep it alive.
        int playlistCount = songHelper.getPlaylistCount(checkSong.getTimestamp());
        if (playlistCount == 0 && !checkSong.isFavourite()) {
            playlistDb.removeSong(checkSong.getPath());
        } else {
            // Order 0 is what removeFavourite and removeFromPlaylist read as not in the history.
            checkSong.setOrder(0);
            playlistDb.saveSong(checkSong);
        }
        onFavouriteChanged();
    }

    /**
     * The work runs in RingtoneTask off the main thread; the loading dialog blocks meanwhile and a
     * toast reports the result.
     */
    public void setAsRingtone(TrackItem song) {
        RingtoneTask ringtoneTask = new RingtoneTask(song.getPath());
        ringtoneTask.execute();
    }

    @Override
    public void onFinished() {
    }

    /**
     * An empty queue takes the song, makes it current at index 0 and starts it through
     * updateMiniPlayer. A non-empty queue appends it only when contains finds no equal item,
     * leaving the current song playing; a second add of the same item is ignored.
     */
    public void addSongToQueue(TrackItem song) {
        if (MediaBroadcaster.songs.size() == 0) {
            MediaBroadcaster.songs.add(song);
            this.songListAdapter.notifyDataSetChanged();
            Preferences.setCurrentIndex(context, 0);
            if (MediaBroadcaster.songs.size() > 0) {
                this.coverAdapter.replaceItems(MediaBroadcaster.songs);
            }
            // Guard against a current index beyond the pages, which setCurrentItem would clamp to
            // a different song.
            if (this.coverAdapter.getCount() > Preferences.getCurrentIndex(context)) {
                this.coverPager.setCurrentItem(Preferences.getCurrentIndex(context));
            }
            updateMiniPlayer();
            scheduleUiUpdate();
        } else if (!MediaBroadcaster.songs.contains(song)) {
            MediaBroadcaster.songs.add(song);
            this.songListAdapter.notifyDataSetChanged();
            if (MediaBroadcaster.songs.size() > 0) {
                this.coverAdapter.replaceItems(MediaBroadcaster.songs);
            }
            if (this.coverAdapter.getCount() > Preferences.getCurrentIndex(context)) {
                this.coverPager.setCurrentItem(Preferences.getCurrentIndex(context));
            }
        }
    }

    /**
     * Same two paths as addSongToQueue but without a duplicate check, so songs already queued are
     * appended again. An empty list on an empty queue sets index 0, and updateMiniPlayer then
     * hides the panel because the queue still has no entry 0.
     */
    public void addSongsToQueue(List<TrackItem> songs) {
        if (MediaBroadcaster.songs.size() == 0) {
            MediaBroadcaster.songs.addAll(songs);
            this.songListAdapter.notifyDataSetChanged();
            Preferences.setCurrentIndex(context, 0);
            if (MediaBroadcaster.songs.size() > 0) {
                this.coverAdapter.replaceItems(MediaBroadcaster.songs);
            }
            if (this.coverAdapter.getCount() > Preferences.getCurrentIndex(context)) {
                this.coverPager.setCurrentItem(Preferences.getCurrentIndex(context));
            }
            updateMiniPlayer();
            scheduleUiUpdate();
        } else {
            MediaBroadcaster.songs.addAll(songs);
            this.songListAdapter.notifyDataSetChanged();
            if (MediaBroadcaster.songs.size() > 0) {
                this.coverAdapter.replaceItems(MediaBroadcaster.songs);
            }
            if (this.coverAdapter.getCount() > Preferences.getCurrentIndex(context)) {
                this.coverPager.setCurrentItem(Preferences.getCurrentIndex(context));
            }
        }
    }

    /**
     * The dialog is created in bindViews, so these two methods must only be called after it.
     */
    public void showAddToPlaylist(TrackItem song) {
        addToPlaylistDialog.setSong(song);
        addToPlaylistDialog.show();
    }

    public void showAddAllToPlaylist(List<TrackItem> songs) {
        addToPlaylistDialog.setSongs(songs);
        addToPlaylistDialog.show();
    }

    /**
     * The ad view is optional: a layout without it simply shows no banner.
     */
    private void loadBannerAd() {
        if (adsView != null) {
            adsView.setVisibility(View.VISIBLE);
            adsView.loadAd(m.a_2.HEIGHT_100, getString(R.string.facebook_banner_id));
        }
    }

    /**
     * Looks up views with findViewById, so a layout with these ids must be set before the call; it
     * also creates the cover adapter, queue adapter and playlist dialog that later methods use.
     */
    protected void bindViews() {
        adsView = (FbAdsView) findViewById(R.id.myFbAdsview);
        loadBannerAd();
        favouriteButton = (ImageButton) findViewById(R.id.myImageViewFavourite);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the current index points into the queue; get() throws otherwise. The
                // favourite flag is what the heart icon shows.
                TrackItem checkSong = MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context));
                PlaylistDatabase playlistDb = PlaylistDatabase.getInstance(context);
                TrackItem dbSong = playlistDb.findSong(checkSong.getPath());
                if (dbSong != null) {
                    // The toggled flag is applied first and then either saved or turned into a
                    // removal; the stored record decides the new state, not the queue copy.
                    dbSong.setFavourite(!dbSong.isFavourite());
                    if (dbSong.isFavourite()) {
                        playlistDb.saveSong(dbSong);
                    } else {
                        // Unmarking keeps the record, flag cleared, while a playlist holds it or it
                        // has a non-zero order. It is removed only when neither holds.
                        int playlistCount = songHelper.getPlaylistCount(dbSong.getTimestamp());
                        if (playlistCount == 0 && dbSong.getOrder() == 0) {
                            playlistDb.removeSong(dbSong.getPath());
                        } else {
                            dbSong.setFavourite(false);
                            playlistDb.saveSong(dbSong);
                        }
                    }
                    // The queue copy mirrors the stored flag so updateNowPlayingInfo, which reads
                    // the queue copy last, shows the same heart.
                    MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).setFavourite(dbSong.isFavourite());
                } else {
                    // A song with no record gets one created, already flagged favourite.
                    checkSong.setFavourite(true);
                    playlistDb.saveSong(checkSong);
                    MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).setFavourite(checkSong.isFavourite());
                }
                // Filling the heart reschedules favouriteTask 2 s later; clearing it cancels that
                // task so no count is sent for a song unmarked within the delay.
                if (MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).isFavourite()) {
                    favouriteButton.setImageResource(R.drawable.ic_heart_white);
                    favouriteButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    favouriteHandler.removeCallbacks(favouriteTask);
                    favouriteHandler.postDelayed(favouriteTask, 2000);
                } else {
                    favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
                    favouriteHandler.removeCallbacks(favouriteTask);
                    favouriteButton.clearColorFilter();
                }
                // Subclass hook runs after both the database and the icon are updated.
                onFavouriteChanged();
            }
        });
        songTitleView = (TextView) findViewById(R.id.myTextViewSongTile);
        songDescView = (TextView) findViewById(R.id.myTextViewSongDes);
        songTitleView.setSelected(true);
        moreButton = (ImageButton) findViewById(R.id.myImageButtonMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailActionPopup(v);
            }
        });
        // Applied below to the four skip buttons and to the filled heart whenever a song is a
        // favourite.
        tintColor = 0xfffdfdfd;
        footerView = findViewById(R.id.myViewFooter);
        progressBar = (ProgressBar) findViewById(R.id.myProgressBarLoading);
        progressBar.setVisibility(View.INVISIBLE);
        musicPlayer = (MusicPlayer) findViewById(R.id.myMusicPlayer);
        dragView = (LinearLayout) findViewById(R.id.dragView);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Only the mini player bar starts a drag, so touches elsewhere in the panel reach its own
        // views.
        slidingPanel.setDragView(musicPlayer);
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                // The subclass hook runs before this class changes modes, for every state
                // including dragging.
                PlayerActivity.this.onPanelStateChanged(newState);
                if (newState == PanelState.COLLAPSED) {
                    musicPlayer.setState(MusicPlayer.Mode.MODE_CONTROL);
                    if (songTitleView != null) {
                        songTitleView.setSelected(true);
                    }
                    musicPlayer.setActive(true);
                } else if (newState == PanelState.EXPANDED) {
                    // Expanding re-reads the current song, refreshes the queue list and moves the
                    // cover pager to the current index, since queue changes made while collapsed
                    // may not have reached these views.
                    updateNowPlayingInfo();
                    musicPlayer.setState(MusicPlayer.Mode.MODE_INFOR);
                    songListAdapter.notifyDataSetChanged();
                    if (MediaBroadcaster.songs.size() > 0) {
                        coverAdapter.replaceItems(MediaBroadcaster.songs);
                    }
                    if (coverAdapter.getCount() > Preferences.getCurrentIndex(context)) {
                        coverPager.setCurrentItem(Preferences.getCurrentIndex(context));
                    }
                    if (songTitleView != null) {
                        songTitleView.setSelected(true);
                    }
                    musicPlayer.setActive(false);
                }
                // Every state change closes the queue view and shows the covers again.
                listVisible = false;
                musicPlayer.setNowPlaying(false);
                updateListVisibility();
            }
        });
        // Tapping the dimmed area outside the expanded panel collapses it.
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingPanel.setPanelState(PanelState.COLLAPSED);
            }
        });
        curTimeView = (TextView) findViewById(R.id.myTextViewCurTime);
        maxTimeView = (TextView) findViewById(R.id.myTextViewMaxTime);
        seekBar = (SeekBar) findViewById(R.id.mySeekBar);
        playPauseButton = (PlayPauseView) findViewById(R.id.myTogglePlaying);
        shuffleButton = (ImageButton) findViewById(R.id.myToggleShuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new shuffle state is persisted at once; onClick reads it on the next skip.
                if (Preferences.isShuffle(context)) {
                    Preferences.setShuffle(context, false);
                    shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_grey);
                    ToastHelper.getInstance(context).show(getString(R.string.shuffer_off));
                } else {
                    Preferences.setShuffle(context, true);
                    shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_active);
                    ToastHelper.getInstance(context).show(getString(R.string.shuffer_on));
                }
                RandomHelper.animateView(shuffleButton);
            }
        });
        repeatButton = (RepeatButton) findViewById(R.id.myRepeatButton);
        repeatButton.setOnRepeatButtonClickListener(new ProgressListener() {
            @Override
            public void onProgress(int mode) {
                // Whatever mode RepeatButton reports is stored; 0, 1 and 2 each get a toast and
                // any other value is saved silently.
                Preferences.setRepeatMode(context, mode);
                switch (mode) {
                    case 0:
                        ToastHelper.getInstance(context).show(getString(R.string.repeat_off));
                        break;
                    case 1:
                        ToastHelper.getInstance(context).show(getString(R.string.repeat_all));
                        break;
                    case 2:
                        ToastHelper.getInstance(context).show(getString(R.string.repeat_one));
                        break;
                }
                RandomHelper.animateView(repeatButton);
            }
        });
        // Buttons start from the saved preferences so the panel matches the service after a
        // restart.
        if (Preferences.isShuffle(this)) {
            shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_active);
        } else {
            shuffleButton.setBackgroundResource(R.drawable.ic_shuffle_grey);
        }
        repeatButton.setMode(Preferences.getRepeatMode(this));
        // MediaBroadcaster.trackDuration serves as the seek bar maximum and playbackPosition as
        // its position, both in milliseconds. They are applied only while playing with a known
        // non-zero length.
        if (Preferences.isPlaying(this) && MediaBroadcaster.trackDuration > 0) {
            seekBar.setProgress(MediaBroadcaster.playbackPosition);
            seekBar.setMax(MediaBroadcaster.trackDuration);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a seek; setProgress calls from updatePlayerUi also reach
                // this callback, and without the check each redraw would seek the player to where
                // it already is.
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own state decides the action. When no service runs, it is started
                // with NEW set to true instead of being sent a play broadcast nobody would
                // receive.
                if (!playPauseButton.isPlaying()) {
                    playPauseButton.play();
                    boolean isServiceRunning = RandomHelper.isServiceRunning(context, MediaPlayService.class.getName());
                    if (!isServiceRunning) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("NEW", true);
                        serviceIntent.putExtras(extras);
                        startService(serviceIntent);
                    } else {
                        MediaBroadcaster.broadcastPlayState(context, playPauseButton.isPlaying());
                    }
                } else {
                    MediaBroadcaster.broadcastPause(context);
                    playPauseButton.pause();
                }
                // Both branches queue a delayed list refresh so the views catch up after the
                // service reacts.
                scheduleUiUpdate();
            }
        });
        // Starts the icon in the saved play state without sending any command.
        if (Preferences.isPlaying(this)) {
            playPauseButton.play();
        } else {
            playPauseButton.pause();
        }
        prevButton = (ImageButton) findViewById(R.id.myImageButtonPrev);
        // Both skip pairs share the activity's onClick, which tells them apart by view id.
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.myImageButtonNext);
        nextButton.setOnClickListener(this);
        prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        prevSmallButton = (ImageButton) findViewById(R.id.myImageButtonPrevSmall);
        prevSmallButton.setOnClickListener(this);
        nextSmallButton = (ImageButton) findViewById(R.id.myImageButtonNextSmall);
        nextSmallButton.setOnClickListener(this);
        prevSmallButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        nextSmallButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        coverPager = (JazzyViewPager) findViewById(R.id.mySubViewPage);
        coverPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
        coverPager.setOffscreenPageLimit(0);
        // The adapter starts with an empty list of its own; refreshSongList or the panel expanding
        // fills it.
        coverAdapter = new CoverFlowAdapter(new ArrayList<TrackItem>());
        coverPager.setAdapter(coverAdapter);
        coverPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // setCurrentItem from refreshSongList also fires this callback; the comparison
                // ignores that case, so only real swipes store a new index and schedule
                // pageChangeTask.
                if (position != Preferences.getCurrentIndex(context)) {
                    Preferences.setCurrentIndex(context, position);
                    pageChangeHandler.removeCallbacks(pageChangeTask);
                    pageChangeHandler.postDelayed(pageChangeTask, 500);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        bindPlayerListeners();
        addToPlaylistDialog = new AddToPlaylistDialog(context, this);
        // This adapter shares the live MediaBroadcaster.songs list, so notifyDataSetChanged is
        // enough to show queue edits; picking a row schedules playback and closes the queue view.
        songListAdapter = new SongListAdapter(this, MediaBroadcaster.songs, SongListAdapter.TYPE_QUEUE, new IndexListener() {
            @Override
            public void onSelected(int index) {
                scheduleRefresh();
                listVisible = false;
                musicPlayer.setNowPlaying(false);
                updateListVisibility();
            }
        });
        // Needs songListAdapter, which is built on the line before.
        initRecyclerView();
    }

    /**
     * Wires the mini player: play toggles start or command the service, a panel tap toggles
     * between collapsed and expanded, the queue toggle flips the list, and close collapses.
     */
    private void bindPlayerListeners() {
        musicPlayer.setPlayListener(new BooleanListener() {
            @Override
            public void onToggled(boolean state) {
                // Starting playback needs the service; when it is not running it is launched with
                // NEW set to true, and only a running service is sent the play state. Pausing is
                // always a broadcast.
                if (state) {
                    boolean isServiceRunning = RandomHelper.isServiceRunning(context, MediaPlayService.class.getName());
                    if (!isServiceRunning) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("NEW", true);
                        serviceIntent.putExtras(extras);
                        startService(serviceIntent);
                    } else {
                        MediaBroadcaster.broadcastPlayState(context, state);
                    }
                } else {
                    MediaBroadcaster.broadcastPlayState(context, state);
                }
                scheduleUiUpdate();
            }
        });
        musicPlayer.setPanelOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingPanel.getPanelState() == PanelState.COLLAPSED) {
                    slidingPanel.setPanelState(PanelState.EXPANDED);
                } else {
                    slidingPanel.setPanelState(PanelState.COLLAPSED);
                }
            }
        });
        musicPlayer.setQueueListener(new BooleanListener() {
            @Override
            public void onToggled(boolean b) {
                // Stores the requested visibility and applies it immediately.
                listVisible = b;
                updateListVisibility();
            }
        });
        musicPlayer.setOnClickListenerClose(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(PanelState.COLLAPSED);
            }
        });
    }

    /**
     * Shows the title, artist and heart for the current queue entry. The database flag sets the
     * heart first, then the queue copy's flag overrides it, so the queue copy decides the final
     * icon. An invalid index leaves the heart outlined but visible and keeps the old texts.
     */
    private void updateNowPlayingInfo() {
        if (MediaBroadcaster.songs != null && Preferences.getCurrentIndex(context) >= 0 && MediaBroadcaster.songs.size() > Preferences.getCurrentIndex(context)) {
            TrackItem nowSong = MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context));
            favouriteButton.setVisibility(View.VISIBLE);
            final PlaylistDatabase playlistDb = PlaylistDatabase.getInstance(context);
            String nowId = MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).getPath();
            TrackItem dbSong = playlistDb.findSong(nowId);
            if (dbSong != null) {
                if (dbSong.isFavourite()) {
                    this.favouriteButton.setImageResource(R.drawable.ic_heart_white);
                    this.favouriteButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                } else {
                    this.favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
                    this.favouriteButton.clearColorFilter();
                }
            } else {
                this.favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
                this.favouriteButton.clearColorFilter();
            }
            if (MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).isFavourite()) {
                favouriteButton.setImageResource(R.drawable.ic_heart_white);
                favouriteButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            } else {
                favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
                favouriteButton.clearColorFilter();
            }
            songTitleView.setText(nowSong.getTitle());
            songDescView.setText(nowSong.getArtist());
        } else {
            favouriteButton.clearColorFilter();
            favouriteButton.setImageResource(R.drawable.ic_heart_outline_white);
            favouriteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A paused player first goes through updateMiniPlayer, which zeroes the shared position and
     * restarts the current song, before the seek broadcast is sent.
     */
    private void seekTo(int seekPos) {
        if (!playPauseButton.isPlaying()) {
            updateMiniPlayer();
        }
        MediaBroadcaster.broadcastSeek(this, seekPos);
    }

    /**
     * Shows the spinner at once for a remote song and starts the track 200 ms later; each call
     * cancels the previous post, so only the last of several fast calls runs. A bad index throws
     * inside the try and just skips the spinner.
     */
    public void scheduleRefresh() {
        try {
            if (!MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).isLocal()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        miniPlayerHandler.removeCallbacks(miniPlayerTask);
        miniPlayerHandler.postDelayed(miniPlayerTask, 200);
    }

    /**
     * Starts whatever the current index points to: the shared position, duration and buffer are
     * reset to 0 so the seek bar reads 0:00 until the service reports. A valid index shows the
     * panel collapsed, launches the service with NEW true or broadcasts play, and redraws; an
     * invalid index hides the panel.
     */
    public void updateMiniPlayer() {
        int nowIndex = Preferences.getCurrentIndex(this);
        MediaBroadcaster.playbackPosition = 0;
        MediaBroadcaster.trackDuration = 0;
        MediaBroadcaster.bufferedPercent = 0;
        if (MediaBroadcaster.songs != null && nowIndex >= 0 && MediaBroadcaster.songs.size() > nowIndex) {
            musicPlayer.setSong(MediaBroadcaster.songs.get(nowIndex));
            if (dragView.getVisibility() != View.VISIBLE) {
                dragView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                slidingPanel.setPanelState(PanelState.COLLAPSED);
            }
            boolean isServiceRunning = RandomHelper.isServiceRunning(this, MediaPlayService.class.getName());
            if (!isServiceRunning) {
                Bundle extras = new Bundle();
                extras.putBoolean("NEW", true);
                serviceIntent.putExtras(extras);
                startService(serviceIntent);
            } else {
                MediaBroadcaster.broadcastPlay(this);
            }
            updatePlayerUi();
        } else {
            if (dragView.getVisibility() != View.GONE) {
                dragView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                slidingPanel.setPanelState(PanelState.HIDDEN);
            }
        }
    }

    /**
     * The intent is built once and reused; each start replaces its extras with a fresh "NEW" flag.
     */
    private void createServiceIntent() {
        try {
            serviceIntent = new Intent(this, MediaPlayService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like updateMiniPlayer but without resetting counters or sending any command: it only shows
     * or hides the panel, so a service broadcast cannot restart playback.
     */
    private void updatePanelVisibility() {
        int nowIndex = Preferences.getCurrentIndex(this);
        if (nowIndex >= 0 && MediaBroadcaster.songs != null && MediaBroadcaster.songs.size() > nowIndex) {
            if (dragView.getVisibility() != View.VISIBLE) {
                dragView.setVisibility(View.VISIBLE);
                slidingPanel.setPanelState(PanelState.COLLAPSED);
            }
            if (footerView.getVisibility() != View.VISIBLE) {
                footerView.setVisibility(View.VISIBLE);
            }
            updatePlayerUi();
        } else {
            if (dragView.getVisibility() != View.GONE) {
                dragView.setVisibility(View.GONE);
                slidingPanel.setPanelState(PanelState.HIDDEN);
            }
            if (footerView.getVisibility() != View.GONE) {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws from the shared counters, which are in milliseconds. The secondary progress converts
     * percent to milliseconds: 40 percent of 200000 gives 80000. Times are shown in seconds, so a
     * position of 125000 is passed to formatTime as 125.
     */
    private void updatePlayerUi() {
        if (Preferences.getCurrentIndex(this) >= 0 && MediaBroadcaster.songs != null && MediaBroadcaster.songs.size() > Preferences.getCurrentIndex(this)) {
            musicPlayer.refresh();
            musicPlayer.setPlay(Preferences.isPlaying(this));
            seekBar.setProgress(MediaBroadcaster.playbackPosition);
            seekBar.setMax(MediaBroadcaster.trackDuration);
            seekBar.setSecondaryProgress(MediaBroadcaster.bufferedPercent * MediaBroadcaster.trackDuration / 100);
            int elapseSecond = MediaBroadcaster.playbackPosition / 1000;
            curTimeView.setText(RandomHelper.formatTime(elapseSecond) + "");
            maxTimeView.setText(RandomHelper.formatTime(MediaBroadcaster.trackDuration / 1000) + "");
            if (Preferences.isPlaying(this)) {
                // Calls play or pause only on a mismatch, so the icon is not animated again on
                // every update.
                if (!playPauseButton.isPlaying())
                    playPauseButton.play();
            } else if (playPauseButton.isPlaying()) {
                playPauseButton.pause();
            }
            if (dragView.getVisibility() != View.VISIBLE) {
                dragView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                slidingPanel.setPanelState(PanelState.COLLAPSED);
            }
        } else {
            if (dragView.getVisibility() != View.GONE) {
                dragView.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                slidingPanel.setPanelState(PanelState.HIDDEN);
            }
        }
        // Runs on both branches so the heart and texts always follow the current index.
        updateNowPlayingInfo();
    }

    /**
     * Called from onResume. With no running service, one is started with NEW false and the panel
     * stays hidden until the service broadcasts. With a running service and a valid index, the
     * panel is shown collapsed with the current song; otherwise it is hidden.
     */
    private void restorePlayback() {
        boolean isServiceRunning = RandomHelper.isServiceRunning(this, MediaPlayService.class.getName());
        if (!isServiceRunning) {
            Bundle extras = new Bundle();
            extras.putBoolean("NEW", false);
            serviceIntent.putExtras(extras);
            startService(serviceIntent);
            dragView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            slidingPanel.setPanelState(PanelState.HIDDEN);
            musicPlayer.setPlay(false);
        } else if (Preferences.getCurrentIndex(context) >= 0 && MediaBroadcaster.songs != null && MediaBroadcaster.songs.size() > Preferences.getCurrentIndex(context)) {
            dragView.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            musicPlayer.setSong(MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)));
            slidingPanel.setPanelState(PanelState.COLLAPSED);
            updatePlayerUi();
        } else {
            dragView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            slidingPanel.setPanelState(PanelState.HIDDEN);
        }
    }

    /**
     * Only download status 1 is enqueued; any other status just shows a toast. getPath() is the
     * source URL, and the saved file name is the song title plus ".mp3".
     */
    public void downloadSong(final TrackItem song) throws Exception {
        if (song.getDownloadStatus() == 1) {
            File checkFile = new File(Environment.DIRECTORY_MUSIC + AppConfig.MUSIC_FOLDER);
            if (!checkFile.exists()) {
                checkFile.mkdir();
            }
            // The request downloads from the song's path into the public Music folder under
            // AppConfig.MUSIC_FOLDER, and media scanning is allowed so the saved file can appear
            // in media queries.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(song.getPath()));
            req.setDescription(song.getArtist());
            req.setTitle(getString(R.string.app_name));
            req.allowScanningByMediaScanner();
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, AppConfig.MUSIC_FOLDER + "/" + song.getTitle() + ".mp3");
            // The system service is fetched once and kept in the field.
            if (downloadManager == null) {
                downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            }
            downloadManager.enqueue(req);
        } else {
            ToastHelper.getInstance(context).show(getString(R.string.file_download_is_not_available));
        }
    }

    /**
     * Sends play, queues a refresh and sets the icon to playing without checking that the service
     * is running.
     */
    public void resumePlayback() {
        MediaBroadcaster.broadcastPlayState(context, true);
        scheduleUiUpdate();
        playPauseButton.play();
    }

    /**
     * Next and prev wrap around. With 5 songs, next from 4 gives 0 and prev from 0 gives 4.
     * Shuffle takes both from nextPosition. With an empty queue, prev gives -1 and next gives 0;
     * updateMiniPlayer then hides the panel.
     */
    @Override
    public void onClick(View v) {
        int nowIndex = Preferences.getCurrentIndex(context);
        int nextIndex;
        // songsSize is read once, before the branch, and passed to nextPosition for shuffle.
        int songsSize = MediaBroadcaster.songs.size();
        switch (v.getId()) {
            case R.id.myImageButtonNext:
            case R.id.myImageButtonNextSmall:
                if (Preferences.isShuffle(context)) {
                    nextIndex = RandomHelper.nextPosition(nowIndex, songsSize);
                } else if (nowIndex < MediaBroadcaster.songs.size() - 1) {
                    nextIndex = nowIndex + 1;
                } else {
                    nextIndex = 0;
                }
                // The new index is saved before the broadcast and refresh so that both, and the
                // updateMiniPlayer that scheduleRefresh posts 200 ms later, already see the new
                // track.
                Preferences.setCurrentIndex(context, nextIndex);
                MediaBroadcaster.broadcastPlayState(context, false);
                refreshSongList();
                scheduleRefresh();
                break;
            case R.id.myImageButtonPrev:
            case R.id.myImageButtonPrevSmall:
                if (Preferences.isShuffle(context)) {
                    nextIndex = RandomHelper.nextPosition(nowIndex, songsSize);
                } else if (nowIndex > 0) {
                    nextIndex = nowIndex - 1;
                } else {
                    nextIndex = MediaBroadcaster.songs.size() - 1;
                }
                Preferences.setCurrentIndex(context, nextIndex);
                MediaBroadcaster.broadcastPlayState(context, false);
                refreshSongList();
                scheduleRefresh();
                break;
        }
    }

    /**
     * Debounce of 500 ms: three buffer broadcasts arriving 100 ms apart yield one refreshSongList,
     * 500 ms after the last.
     */
    public void scheduleUiUpdate() {
        uiHandler.removeCallbacks(refreshUiTask);
        uiHandler.postDelayed(refreshUiTask, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the three registrations in onCreate, so no receiver outlives the activity.
        unregisterReceiver(this.actionReceiver);
        unregisterReceiver(this.uiUpdateReceiver);
        unregisterReceiver(this.bufferReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with setActive(true) in onResume; the mini player is active only while the
        // activity is in front.
        musicPlayer.setActive(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        musicPlayer.setActive(true);
        // Re-syncs with the service each time the activity returns, since broadcasts sent while it
        // was paused may have changed the queue or state.
        restorePlayback();
        scheduleUiUpdate();
    }


    protected void refreshSongList() {
        // Does nothing before bindViews has created the adapters. Failures while refilling the
        // pager are swallowed so a refresh never crashes the activity.
        if (songListAdapter != null) {
            songListAdapter.notifyDataSetChanged();
            try {
                if (MediaBroadcaster.songs.size() > 0) {
                    coverAdapter.replaceItems(MediaBroadcaster.songs);
                }
                // Guard so setCurrentItem is only given an index that has a page.
                if (coverAdapter.getCount() > Preferences.getCurrentIndex(context)) {
                    coverPager.setCurrentItem(Preferences.getCurrentIndex(context));
                }
            } catch (Exception e) {
            }
        }
    }

    private void initRecyclerView() {
        songRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Sizing does not depend on the contents, so adapter updates do not force the RecyclerView
        // to re-measure itself.
        songRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        songRecyclerView.setLayoutManager(llm);
        songRecyclerView.setItemAnimator(new DefaultItemAnimator());
        songRecyclerView.setAdapter(songListAdapter);
        // Applies the initial hidden state, since listVisible starts false.
        updateListVisibility();
    }

    /**
     * Empty hook, called for every panel state change before this class reacts.
     */
    protected void onPanelStateChanged(PanelState newState) {

    }

    /**
     * Empty hook, called after favourite or history changes.
     */
    protected void onFavouriteChanged() {

    }

    /**
     * Hook for subclasses, called after removeFromPlaylist; empty here.
     */
    protected void onPlaylistChanged() {

    }

    /**
     * Local songs get menu_song_detail and remote songs menu_song_detail_online; with a null queue
     * no menu is inflated and an empty popup is shown.
     */
    public void showDetailActionPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        if (MediaBroadcaster.songs != null) {
            if (MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context)).isLocal()) {
                inflater.inflate(R.menu.menu_song_detail, popup.getMenu());
            } else {
                inflater.inflate(R.menu.menu_song_detail_online, popup.getMenu());
            }
        }
        popup.setOnMenuItemClickListener(new DetailMenuListener());
        popup.show();
    }

    public void openFeedback() {
        Intent resultIntent = new Intent(this, FeedbackActivity.class);
        startActivity(resultIntent);
    }

    public void openSettings() {
        Intent resultIntent = new Intent(this, SettingActivity.class);
        startActivity(resultIntent);
    }

    /**
     * Handles the detail popup. The current song is read before the switch, so every item, even
     * settings or feedback, needs a valid current index; unknown ids return false so the click is
     * not consumed.
     */
    class DetailMenuListener implements PopupMenu.OnMenuItemClickListener {
        public DetailMenuListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final TrackItem song = MediaBroadcaster.songs.get(Preferences.getCurrentIndex(context));
            switch (item.getItemId()) {
                case R.id.action_sleep_time:
                    // reset runs before show so the dialog opens from its initial state each time.
                    sleepTimerDialog.reset();
                    sleepTimerDialog.show();
                    return true;
                case R.id.action_setting:
                    openSettings();
                    return true;
                case R.id.action_feedback:
                    openFeedback();
                    return true;
                case R.id.action_song_add_to_playlist:
                    if (song != null) {
                        showAddToPlaylist(song);
                    }
                    return true;
                case R.id.action_song_ringtone_maker:
                    if (song != null) {
                        MediaBroadcaster.openEditSound(context, playbackStarted, song);
                    }
                    return true;
                case R.id.action_song_set_ringtone:
                    if (song != null) {
                        setAsRingtone(song);
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Builds one page per queued song showing its cover and an "n/total" label.
     */
    public class CoverFlowAdapter extends PagerAdapter {
        private LayoutInflater inflater = null;
        private List<TrackItem> items;
        /**
         * Overwritten by each instantiateItem, so these only ever point at the most recently built
         * page.
         */
        private ImageView coverView;
        private TextView titleView;

        public CoverFlowAdapter(List<TrackItem> items) {
            this.items = items;
        }

        /**
         * Clears then refills from the argument, so it must never be passed its own list, which
         * would leave it empty.
         */
        public void replaceItems(List<TrackItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells ViewPager that no page is reusable, so each notifyDataSetChanged
            // destroys and rebuilds every page and the "n/total" labels stay correct after the
            // queue changes.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            this.inflater = (LayoutInflater) PlayerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View pageView = this.inflater.inflate(R.layout.viewpage_cover_flow, container, false);
            this.coverView = (ImageView) pageView.findViewById(R.id.myImageViewCover);
            this.titleView = (TextView) pageView.findViewById(R.id.myTextViewPage);
            this.titleView.setText((position + 1) + "/" + items.size());
            if (this.items.get(position).isLocal()) {
                String cover = this.items.get(position).getCover();
                if (cover != null && !cover.equals("")) {
                    Picasso.with(context).load(Uri.parse("file://" + this.items.get(position).getCover())).error(R.drawable.ic_default_song).placeholder(R.drawable.ic_default_song).into(this.coverView);
                } else {
                    Picasso.with(context).load(R.drawable.ic_default_albulm).error(R.drawable.ic_default_song).placeholder(R.drawable.ic_default_song).into(this.coverView);
                }
            } else if (this.items.get(position).getCover() != null && !this.items.get(position).getCover().equals("")) {
                Picasso.with(context).load(this.items.get(position).getCover()).error(R.drawable.ic_default_song).placeholder(R.drawable.ic_default_song).into(this.coverView);
            } else {
                Picasso.with(context).load(R.drawable.ic_default_albulm).error(R.drawable.ic_default_song).placeholder(R.drawable.ic_default_song).into(this.coverView);
            }
            container.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Registers the page with JazzyViewPager by position so transitions can find it and
            // destroyItem can look it up later.
            coverPager.setObjectForPosition(pageView, position);
            return pageView;
        }

        @Override
        public int getCount() {
            // A null list counts as no pages.
            return (this.items != null ? this.items.size() : 0);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page is found by position through JazzyViewPager's mapping rather than through
            // the object argument.
            container.removeView(coverPager.findViewFromObject(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // JazzyViewPager may wrap a page in an OutlineContainer; the page then sits at child 0
            // and is compared there, otherwise the view itself is compared.
            if (view instanceof OutlineContainer) {
                OutlineContainer wrapper = (OutlineContainer) view;
                if (wrapper.getChildAt(0) != object) {
                    return false;
                }
                return true;
            }
            if (view != object) {
                return false;
            }
            return true;
        }
    }

    /**
     * Sets the song at songUrl as ringtone off the main thread, with the loading dialog shown from
     * start to finish.
     */
    class RingtoneTask extends AsyncTask<Void, Void, Boolean> {
        String songUrl;

        public RingtoneTask(String songUrl) {
            this.songUrl = songUrl;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadRingtone(params);
        }

        /**
         * Runs on the AsyncTask worker thread, so RandomHelper.setRingtone may do slow work
         * without blocking the UI.
         */
        protected Boolean loadRingtone(Void... params) {
            return RandomHelper.setRingtone(context, songUrl);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showRingtoneResult(result);
        }

        /**
         * Runs on the main thread: dismisses the dialog shown in onPreExecute, then reports
         * success or failure.
         */
        protected void showRingtoneResult(Boolean ok) {

            loadingDialog.dismiss();
            if (ok) {
                ToastHelper.getInstance(context).show(getString(R.string.success_set_ringtone));
            } else {
                ToastHelper.getInstance(context).show(getString(R.string.fail_set_ringtone));
            }
        }
    }

}
