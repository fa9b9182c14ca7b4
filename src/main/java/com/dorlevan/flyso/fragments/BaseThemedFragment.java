/*
 * Holds what a site fragment and its subclasses share: the WebView, the pull-to-refresh layout,
 * the preferences, the file-chooser callbacks and the camera file's path. Subclasses provide the
 * theme colours and logos through the abstract getters. They assign webView before they call
 * setupWebView. That method turns on the script and storage features the injected CSS and the
 * video hook rely on, and accepts the cookies the poller reads. createImageFile makes the empty
 * file a camera intent writes into.
 */
package com.dorlevan.flyso.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.dorlevan.flyso.R;
import com.dorlevan.flyso.others.CustomWebView;

import java.io.File;
import java.io.IOException;

/**
 * The state and the WebView set-up that a themed site fragment shares with its subclasses.
 */
public abstract class BaseThemedFragment extends Fragment {

    protected CustomWebView webView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected SharedPreferences preferences;
    /**
     * Two chooser callbacks: one takes a single Uri and the other a Uri array. In the tests the
     * file input gets an array, or null on cancel.
     */
    protected ValueCallback<Uri> uploadMessage;
    protected ValueCallback<Uri[]> uploadCallback;
    /**
     * Path of the file made by createImageFile, kept so the camera's photo can be returned when
     * the chooser comes back with no data.
     */
    protected String photoPath;

    /**
     * Each getter takes the dark-mode flag and returns the matching resource, so the fragment can
     * switch between the light and dark versions.
     */
    public abstract int getThemeColor(boolean darkTheme);

    public abstract int getThemeLogo(boolean darkTheme);

    public abstract int getGrayLogo();

    public abstract int getLogo();

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        // webView must already be assigned here, or this throws a NullPointerException.
        WebSettings settings = webView.getSettings();
        // JavaScript is needed because CssInjector runs its work through javascript: addresses.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // The poller reads the login from these cookies
        CookieManager.getInstance().setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from Lollipop on, so older versions skip the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    protected void showOfflineMessage() {
        Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_LONG).show();
    }

    // A new empty file in the pictures folder for the camera to write to
    protected File createImageFile() throws IOException {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result of mkdirs is ignored; if the folder can't be made, createTempFile throws
        // IOException to the caller.
        storageDir.mkdirs();
        // createTempFile adds a random part, so two calls in the same millisecond still give
        // different names, such as JPEG_<millis>_<random>.jpg.
        return File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg", storageDir);
    }
}
