package com.cyvinex.abbacollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: the key is set cached at
 * its path, in the map AudioCacheService holds under that name or else in the one read from the
 * file, and the map is written to the file. SAVED or ERROR carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the service goes foreground on the cache service's
        // channel until it stops itself.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no file or key, so nothing is broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.KEY");
        // ERROR is sent unless both the read, when needed, and the write finish.
        String action = "com.cyvinex.abbacollectionalbum.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // With no map held under the name, the map is read from the file; a missing file
            // throws and ends in ERROR.
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                }
            }
            // The saver may write the same map to the same file at the same time.
            synchronized (map) {
                // All three fields change under the lock, so the saver never writes a half-updated
                // item.
                map.setCached(key, true);
                map.setPath(key, intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.PATH"));
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
            }
            // SAVED is set only after the file has been written.
            action = "com.cyvinex.abbacollectionalbum.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, key and path included, go back so a receiver can match the
        // result to its request.
        i.putExtras(intent);
        broadcaster.sendBroadcast(i);
    }
}
