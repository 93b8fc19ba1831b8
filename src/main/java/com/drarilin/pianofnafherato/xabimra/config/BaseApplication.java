/*
 * Fills three AppConfig fields from string resources when the process starts, before any activity
 * or service runs.
 */
package com.drarilin.pianofnafherato.xabimra.config;

import android.app.Application;

import com.drarilin.pianofnafherato.xabimra.R;

/**
 * Reads the server addresses and the download folder from the resources before anything uses them.
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Only these three fields are set here; the other AppConfig fields stay null unless other
        // code assigns them.
        AppConfig.baseUrl = getString(R.string.base_url);
        AppConfig.commentUrl = getString(R.string.comment_url);
        AppConfig.MUSIC_FOLDER = getString(R.string.music_folder);
    }
}
