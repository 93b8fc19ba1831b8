/*
 * Base screen for the app's pages. It applies the saved theme before the activity is created and
 * sets up a toolbar whose up arrow closes the page. Subclasses call the two-argument
 * setContentView, whose layout must contain a Toolbar with id app_bar.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;

/**
 * A screen in the chosen theme with a toolbar (id app_bar) whose up arrow closes it.
 */
public abstract class ToolbarActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A negative stored index means no theme was chosen yet; index 2 is then used and saved.
        int theme = Preferences.getThemeIndex(this);
        if (theme < 0) {
            theme = 2;
            Preferences.setThemeIndex(this, theme);
        }
        // The theme must be applied before super.onCreate so the views are inflated with it.
        RandomHelper.applyTheme(this, theme);
        super.onCreate(savedInstanceState);
    }

    protected void setContentView(int layout, int title) {
        setContentView(layout);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        // getSupportActionBar() is non-null here only because the line above installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
