/*
 * Hosts the app's main screen, where a ResideMenu side menu picks one of eight top-level screens
 * (positions 0 to 7). Each top-level screen replaces the contents of content_frame after the list
 * screens this activity pushed are popped. List screens opened from a top-level screen are added
 * on top and counted in backStackCount. onCreate seeds default preferences, builds the side menu
 * through bindViews, shows screen 0, recreates the activity on theme broadcasts, and starts ads
 * one second later. currentMenuItem records the live top-level screen, and refreshLists, the
 * playback callbacks and popListScreen use it to choose which fragment to reload.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.special.ResideMenu.ResideMenu;
import com.drarilin.pianofnafherato.xabimra.callback.CountListener;
import com.drarilin.pianofnafherato.xabimra.callback.TextListener;
import com.drarilin.pianofnafherato.xabimra.callback.VoidAction;
import com.drarilin.pianofnafherato.xabimra.database.NotificationUpdater;
import com.drarilin.pianofnafherato.xabimra.dialog.DialogHelper;
import com.drarilin.pianofnafherato.xabimra.dialog.EditPlaylistDialog;
import com.drarilin.pianofnafherato.xabimra.fragment.LibraryFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.PlaylistsFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.SongsFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.category.CategoryFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.list.OfflineListFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.list.SongListFragment;
import com.drarilin.pianofnafherato.xabimra.model.PlaylistInfo;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;

import java.util.ArrayList;

import smartapps.ads.ad.InterstitialAd;
import smartapps.ads.network.AdListener;
import smartapps.ads.network.AdsInitListener;
import smartapps.ads.network.AdsInitializer;
import smartapps.ads.util.AdsHelper;

public class MainActivity extends PlayerActivity {

    private MainActivity mainActivity;

    /**
     * These fields hold the latest instance of each screen type so that refresh and reload calls
     * can reach it. Nothing here sets them back to null, so each null check only covers the time
     * before the first screen of that kind is built.
     */
    private CategoryFragment categoryFragment;
    private SongsFragment songsFragment;
    private LibraryFragment libraryFragment;
    private OfflineListFragment offlineListFragment;
    /**
     * Package-private because the dialog title listener and the popup menu handler read it, and
     * openPlaylist and openOnlinePlaylist replace it each time.
     */
    SongListFragment songListFragment;
    private PlaylistsFragment playlistsFragment;

    public ResideMenu resideMenu;
    /**
     * Created once in onCreate, and its text result is sent to the open song list's title.
     */
    EditPlaylistDialog editPlaylistDialog;

    /**
     * currentMenuItem starts at -1 so the first showMenuScreen(0) never matches and always builds
     * a screen. backStackCount must equal the number of entries this activity pushed with
     * addToBackStack; every push increments it and every pop decrements it.
     */
    public int currentMenuItem = -1, backStackCount = 0;

    /**
     * Set only by openPlaylist. openOnlinePlaylist leaves it alone, so the edit and delete menu
     * actions act on the last offline playlist that was opened.
     */
    public long playlistId;


    /**
     * Reassigned for every fragment change and used only inside the method that began it.
     */
    private FragmentTransaction transaction;
    /**
     * Gives playlist lookup and deletion by id to the popup menu and deletePlaylist.
     */
    private NotificationUpdater notificationUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView inflate any views, or the
        // first layout would use the default theme.
        this.initTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mainActivity = this;

        // A stored -1 means the repeat and shuffle modes were never chosen, so each is set to 0. A
        // sleep time of 0 or less, for example -5, becomes 30.
        if (Preferences.getRepeatMode(this) == -1)
            Preferences.setRepeatMode(this, 0);

        if (Preferences.getSleepTime(this) <= 0)
            Preferences.setSleepTime(this, 30);

        if (Preferences.getShuffleMode(this) == -1)
            Preferences.setShuffleMode(context, 0);


        notificationUpdater = NotificationUpdater.getInstance(this);

        // Makes sure the shared song list is non-null from here on, even on a first launch.
        if (MediaBroadcaster.songs == null)
            MediaBroadcaster.songs = new ArrayList<>();

        // bindViews creates resideMenu, which showMenuScreen and dispatchTouchEvent both use, so it
        // has to run before showMenuScreen(0) and before any touch arrives.
        bindViews();

        // Builds the first category screen while the back stack is still empty.
        showMenuScreen(0);

        // Each theme broadcast recreates the activity, so initTheme runs again with the new value.
        // onDestroy unregisters this receiver.
        registerReceiver(themeReceiver, new IntentFilter("com.drarilin.pianofnafherato.UPDATE_THEME"));

        editPlaylistDialog = new EditPlaylistDialog(this);
        editPlaylistDialog.setTextListener(new TextListener() {
            @Override
            public void onResult(String text) {
                if (songListFragment != null)
                    songListFragment.updateTitle(text);
            }
        });

        // Ads start one second after creation. onDestroy removes this callback, so it never fires
        // if the activity dies first.
        startHandler.postDelayed(startAdsRunnable, 1000);


    }

    Handler startHandler = new Handler();
    Runnable startAdsRunnable = new Runnable() {
        @Override
        public void run() {
            initializeAds();
        }
    };

    /**
     * Both the failure and the success callback go on to loadInterstitial, so an interstitial is
     * requested whatever the outcome of initialisation.
     */
    private void initializeAds() {

        AdsInitializer.getInstance(this).initialize(new AdsInitListener() {
            @Override
            public void onInitFailed(String message) {
                loadInterstitial();
            }

            @Override
            public void onInitCompleted() {
                loadInterstitial();
            }
        });
    }

    InterstitialAd interstitialAd;

    /**
     * Each call replaces interstitialAd with a new instance, and onDestroy destroys only that
     * latest instance. All four ad events only refresh the shared ad state.
     */
    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdsHelper.updateAdState(context);
            }

            @Override
            public void onAdFailed() {
                AdsHelper.updateAdState(context);
            }

            @Override
            public void onAdOpened() {
                AdsHelper.updateAdState(context);
            }

            @Override
            public void onAdClosed() {
                AdsHelper.updateAdState(context);
            }
        });
    }

    /**
     * After this override returns, resideMenu exists, which the later code in onCreate and every
     * touch dispatch depend on.
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        setUpSideMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the delayed ad start if the activity is destroyed in its first second.
        startHandler.removeCallbacks(startAdsRunnable);

        if (interstitialAd != null)
            interstitialAd.destroy();

        unregisterReceiver(themeReceiver);
    }

    /**
     * Builds the side menu and sends each item tap either to a top-level screen or to one of the
     * three extra actions.
     */
    private void setUpSideMenu() {

        resideMenu = new ResideMenu(this);

        resideMenu.setBackground(R.drawable.bg_left_menu);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(resideMenuListener);

        // The scale factor applied to the content view while the menu is open.
        resideMenu.setScaleValue(0.8f);

        resideMenu.setDisable(false);

        // count is the position of the tapped item. Positions 0 to 7 become screens through
        // showMenuScreen, which ignores a tap on the item that is already shown.
        resideMenu.setOnMenuItemClick(new CountListener() {
            @Override
            public void onCountChanged(int count) {
                resideMenu.closeMenu();
                // 8 opens the settings, 10 shares the app, 9 shows the privacy policy
                if (count != 8 && count != 10 && count != 9)
                    showMenuScreen(count);
                else {
                    if (count == 8) {
                        // Removing the pending runnable before posting means a second tap within
                        // 200 ms still opens settings only once. The delay lets the menu's close
                        // start first.
                        settingsHandler.removeCallbacks(settingsRunnable);
                        settingsHandler.postDelayed(settingsRunnable, 200);
                    } else if (count == 10) {

                        shareHandler.removeCallbacks(shareRunnable);
                        shareHandler.postDelayed(shareRunnable, 200);
                    } else {
                        Intent intent = new Intent(context, PolicyActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // Marks the first item, to match the showMenuScreen(0) call in onCreate.
        resideMenu.selectItem(0);



    }

    Handler settingsHandler = new Handler();
    Runnable settingsRunnable = new Runnable() {
        @Override
        public void run() {
            openSettings();
        }
    };

    Handler shareHandler = new Handler();
    Runnable shareRunnable = new Runnable() {
        @Override
        public void run() {
            // The shared link is the application URL string with the package name appended.
            RandomHelper.shareText(MainActivity.this, getString(R.string.share), getString(R.string.application_url) + getPackageName());
        }
    };


    /**
     * Always closes the menu, and rebuilds only when position differs from currentMenuItem.
     * Positions 0 to 2 are category screens of that type and 3 is songs. Position 4 is playlists,
     * and 5, 6 and 7 are library screens with TYPE 0, 2 and 1, so position 6 passes TYPE 2.
     * Positions 4 to 7 also try to show an interstitial.
     */
    private void showMenuScreen(int position) {
        resideMenu.closeMenu();
        if (currentMenuItem != position) {

            currentMenuItem = position;

            if (position == 0) {
                showCategory(0);
            } else if (position == 1) {
                showCategory(1);
            } else if (position == 2) {
                showCategory(2);
            } else if (position == 3) {

                // The outer check is needed because a do-while runs its body once even when the
                // count is already 0. The loop pops one entry per pushed list screen and leaves
                // backStackCount at 0, so the replace below acts on the base screen.
                if (backStackCount != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackCount--;
                    } while (backStackCount != 0);

                }

                transaction = fragmentManager.beginTransaction();
                songsFragment = new SongsFragment();
                transaction.replace(R.id.content_frame, songsFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();

            } else if (position == 4) {

                if (backStackCount != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackCount--;
                    } while (backStackCount != 0);

                }

                transaction = fragmentManager.beginTransaction();
                playlistsFragment = new PlaylistsFragment();
                transaction.replace(R.id.content_frame, playlistsFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
                // Shown after commit, so the new screen is already queued when the ad opens.
                AdsHelper.showInterstitial(this, getString(R.string.facebook_interstitial_id));

            } else if (position == 5) {

                if (backStackCount != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackCount--;
                    } while (backStackCount != 0);

                }

                transaction = fragmentManager.beginTransaction();
                libraryFragment = new LibraryFragment();
                Bundle bundle = new Bundle();
                // The library fragment chooses its content from TYPE. For example, position 5
                // passes 0.
                bundle.putInt("TYPE", 0);
                libraryFragment.setArguments(bundle);

                transaction.replace(R.id.content_frame, libraryFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
                AdsHelper.showInterstitial(this, getString(R.string.facebook_interstitial_id));

            } else if (position == 6) {

                if (backStackCount != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackCount--;
                    } while (backStackCount != 0);

                }

                transaction = fragmentManager.beginTransaction();
                libraryFragment = new LibraryFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("TYPE", 2);
                libraryFragment.setArguments(bundle);
                transaction.replace(R.id.content_frame, libraryFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();

                AdsHelper.showInterstitial(this, getString(R.string.facebook_interstitial_id));

            } else if (position == 7) {

                if (backStackCount != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackCount--;
                    } while (backStackCount != 0);

                }

                transaction = fragmentManager.beginTransaction();
                libraryFragment = new LibraryFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("TYPE", 1);
                libraryFragment.setArguments(bundle);
                transaction.replace(R.id.content_frame, libraryFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();

                AdsHelper.showInterstitial(this, getString(R.string.facebook_interstitial_id));

            }

        }
    }

    /**
     * Pops every list screen this activity pushed, then replaces content_frame with a
     * CategoryFragment. type (0, 1 or 2) is passed as its TYPE argument.
     */
    private void showCategory(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", type);

        if (backStackCount != 0) {
            do {
                fragmentManager.popBackStack();
                backStackCount--;
            } while (backStackCount != 0);

        }

        transaction = fragmentManager.beginTransaction();
        categoryFragment = new CategoryFragment();
        categoryFragment.setArguments(bundle);
        transaction.replace(R.id.content_frame, categoryFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();

    }

    /**
     * Hides the keyboard of a search field that may still have focus. It then stores id in
     * playlistId for the edit and delete menu actions and adds an offline song list on top of the
     * current screen.
     */
    public void openPlaylist(int type, String title, long id, String thumb) {
        if (offlineListFragment != null && offlineListFragment.searchInput != null)
            RandomHelper.hideKeyboard(this, offlineListFragment.searchInput);

        playlistId = id;
        Bundle bundle = new Bundle();
        bundle.putBoolean("OFFLINE", true);
        bundle.putInt("TYPE", type);
        bundle.putString("TITLE", title);
        bundle.putLong("ID", id);
        bundle.putString("THUMB", thumb);
        songListFragment = new SongListFragment();
        songListFragment.setArguments(bundle);

        transaction = fragmentManager.beginTransaction();
        // add rather than replace keeps the screen underneath alive, so popping this entry brings
        // it back as it was.
        transaction.add(R.id.content_frame, songListFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.addToBackStack(null);
        transaction.commit();

        // Matches the addToBackStack above, as the backStackCount rule requires.
        backStackCount++;

    }

    /**
     * Opens an online song list. Its id is a string passed only in the arguments, and the stored
     * playlistId is left unchanged.
     */
    public void openOnlinePlaylist(String title, String artist, String playlistId, String thumb) {
        if (offlineListFragment != null && offlineListFragment.searchInput != null)
            RandomHelper.hideKeyboard(this, offlineListFragment.searchInput);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OFFLINE", false);
        bundle.putString("ARTIST", artist);
        bundle.putString("TITLE", title);
        bundle.putString("PLAYLISTID", playlistId);
        bundle.putString("THUMB", thumb);
        songListFragment = new SongListFragment();
        songListFragment.setArguments(bundle);

        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content_frame, songListFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.addToBackStack(null);
        transaction.commit();

        backStackCount++;

    }

    /**
     * Adds an offline or online list screen on top, counts it in backStackCount, and tries to show
     * an interstitial.
     */
    public void openOfflineList(boolean isOffline) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("OFFLINE", isOffline);
        offlineListFragment = new OfflineListFragment();
        offlineListFragment.setArguments(bundle);

        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content_frame, offlineListFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.addToBackStack(null);
        transaction.commit();

        backStackCount++;
        AdsHelper.showInterstitial(this, getString(R.string.facebook_interstitial_id));
    }

    @Override
    public void refreshSongList() {
        super.refreshSongList();
        // The superclass refresh runs first, then the visible lists are updated.
        refreshLists();
    }

    /**
     * Library screens (5, 6, 7) or the songs screen (3) are refreshed according to
     * currentMenuItem. The open song list is refreshed whichever top-level screen is active.
     */
    public void refreshLists() {

        if (currentMenuItem == 5 || currentMenuItem == 7 || currentMenuItem == 6) {
            if (libraryFragment != null)
                libraryFragment.refreshSongs();
        } else if (currentMenuItem == 3 && songsFragment != null)
            songsFragment.refreshSongs();

        if (songListFragment != null)
            songListFragment.refreshSongs();

    }

    /**
     * Handles every popup menu built by showPopupMenu. It returns true for each known item id and
     * false otherwise, so unknown items fall through to other handlers.
     */
    class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
        public MenuClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            boolean result;

            switch (item.getItemId()) {
                case R.id.action_sleep_time:

                    // reset runs before show so the dialog opens in its starting state.
                    sleepTimerDialog.reset();
                    sleepTimerDialog.show();

                    result = true;

                    break;
                case R.id.action_setting:
                    openSettings();

                    result = true;
                    break;
                case R.id.action_feedback:

                    openFeedback();

                    result = true;
                    break;

                case R.id.action_add_all_to_queue: {
                    // Acts only on a non-empty song list. With 1 song the toast reads "1 song has
                    // added to queue", and with 3 songs it reads "3 songs have added to queue".
                    if (songListFragment != null && songListFragment.songs != null && songListFragment.songs.size() > 0) {
                        addSongsToQueue(songListFragment.songs);

                        if (songListFragment.songs.size() == 1)
                            ToastHelper.getInstance(context).show(songListFragment.songs.size() + (" song has added to queue"));
                        else
                            ToastHelper.getInstance(context).show(songListFragment.songs.size() + (" songs have added to queue"));


                    } else {
                        ToastHelper.getInstance(context).show("No song to add");

                    }
                }

                result = true;
                break;
                case R.id.action_add_all_to_playlist: {
                    if (songListFragment != null && songListFragment.songs != null && songListFragment.songs.size() > 0) {
                        showAddAllToPlaylist(songListFragment.songs);
                    } else {
                        ToastHelper.getInstance(context).show("No song to add");
                    }
                }

                result = true;
                break;
                case R.id.action_add_songs: {
                    if (songListFragment != null)
                        songListFragment.addSongs();
                }
                result = true;
                break;
                case R.id.action_edit_playlist: {
                    // A null result, for an id with no stored playlist, means no dialog is shown.
                    PlaylistInfo playlist = notificationUpdater.getPlaylist(playlistId);

                    if (playlist != null) {
                        editPlaylistDialog.setPlaylist(playlist);
                        editPlaylistDialog.show();
                    }
                }
                result = true;
                break;
                case R.id.action_add_delete_playlist:

                    confirmDeletePlaylist(playlistId);

                    result = true;
                    break;

                default:
                    result = false;
                    break;
            }

            return result;

        }
    }

    /**
     * type 0 inflates the main menu, 1 the detail menu and 2 the playlist detail menu. Any other
     * value inflates nothing before the popup is shown.
     */
    public void showPopupMenu(View v, int type) {

        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater inflater = popup.getMenuInflater();

        if (type == 1)
            inflater.inflate(R.menu.menu_action_main_detail, popup.getMenu());
        else if (type == 0)
            inflater.inflate(R.menu.menu_action_main, popup.getMenu());
        else if (type == 2)
            inflater.inflate(R.menu.menu_action_playlist_detail, popup.getMenu());

        popup.setOnMenuItemClickListener(new MenuClickListener());

        popup.show();
    }

    /**
     * Deletion runs only from the agree action. The cancel action does nothing.
     */
    public void confirmDeletePlaylist(final long playlistId) {
        DialogHelper.showConfirmDialog(this, "Are you sure want to delete playlist?", "Delete playlist", "Agree", "Cancel", new VoidAction() {
            @Override
            public void run() {

                deletePlaylist(playlistId);

            }
        }, new VoidAction() {
            @Override
            public void run() {

            }
        }, true);
    }

    /**
     * Expects the deleted playlist's list screen to be on top, because popListScreen removes
     * exactly one back-stack entry. The playlists screen is then reloaded so the removed entry
     * disappears.
     */
    public void deletePlaylist(long id) {

        notificationUpdater.deletePlaylist(id);

        popListScreen();

        if (playlistsFragment != null)
            playlistsFragment.reloadData();

    }



    /**
     * Steps are checked in this order: close the open menu, collapse an expanded or anchored
     * player panel, pop a list screen, then ask for a second press. For example, with the panel
     * expanded and one list open, the first press collapses the panel and the second pops the
     * list. The third shows the toast, and a fourth within two seconds leaves through the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {

        if (resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            if (backPressedOnce)
                super.onBackPressed();
            else {
                if (slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED))
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                else if (backStackCount == 0) {
                    backPressedOnce = true;
                    ToastHelper.getInstance(this).show(getString(R.string.msg_press_back_press_again));
                    // After 2000 ms the flag clears, so a later press starts the two-press cycle
                    // again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 2000);
                } else {
                    popListScreen();
                }
            }
        }
    }

    /**
     * Expands the player panel after 200 ms.
     */
    public void expandPanel() {
        panelHandler.postDelayed(expandPanelRunnable, 200);
    }

    Handler panelHandler = new Handler();
    Runnable expandPanelRunnable = new Runnable() {
        @Override
        public void run() {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    };


    /**
     * Call only while backStackCount is above 0. Once the count returns to 0, the revealed
     * playlists (4) or songs (3) screen reloads to show changes made in the list screen.
     */
    public void popListScreen() {
        if (offlineListFragment != null && offlineListFragment.searchInput != null)
            RandomHelper.hideKeyboard(this, offlineListFragment.searchInput);

        fragmentManager.popBackStack();
        backStackCount--;

        if (backStackCount == 0) {
            if (currentMenuItem == 4) {
                if (playlistsFragment != null)
                    playlistsFragment.reloadData();
            } else if (currentMenuItem == 3) {
                if (songsFragment != null)
                    songsFragment.reloadData();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to resideMenu first, so it must exist before the first event. Its
        // return value decides whether the event counts as consumed.
        return resideMenu.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        super.onPanelStateChanged(newState);
        // Turns the side menu off while the player panel is fully expanded and on again in every
        // other state.
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            resideMenu.setDisable(true);
        } else {
            resideMenu.setDisable(false);
        }
    }

    /**
     * Both menu callbacks do nothing. The listener is still attached in setUpSideMenu.
     */
    private ResideMenu.OnMenuListener resideMenuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {

        }

        @Override
        public void closeMenu() {

        }
    };

    /**
     * True only during the two-second window after the first back press on a base screen.
     */
    boolean backPressedOnce = false;

    BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onFavouriteChanged() {
        super.onFavouriteChanged();
        // Only library positions 5 and 7 reload on a favourite change. Position 6 does not.
        if ((currentMenuItem == 5 || currentMenuItem == 7) && libraryFragment != null)
            libraryFragment.reloadData();

    }

    @Override
    protected void onPlaylistChanged() {
        super.onPlaylistChanged();
        // The open song list reloads only while the playlists screen (4) is the top-level screen.
        if (currentMenuItem == 4 && songListFragment != null)
            songListFragment.reloadData();
    }

    @Override
    public void onFinished() {
        super.onFinished();
        // The playlists screen reloads when the finish callback arrives while it is the top-level
        // screen.
        if (currentMenuItem == 4 && playlistsFragment != null)
            playlistsFragment.reloadData();
    }



}
