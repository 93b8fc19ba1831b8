/*
 * Settings screen. It applies the saved theme before inflating, then wires three rows: theme,
 * equalizer and count of recent items. The spinner reads and writes the recent quantity in
 * Preferences. The theme dialog saves a new index, recreates this activity and broadcasts an
 * update. Version text comes from the package info, and an ad view is loaded when the layout
 * provides one.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ads.m;
import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;
import com.drarilin.pianofnafherato.xabimra.theme.ThemeDialog;

import smartapps.ads.view.FbAdsView;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView titleView, aboutView;
    private Spinner spinner;
    private ArrayAdapter adapter;
    private View currentThemeView;
    private ThemeDialog themeDialog;
    /**
     * Indexed by the stored theme index, which must be 0 to 9. A larger index would throw when
     * onCreate sets the background.
     */
    private final int[] themeDrawables = {
              R.drawable.bg_circle_theme1,
            R.drawable.bg_circle_theme2,
            R.drawable.bg_circle_theme3,
            R.drawable.bg_circle_theme4,
            R.drawable.bg_circle_theme5,
            R.drawable.bg_circle_theme6,
            R.drawable.bg_circle_theme7,
            R.drawable.bg_circle_theme8,
            R.drawable.bg_circle_theme9,
            R.drawable.bg_circle_theme10,

    };
    /**
     * Each option is parsed with Integer.parseInt on selection, so every entry must be a plain
     * number.
     */
    private String[] quantityOptions = new String[]{"10", "20", "25", "30", "40", "50"};
    /**
     * Stays 0, the first option, when the stored quantity matches no entry.
     */
    private int selectedIndex = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        initTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
        themeDialog = new ThemeDialog(this);
        themeDialog.setThemeSelectionListener(new ThemeDialog.ThemeSelectionListener() {
            @Override
            public void onThemeSelected(int themeIndex) {
                int curTheme = Preferences.getThemeIndex(SettingActivity.this);

                // Choosing the current theme returns early and avoids a needless recreate.
                if (themeIndex == curTheme) return;
                Preferences.setThemeIndex(SettingActivity.this, themeIndex);
                // recreate runs onCreate again, where initTheme applies the newly stored index.
                recreate();

                // Sends an implicit broadcast with this action for receivers elsewhere to restyle.
                Intent intent = new Intent("com.drarilin.pianofnafherato.UPDATE_THEME");
                sendBroadcast(intent);
            }
        });

        int curTheme = Preferences.getThemeIndex(this);
        currentThemeView.setBackgroundResource(themeDrawables[curTheme]);
    }

    /**
     * Replaces a negative stored index with 0 and saves it back. Indices above the drawable count
     * are not checked.
     */
    public void initTheme() {
        int theme = Preferences.getThemeIndex(this);
        if(theme<0) {
            theme = 0;
            Preferences.setThemeIndex(this, 0);
        }
        RandomHelper.applyTheme(this, theme);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    FbAdsView adsView;
    private void loadAd(){
        // adsView is null when the layout lacks the view, and then no ad is requested.
        if(adsView!=null){
            adsView.setVisibility(View.VISIBLE);
            adsView.loadNativeAd(m.a_2.HEIGHT_100, getString(R.string.facebook_banner_id));
        }
    }

    protected void initViews() {

        adsView = (FbAdsView) findViewById(R.id.myFbAdsview);
        loadAd();

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView = (TextView) toolbar.findViewById(R.id.myTextViewTitle);
        titleView.setText(getString(R.string.settings));

        aboutView = (TextView) findViewById(R.id.myTextViewAbout);
        currentThemeView = findViewById(R.id.myViewCurTheme);

        findViewById(R.id.myLayoutQuantityRecently).setOnClickListener(this);
        findViewById(R.id.myLayoutTheme).setOnClickListener(this);
        findViewById(R.id.myLayoutEqualizer).setOnClickListener(this);

        spinner = (Spinner) findViewById(R.id.mySpinner);
        adapter = new ArrayAdapter(this, R.layout.simple_text_adapter, R.id.myTextViewTitle, quantityOptions);
        spinner.setAdapter(adapter);
        for (int i = 0; i < quantityOptions.length; i++) {
            // Compares as text: a stored 25 becomes "25" and matches index 2.
            String q = Preferences.getRecentQuantity(this) + "";
            if (q.equals(quantityOptions[i])) {
                selectedIndex = i;
                break;
            }
        }
        // The selection is set before the listener is attached.
        spinner.setSelection(selectedIndex, true);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the parsed number, so the preference holds the int, not the option's
                // index.
                Preferences.setRecentQuantity(SettingActivity.this, Integer.parseInt(quantityOptions[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try {
            // Looks up this app's own package. If that fails, the stack trace is printed and the
            // about text keeps its layout default.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            if(version!=null){
                aboutView.setText("Version: " + version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow finishes this screen. Other items go to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void openEqualizer() {
        startActivity(new Intent(this, EqualizerActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.myLayoutTheme:
                themeDialog.show();
                // updateSelection is called right after show, so the dialog marks the theme stored
                // at that moment.
                themeDialog.updateSelection();
                break;
            case R.id.myLayoutEqualizer:
                openEqualizer();
                break;
            case R.id.myLayoutQuantityRecently:
                // A tap anywhere on the row opens the spinner's dropdown.
                spinner.performClick();
                break;
        }
    }
}
