/*
 * Walks one playlist through its whole life on the playlists screen of MainActivity: creating it,
 * adding songs, opening, renaming, removing a song, queuing its songs and deleting it. Dialogs are
 * read through ShadowDialog and popup menus through the latest PopupWindow. NotificationUpdater is
 * queried directly, so each screen action is checked against stored state as well as against the
 * list adapter.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.database.NotificationUpdater;
import com.drarilin.pianofnafherato.xabimra.model.TrackItem;
import com.drarilin.pianofnafherato.xabimra.playback.MediaBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static void idle() {
        // Runs every task queued on the main looper, so dialog and database callbacks finish
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Each step opens a new dialog, so the latest one is the one just shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static TrackItem song(String name) {
        TrackItem song = new TrackItem();
        // The path, built from the name, tells songs apart; two songs made from the same name
        // share it.
        song.setPath("/music/" + name + ".mp3");
        song.setTitle(name);
        song.setArtist("Band");
        song.setLocal(true);
        return song;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first search that returns the first view of the type whose text matches; with null
        // text any view of the type counts. A non-null text needs a TextView type, since the view
        // is cast to read it.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the more menu of the given type and taps the item with this id. */
    private static void menu(MainActivity activity, int type, int itemId) {
        // The popup is anchored to content_frame; type selects which more menu is built.
        activity.showPopupMenu(activity.findViewById(R.id.content_frame), type);
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class, null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by menu item id rather than by row position, so the helper does not depend
            // on menu order.
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static void pickFirstPlaylist() {
        // Chooses row 0 of the playlist chooser dialog, the only playlist in this test.
        shadowOf((ListView) latestDialog().findViewById(R.id.playlist_list)).performItemClick(0);
        idle();
    }

    @Test
    public void createFillRenameTrimQueueAndDeleteAPlaylist() {
        // An empty queue makes the later queue size count only the playlist's songs.
        MediaBroadcaster.songs = new ArrayList<>();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.resideMenu.openMenu();
        String title = activity.getResources().getStringArray(R.array.menu_items)[4];
        // Menu entry 4 opens the playlists screen; the entry is found by its text.
        find(activity.getWindow().getDecorView(), TextView.class, title).performClick();
        idle();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.playlists_list);
        NotificationUpdater playlists = NotificationUpdater.getInstance(activity);

        screen.findViewById(R.id.playlists_new).performClick();
        Dialog create = latestDialog();
        EditText name = (EditText) create.findViewById(R.id.playlist_name);
        // With an empty name, the positive button sets an error and keeps the dialog open without
        // creating anything.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(name.getError());
        assertTrue(create.isShowing());
        assertTrue(playlists.getPlaylists().isEmpty());
        name.setText("Road");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The stored id is a string; the database calls below take it as a long.
        long id = Long.parseLong(playlists.getPlaylists().get(0).playlistId);

        TrackItem one = song("one");
        activity.showAddToPlaylist(one);
        pickFirstPlaylist();
        // Adding one song, then three songs that include another with the same path, leaves 3
        // songs rather than 4, so a repeated path is not stored twice.
        activity.showAddAllToPlaylist(Arrays.asList(song("one"), song("two"), song("three")));
        pickFirstPlaylist();
        assertEquals(3, playlists.getSongs(id).size());

        // The list must be measured and laid out before a row holder can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Tapping the playlist opens it: the activity records its id and shows its three songs.
        assertEquals(id, activity.playlistId);
        assertEquals(3, activity.songListFragment.songs.size());

        menu(activity, 2, R.id.action_edit_playlist);
        name = (EditText) latestDialog().findViewById(R.id.playlist_name);
        // Editing opens the dialog filled with the current name.
        assertEquals("Road", name.getText().toString());
        name.setText("Trip");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Trip", playlists.getPlaylist(id).title);

        // Removing a song updates both the database and the open list: 3 drops to 2.
        activity.removeFromPlaylist(id, activity.songListFragment.songs.get(0));
        idle();
        List<TrackItem> left = playlists.getSongs(id);
        assertEquals(2, left.size());
        assertEquals(2, activity.songListFragment.songs.size());

        menu(activity, 2, R.id.action_add_all_to_queue);
        // Queuing all puts the two remaining songs into the empty queue in the playlist's order.
        assertEquals(2, MediaBroadcaster.songs.size());
        assertEquals(left.get(0).getPath(), MediaBroadcaster.songs.get(0).getPath());

        menu(activity, 2, R.id.action_add_delete_playlist);
        // Deletion waits for the confirmation dialog; the playlist stays until its positive button
        // is pressed.
        assertNotNull(playlists.getPlaylist(id));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(playlists.getPlaylist(id));
        // After deletion no playlist is counted for the remaining song's timestamp, and the
        // playlists list is empty.
        assertEquals(0, playlists.getPlaylistCount(left.get(0).getTimestamp()));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
