/*
 * Starts the polling service when either the facebook_notifications or facebook_messages
 * preference is on, and stops it otherwise. Both calls go through FlySoApplication's stored
 * context rather than the one passed in.
 */
package com.dorlevan.flyso.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorlevan.flyso.activities.FlySoApplication;

public class FacebookReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = FlySoApplication.getAppContext();
        Intent pollIntent = new Intent(appContext, FacebookNotifications.class);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (prefs.getBoolean("facebook_notifications", false)
                || prefs.getBoolean("facebook_messages", false)) {
            // Starting a service that is already running only delivers another onStartCommand,
            // which may post an immediate check.
            appContext.startService(pollIntent);
            Log.d("NotificationReceiver", "Notifications started");
        } else {
            appContext.stopService(pollIntent);
            Log.d("PollReceiver", "Notifications canceled");
        }
    }
}
