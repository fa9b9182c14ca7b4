/*
 * Sets a screen's theme from the DarkMode preference; a missing preference gives the light theme.
 */
package com.dorlevan.flyso.settings;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dorlevan.flyso.R;

/**
 * Applies the saved settings to a screen. Call it before setContentView.
 */
public class SettingsHelper {

    public static void applySettings(Activity activity, SharedPreferences preferences) {
        activity.setTheme(preferences.getBoolean("DarkMode", false) ? R.style.AppTheme_Dark : R.style.AppTheme);
    }
}
