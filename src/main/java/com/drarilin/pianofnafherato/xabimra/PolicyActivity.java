/*
 * Shows the privacy policy page in a WebView below a toolbar whose up arrow closes the screen. The
 * stored theme is applied before super.onCreate. A progress bar stays visible until the page
 * reaches 30 percent, finishes, or hits a load error. On an error reported through the
 * four-argument callback, the WebView loads a bundled error page from the app's assets.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.drarilin.pianofnafherato.xabimra.playback.Preferences;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;

public class PolicyActivity extends AppCompatActivity {


    private ProgressBar progressBar;
    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        applyTheme();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_policy);
        webView = (WebView) findViewById(R.id.myWebview);


        // The load starts before the progress and error clients are attached a few lines below.
        webView.loadUrl("https://policy-page.example/privacy-policy/");


        setupToolbar();


        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Hides the bar at the first report of 30 or more. For example, reports of 10 then
                // 45 hide it at 45.
                if (progress >= 30)
                    progressBar.setVisibility(View.GONE);

            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                progressBar.setVisibility(View.GONE);
                // Replaces the failed page with a local asset page, so the screen is never left
                // blank.
                webView.loadUrl("file:///android_asset/error_page.html");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A negative stored index means no theme has been chosen, so 2 is saved and later reads return
     * it.
     */
    public void applyTheme() {
        int theme = Preferences.getThemeIndex(this);

        if (theme < 0) {
            theme = 2;
            Preferences.setThemeIndex(this, theme);
        }

        RandomHelper.applyTheme(this, theme);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:

                // The toolbar's up arrow closes this screen and returns to the activity that
                // opened it.
                finish();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.app_bar);
        this.setSupportActionBar(toolbar);

        // setSupportActionBar just above makes the support action bar available here. The title is
        // hidden, leaving only the up arrow.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
