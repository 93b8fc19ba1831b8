/*
 * Robolectric tests for startup, the side menu, back handling and the policy page. start() checks
 * that the splash screen waits one second, then starts the main screen and finishes. choose() taps
 * a side-menu entry by its title and waits 200 ms for the delayed action; findText() and choose()
 * are also used by other tests. The menu test maps positions 1 to 7 to fragment classes and TYPE
 * arguments, and 8 to 10 to settings, policy and a share chooser.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.fragment.LibraryFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.PlaylistsFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.SongsFragment;
import com.drarilin.pianofnafherato.xabimra.fragment.category.CategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndMenuTest {

    private MainActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing starts before the one-second delay runs out.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static Fragment screen(MainActivity main) {
        // Idling lets any pending fragment transaction commit before the content frame is read.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Depth-first search by exact text; contentEquals compares the CharSequence content, so styled
     * text still matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void choose(MainActivity main, int position) {
        main.resideMenu.openMenu();
        String title = main.getResources().getStringArray(R.array.menu_items)[position];
        View entry = findText(main.resideMenu, title);
        while (!entry.isClickable())
            entry = (View) entry.getParent();
        entry.performClick();
        // 200 ms covers the delay the menu waits before acting, the same delay SettingsTest pins
        // down.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void startShowsScreenZero() {
        MainActivity main = start();
        Fragment first = screen(main);
        assertTrue(first instanceof CategoryFragment);
        assertEquals(0, first.getArguments().getInt("TYPE"));
    }

    @Test
    public void sideMenuOpensTheScreenItNames() {
        MainActivity main = start();
        Class<?>[] screens = {CategoryFragment.class, CategoryFragment.class, CategoryFragment.class,
                SongsFragment.class, PlaylistsFragment.class, LibraryFragment.class, LibraryFragment.class, LibraryFragment.class};
        // -1 marks screens whose TYPE argument is not checked; the library screens take TYPE 0, 2,
        // 1 in menu order.
        int[] types = {0, 1, 2, -1, -1, 0, 2, 1};
        // Starts at position 1, since position 0 is the start screen checked by its own test.
        for (int position = 1; position < screens.length; position++) {
            choose(main, position);
            Fragment shown = screen(main);
            assertEquals(screens[position], shown.getClass());
            if (types[position] >= 0)
                assertEquals(types[position], shown.getArguments().getInt("TYPE"));
            assertFalse(main.resideMenu.isOpened());
        }

        choose(main, 8);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        choose(main, 9);
        assertEquals(PolicyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        choose(main, 10);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the application_url string followed by the package name.
        assertEquals(main.getString(R.string.application_url) + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        MainActivity main = start();
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_press_back_press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After two seconds the first press has expired, so the next press only shows the toast
        // again and the third closes the screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse("the first press is forgotten after two seconds", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesTheMenuFirst() {
        MainActivity main = start();
        main.resideMenu.openMenu();
        main.onBackPressed();
        assertFalse(main.resideMenu.isOpened());
        assertFalse(main.isFinishing());
    }

    @Test
    public void policyShowsTheErrorPageWhenLoadingFails() throws Exception {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        WebView web = policy.findViewById(R.id.myWebview);
        // Simulates a failed load of the page's URL; the client must switch to the bundled error
        // page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
        assertEquals("file:///android_asset/error_page.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws if error_page.html is not bundled.
        policy.getAssets().open("error_page.html").close();
        assertEquals(View.GONE, policy.findViewById(R.id.myProgressBar).getVisibility());
        // The home (up) action finishes the policy screen.
        policy.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(policy.isFinishing());
    }
}
