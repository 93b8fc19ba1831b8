/*
 * Shows a splash layout for one second, then opens MainActivity with ACTION_GET_CONTENT and
 * finishes. onDestroy removes the pending runnable so navigation never fires after the activity is
 * gone. Back presses are ignored, so the splash cannot be left early.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
    Handler handler = new Handler();
    Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any other pending posts of this runnable, so navigation happens once.
            handler.removeCallbacks(this);
            goToMain();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(navigateRunnable, 1000);
    }
    @Override
    public void onBackPressed() {
    }
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(navigateRunnable);
    }
}
