/*
 * Shows one web link inside an in-app WebView and offers menu actions on it. onCreate applies the
 * saved settings, inflates the layout and configures the WebView. It then reads the link from the
 * "mUrl" intent extra, and a missing or non-network link shows a toast and closes the activity.
 * PageLoadClient's page start and finish callbacks drive the swipe-to-refresh spinner, and a pull
 * reloads the page. Downloads are handed to the system DownloadManager, and the back key walks the
 * WebView history before leaving. The open, copy and share menu actions use the link the activity
 * was started with, not the page currently shown after in-page navigation.
 */
package com.dorlevan.flyso.activities;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorlevan.flyso.R;
import com.dorlevan.flyso.settings.SettingsHelper;

public class WebBrowser extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set once in onCreate from the intent extra and never updated when the user follows links in
     * the page.
     */
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout is inflated only after SettingsHelper has been
        // applied to this activity.
        SettingsHelper.applySettings(this, PreferenceManager.getDefaultSharedPreferences(this));

        setContentView(R.layout.activity_browser);

        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // enabled only when one exists.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView = findViewById(R.id.browser);
        // JavaScript, file and content access, geolocation, the app cache and DOM storage are all
        // switched on for every page loaded here.
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport lets pages wider than the screen be zoomed
        // out to fit its width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Cookies set by pages go into the process-wide CookieManager, the same store
        // FacebookNotifications reads its cookie strings from when it polls.
        CookieManager.getInstance().setAcceptCookie(true);

        // Because a WebViewClient is set, followed links load inside this WebView instead of
        // opening an external browser.
        webView.setWebViewClient(new PageLoadClient());

        refreshLayout = findViewById(R.id.browser_view);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.darkTheme));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner started by the pull is hidden again by PageLoadClient.onPageFinished
                // once the reload completes.
                webView.reload();
            }
        });
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                try {
                    // guessFileName builds the saved name from the Content-Disposition header, the
                    // URL and the MIME type.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // The file is saved in a FlySo folder in public external storage, is indexed
                    // by the media scanner, and shows a notification during the download and after
                    // it completes.
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir("FlySo", fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // enqueue returns at once and the system service does the transfer; any
                    // exception while building or queueing the request is only printed, so the
                    // user sees no message.
                    dm.enqueue(request);
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP makes one press step back exactly once; returning
                // false when there is no history leaves the key to the activity, which then closes
                // normally.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });

        Intent i = getIntent();
        url = i.getStringExtra("mUrl");

        // isNetworkUrl accepts only http and https links, so, for example, a file: or javascript:
        // link gets the bad_link toast instead of being loaded.
        if (url != null && URLUtil.isNetworkUrl(url)) {
            webView.loadUrl(url);
        } else {
            Toast.makeText(WebBrowser.this, R.string.bad_link, Toast.LENGTH_SHORT).show();
            // Closing here means the activity never stays open showing an empty WebView.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; any other id falls through to
        // false.
        switch (item.getItemId()) {
            case R.id.ic_open:
                // Hands the starting link to whichever installed app handles ACTION_VIEW for it.
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(open);
                return true;
            case R.id.ic_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("FlySo Link", url);
                clipboard.setPrimaryClip(clip);
                // The Snackbar is anchored to the refresh layout that wraps the WebView.
                Snackbar.make(findViewById(R.id.browser_view), getResources().getString(R.string.copied_to_clipboard), Snackbar.LENGTH_SHORT).show();
                return true;
            case R.id.ic_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "FlySo Url");
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                // createChooser shows the app picker on every share rather than reusing a default
                // target.
                startActivity(Intent.createChooser(sendIntent, "Share FlySo Url"));
                return true;
            // The up arrow leaves the activity directly, skipping the WebView history that the
            // back-key listener walks.
            case android.R.id.home:
                super.onBackPressed();
                return true;

        }
        return false;
    }

    /**
     * Ties the refresh spinner to loading: it appears on each page start, including link clicks
     * inside the page, and disappears when the page finishes.
     */
    private class PageLoadClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            refreshLayout.setRefreshing(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            refreshLayout.setRefreshing(true);
            super.onPageStarted(view, url, favicon);
        }
    }
}
