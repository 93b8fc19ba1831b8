/*
 * Drives the launch step by step: the splash activity is set up, the main looper is advanced one
 * second so its delayed start fires, and the recorded next intent is used to build MainActivity.
 * Waiting in settle between the steps lets looper tasks and server replies finish before the
 * window is drawn into a bitmap and walked for visible text.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: the application comes from the manifest, the
 * launcher activity runs its splash delay, then the main screen it opens is shown, drawn to
 * target/start-screen.png with the side menu open, and its texts are printed. Run with
 * `mvn -B test -Pstart`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Robolectric does not launch started activities but only records them, so the main
        // activity has to be built from the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(3000);
        // Opens the side menu directly, so the picture shows the menu layout rather than the plain
        // main screen.
        main.resideMenu.openMenu();
        settle(500);
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", drawn to target/start-screen.png");
        printTexts(screen);
    }

    /** Lets the main looper run while replies from the music server arrive. */
    private static void settle(long millis) throws InterruptedException {
        // Alternates 100 ms of simulated looper time with 100 ms of real sleep, so settle(3000)
        // runs 30 rounds and also gives background threads real time.
        for (long waited = 0; waited < millis; waited += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        // Skips hidden views together with their whole subtree; empty TextViews print nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
