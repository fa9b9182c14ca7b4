/*
 * Reads the active network from the ConnectivityManager and reports whether it is connected and
 * whether it is a mobile one; every method asks again on each call.
 */
package com.dorlevan.flyso.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, and which kind.
 */
public class ConnectivityChecker {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the device has no active network, and both callers test for that.
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo network = activeNetwork(context);
        return network != null && network.isConnected();
    }

    public static boolean isOnline(Context context) {
        // Gives the same answer as isConnected.
        return isConnected(context);
    }

    public static boolean isMobileConnection(Context context) {
        NetworkInfo network = activeNetwork(context);
        // This checks only the network's type and not whether it is connected.
        return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
