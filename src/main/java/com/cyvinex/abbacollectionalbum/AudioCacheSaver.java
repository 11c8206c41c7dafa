package com.cyvinex.abbacollectionalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService holds under a name to the app's private file of that
 * name, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.cyvinex.abbacollectionalbum.extra.FILENAME";

    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process, so the SAVED and ERROR results
        // never leave the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the service goes foreground on the cache service's
        // channel until it stops itself.
        startForeground(R.id.audio_cache_saver_notification, workNotification(this));
        // Going foreground here, before the intent is queued for the worker, meets the deadline
        // that startForegroundService sets.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification that the saver and the updater show while they work in the foreground.
     */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.LOW_PRIORITY_CHANNEL).setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no file name to report, so nothing is broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is sent unless the write finishes, and also when no map is held under the name.
        String action = "com.cyvinex.abbacollectionalbum.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // The updater may write the same map to the same file at the same time.
            synchronized (map) {
                // MODE_PRIVATE replaces the file's contents rather than appending to them.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                    action = "com.cyvinex.abbacollectionalbum.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name tells a receiver which cache the result is for.
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }
}
