package com.cyvinex.abbacollectionalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether there is a connected network. It is given the app's context once, when the process
 * starts (see {@link AlbumApplication}).
 */
public final class ConnectivityChecker {
    private static ConnectivityManager connectivityManager;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // The application context is kept, so this static field holds no activity alive.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        // Before init this reports not connected rather than failing.
        NetworkInfo info = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return (info != null && info.isConnected());
    }
}
