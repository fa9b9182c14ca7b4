/*
 * Shows one picture full-screen in a WebView. The WebView loads the "PictureUrl" extra under the
 * saved theme, and the title comes from "PictureTitle" or else "PictureName".
 */
package com.dorlevan.flyso.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.dorlevan.flyso.settings.SettingsHelper;

/**
 * Shows the picture at the "PictureUrl" extra; a WebView animates GIFs.
 */
public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsHelper.applySettings(this, PreferenceManager.getDefaultSharedPreferences(this));

        WebView webView = new WebView(this);
        // Overview mode together with a wide viewport scales the picture to fit the screen width
        // instead of showing it at pixel size.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        setContentView(webView);

        // The link handler in the tests passes only PictureName, so that is the usual source of
        // the title.
        String title = getIntent().getStringExtra("PictureTitle");
        setTitle(title != null ? title : getIntent().getStringExtra("PictureName"));
        webView.loadUrl(getIntent().getStringExtra("PictureUrl"));
    }
}
