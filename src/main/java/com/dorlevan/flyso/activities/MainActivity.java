/*
 * Starts the app's main screen, which holds a FacebookFragment. onCreate applies the saved theme,
 * adds the fragment on a fresh start and broadcasts to FacebookReceiver. onPostCreate then loads
 * the notification's start_url, if there is one, into the fragment's WebView, which exists by that
 * point.
 */
package com.dorlevan.flyso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.dorlevan.flyso.R;
import com.dorlevan.flyso.fragments.FacebookFragment;
import com.dorlevan.flyso.notifications.FacebookReceiver;
import com.dorlevan.flyso.settings.SettingsHelper;

/**
 * The launcher: shows FacebookFragment, at the "start_url" extra when a notification passes one.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before any view inflates, so this comes before the fragment
        // transaction.
        SettingsHelper.applySettings(this, PreferenceManager.getDefaultSharedPreferences(this));

        // A recreated activity gets its fragment restored by the framework, so adding one here
        // again would stack a second fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FacebookFragment())
                    .commit();
        }

        // Starts or stops the poller as the saved preferences say
        sendBroadcast(new Intent(this, FacebookReceiver.class));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The fragment's page exists once the activity has started
        String startUrl = getIntent().getStringExtra("start_url");
        // Skipping this on a restore keeps a rotation from reloading the notification's page over
        // where the user has since gone.
        if (savedInstanceState == null && startUrl != null) {
            ((WebView) findViewById(R.id.FacebookWebView)).loadUrl(startUrl);
        }
    }
}
