/*
 * Each intent is handled in turn on the IntentService worker thread. A map that reads without
 * error goes to AudioCacheService.putCache before the broadcast is sent, so a receiver of LOADED
 * finds it already stored.
 */
package com.cyvinex.abbacollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from the app's private file of a given name, puts it into AudioCacheService's
 * table under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.cyvinex.abbacollectionalbum.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cyvinex.abbacollectionalbum.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR stays the action unless the read succeeds or the file is missing. Any other
        // IOException keeps it, including a file AudioCacheMap.read rejects.
        String action = "com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.ERROR";
        // try-with-resources closes the stream on every path.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCache(filename, AudioCacheMap.read(in));
            action = "com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is not used here. It is only echoed back with the filename, false if
        // absent, for the receiver.
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcaster.sendBroadcast(i);
    }
}
