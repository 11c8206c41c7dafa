package com.cyvinex.abbacollectionalbum;

import android.app.Application;

/**
 * Runs when the process starts, before any of the app's components.
 */
public class AlbumApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or service is created, so each of them can rely on
        // ConnectivityChecker being initialised.
        ConnectivityChecker.init(this);
    }
}
