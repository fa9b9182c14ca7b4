/*
 * Stores the application context in a static field during onCreate, so code without a context of
 * its own can reach it.
 */
package com.dorlevan.flyso.activities;

import android.app.Application;
import android.content.Context;

public class FlySoApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
    }
}
