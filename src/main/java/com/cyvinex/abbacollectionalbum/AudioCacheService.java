/*
 * Keeps one current cache map of audio downloads and hands the heavy work to other services:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache files by
 * name, and AudioCacheUpdater records finished downloads that belong to another cache file. Four
 * inner receivers take those services' local broadcasts, update the shared state and re-broadcast
 * the outcome for the rest of the app. That shared state is currentMap with currentName, the
 * pending URI set, the active download counter, the names of the load and save in flight, and two
 * timestamps that decide whether a save is needed. enqueueDownload raises the counter and puts the
 * service in the foreground. Each finished, cancelled or failed download it tracks lowers the
 * counter; at zero the service saves if anything changed and leaves the foreground.
 */
package com.cyvinex.abbacollectionalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
* The audio caching service.<br><br>
* Keeps the state of the current cache map, starts downloads through the
* FileDownloader service, loads and saves cache maps through the AudioCacheLoader
* and AudioCacheSaver services, and reports every event as a local broadcast with
* the category <code>android.intent.category.DEFAULT</code>.
*/
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the SharedPreferences file that holds the not-found flags written by markNotFound
     * and read by requestLoad.
     */
    private final static String PREFS_FILE = "AudioCacheService";
    /**
     * Key prefix for those flags; the key is this prefix followed by the cache filename, so each
     * cache file has its own flag.
     */
    private final static String PREF_NOTFOUND = "notfound_";
    /**
     * Channel id used both for the channel created in onCreate and for the notification builder,
     * so the two must stay equal.
     */
    final static String LOW_PRIORITY_CHANNEL = "audio_cache";
    /**
     * Category string handed to the notification builder through setCategory.
     */
    private final static String CATEGORY_SERVICE = "service";

    /**
     * The broadcast receiver for the FileDownloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the five FileDownloader actions, one per broadcast. An event is acted on when
         * isCurrent is true or when isTracked on the current map returns true for its URI. Events
         * for other URIs are dropped, except DOWNLOADED, which is also passed on to the updater
         * whenever the event belongs to another cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String currentFile = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.AUDIO_CACHE_FILENAME");
            // enqueueDownload stores the then-current cache name in the download intent. After
            // setCurrentFile switches files, an older download compares unequal here, so it is
            // handled through the updater branch instead.
            boolean isCurrent = (currentFile != null && currentFile.equals(currentName));
            if ("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI");
                // Reaching DOWNLOADING adds the URI to the pending set, so the terminal event that
                // follows knows it must lower the active download counter.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked(fromUri))) {
                    String path = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The pending set is a Set, so a URI already added by enqueueDownload is not
                    // stored twice.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI");
                // Returning here ends the whole onReceive, so a DOWNLOADED event with no URI
                // changes nothing and is not forwarded to the updater.
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrent || currentMap.isTracked(fromUri)) {
                    String path = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH");
                    currentMap.setCached(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean shouldStopService = false;
                    // The autoplay PendingIntent is fired only when the broadcast carries AUTOPLAY
                    // set to true and a non-null intent. A PendingIntent that was cancelled
                    // meanwhile is ignored.
                    if (intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvinex.abbacollectionalbum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // This is decided before the URI is removed from the pending set below,
                    // because isPending would return false once it is removed.
                    if (isCurrent || isPending(fromUri)) shouldStopService = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    if (shouldStopService) {
                        // Example: two downloads started leave the counter at 2. The first
                        // DOWNLOADED drops it to 1 and the service stays in the foreground. The
                        // second drops it to 0, saves the map if it changed, and calls
                        // stopForeground(true), which also removes the notification. The clamp to
                        // 0 keeps extra completions from making the counter negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The download belongs to another cache file: let the updater record it there.
                if (!isCurrent) {
                    String path = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH");
                    // All three values must be non-empty before the updater is started. A download
                    // that the current map tracks but that was started for another file goes
                    // through both branches: it is recorded here and also sent to the updater. The
                    // updater's SAVED, CANCELLED and ERROR results come back through
                    // AudioCacheUpdaterReceiver.
                    if (currentFile != null && !currentFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                        // The intent is explicit: action, no data URI, the application context and
                        // the updater class.
                        Intent updateIntent = new Intent("com.cyvinex.abbacollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras are copied first, autoplay ones included,
                        // so the explicit puts that follow override any keys they share.
                        if (intent != null) updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.cyvinex.abbacollectionalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                        updateIntent.putExtra("com.cyvinex.abbacollectionalbum.extra.KEY", fromUri);
                        updateIntent.putExtra("com.cyvinex.abbacollectionalbum.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked(fromUri))) {
                    // Both byte counts default to 0 when the broadcast lacks them.
                    long progress = intent.getLongExtra("com.cyvinex.abbacollectionalbum.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.cyvinex.abbacollectionalbum.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "a/b/song.mp3" becomes
                    // "song.mp3". A backslash is looked for only when there is no slash, so
                    // "a\b.mp3" becomes "b.mp3". A path with neither separator is shown whole, and
                    // a null path shows an empty text.
                    String filename = "";
                    if (path != null) {
                        filename = path;
                        int p = filename.lastIndexOf('/');
                        if (p < 0) p = filename.lastIndexOf('\\');
                        if (p >= 0) filename = filename.substring(p + 1);
                    }
                    // The shared builder is reused, so this content text stays on it for later
                    // notifications built from it. The notification id is the one passed to
                    // startForeground, so this call updates the foreground notification in place
                    // rather than adding a second one.
                    Notification progressNotification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            // Cancellation does the same pending and counter bookkeeping as DOWNLOADED, but leaves
            // the cached flag alone and sends no AudioCache broadcast of its own.
            if ("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean shouldStopService = false;
                    if (isCurrent || isPending(fromUri)) shouldStopService = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (shouldStopService) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty error message is re-broadcast with the URI in the FILE extra. Without a
            // message, the generic error with an empty FILE extra is sent instead. Either way, the
            // counter bookkeeping below matches DOWNLOADED.
            if ("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isTracked(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.cyvinex.abbacollectionalbum.extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILE", fromUri);
                        localBroadcast.sendBroadcast(i);
                    } else {
                        broadcastGenericError();
                    }
                    boolean shouldStopService = false;
                    if (isCurrent || isPending(fromUri)) shouldStopService = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (shouldStopService) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy; the null check
     * there keeps registration to once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The broadcast receiver for this service used to track when a save from the
     * AudioCacheSaver is done.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each branch acts only when the broadcast's filename equals pendingSaveName, so results
         * of a save that was replaced or cleared are ignored. All three branches clear
         * pendingSaveName and then start any deferred load named by nextName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvinex.abbacollectionalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    // Using the save's start time rather than the time of this broadcast keeps
                    // later edits visible. Example: a save starts at 90 and a status changes at
                    // 100. lastSaveTime becomes 90, which is below 100, so hasChanged stays true
                    // and the map is saved again later.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing the name lets startSave accept a new save under this same name.
                    pendingSaveName = "";
                    if (nextName != null && nextName.length() > 0) {
                        loadFile(nextName);
                        nextName = "";
                    }
                }
            }
            // A cancelled or failed save leaves lastSaveTime as it was, so hasChanged still
            // reports the changes and the next saveIfChanged retries the save.
            if ("com.cyvinex.abbacollectionalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (nextName != null && nextName.length() > 0) {
                        loadFile(nextName);
                        nextName = "";
                    }
                }
            }
            if ("com.cyvinex.abbacollectionalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastGenericError();
                    pendingSaveName = "";
                    if (nextName != null && nextName.length() > 0) {
                        loadFile(nextName);
                        nextName = "";
                    }
                }
            }
        }
    }
    /**
     * Lifecycle is the same as the downloader receiver's: registered in onCreate, unregistered in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The broadcast receiver for this service used to respond to a file loading
     * intent from the AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Loads come from two paths, told apart by MERGE_AND_DELETE. requestLoad sets it and never
         * sets loadingName. loadFile leaves it out and records the file in loadingName. The
         * branches below therefore check loadingName only for plain loads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.MERGE_AND_DELETE", false)) {
                        // A merge load of the current file itself is skipped, since it would merge
                        // the map into itself and delete the live cache file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentName)) {
                            // The loaded map is looked up by name in the static caches. If no map
                            // is registered under that name, nothing is merged and nothing is
                            // broadcast.
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // Merge the current map into the loaded one and make the
                                // loaded one current under the current name.
                                map.deleteListener = mapCallback;
                                map.statusListener = mapStatusListener;
                                // The identity check keeps a map from being merged into itself.
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                // The merged map is registered under the current name, so getCache
                                // and the next save under currentName see it.
                                putCache(currentName, currentMap);
                                // The merged cache file is no longer needed: delete it and
                                // remember that it is gone.
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files are looked up by name.
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // Nothing to do with the result.
                                        }
                                    });
                                    deleter.execute(cachePath);
                                }
                                // The file is flagged as not found even when it was already gone,
                                // so requestLoad never asks the loader for it again.
                                markNotFound(AudioCacheService.this, filename);
                                // Dropping the old name leaves the merged map registered only
                                // under currentName.
                                if (filename != null && filename.length() > 0 && caches != null) caches.remove(filename);
                                // Stamping the change time makes hasChanged true, so the next
                                // saveIfChanged writes the merged result under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is accepted only while its file is still the current one; a
                        // load that finishes after a switch to another file is ignored.
                        // setCurrentCache runs with saveTracking on, so items tracked meanwhile
                        // are merged into the loaded map.
                        if (filename.equals(currentName)) {
                            setCurrentCache(filename, true);
                            if (filename.equals(nextName)) nextName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingName is cleared only after setCurrentCache. If no map is
                            // registered under the name, setCurrentCache calls loadFile again, and
                            // the still-set loadingName makes that call do nothing instead of
                            // starting a second load.
                            loadingName = "";
                        }
                    }
                }
            }
            if ("com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            }
            // For a merge load, a missing file is flagged so it is not requested again. For a
            // plain load of the file in flight, a generic error is broadcast and the in-flight
            // name is cleared.
            if ("com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
                if (intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastGenericError();
                        loadingName = "";
                    }
                }
            }
            // Errors of merge loads are dropped without a broadcast; only a failed plain load of
            // the file in flight is reported.
            if ("com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
                if (!intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingName)) {
                    broadcastGenericError();
                    loadingName = "";
                }
            }
        }
    }
    /**
     * Lifecycle is the same as the other receivers': registered in onCreate, unregistered in
     * onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The broadcast receiver for this service used to respond to the results
     * of the AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the results of the SET_DOWNLOADED requests started by the downloader receiver
         * for downloads of another cache file. On SAVED, the autoplay intent is fired and
         * DOWNLOADED is always re-broadcast. Only keys still in the pending set lower the active
         * download counter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyvinex.abbacollectionalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String downloaded = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.KEY");
                if (downloaded != null && downloaded.length() > 0) {
                    String path = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.PATH");
                    if (intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvinex.abbacollectionalbum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    if (isPending(downloaded)) {
                        // Remove the file from the queue
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloaded);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(downloaded, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(downloaded, path);
                    }
                }
            } else if ("com.cyvinex.abbacollectionalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater broadcast nothing; they only release the
                // pending key and the counter, so the service can leave the foreground.
                String downloaded = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.KEY");
                if (downloaded != null && downloaded.length() > 0 && isPending(downloaded)) {
                    // Remove the file from the queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(downloaded);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cyvinex.abbacollectionalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String downloaded = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.KEY");
                if (downloaded != null && downloaded.length() > 0 && isPending(downloaded)) {
                    // Remove the file from the queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(downloaded);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Lifecycle is the same as the other receivers': registered in onCreate, unregistered in
     * onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast method below depends on it, so none may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Obtained in onCreate and used to post the progress updates under the foreground notification
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and then shared by every notification the service
     * builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads this service started or saw begin that have not yet ended; the service
     * stays in the foreground while it is above zero.
     */
    private int activeDownloads;
    /**
     * URIs whose download is in progress. The field is null rather than an empty set when nothing
     * is pending, which isPending and addPendingDownload both allow for.
     */
    private Set<String> pendingDownloads;
    /**
     * Changes and saves are compared by time: the map counts as changed whenever the last change
     * is later than the start of the last successful save.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that ended with SAVED; 0 until one does.
     */
    private long lastSaveTime;
    /**
     * Cache name of the save in flight, or "" when there is none. startSave refuses a second save
     * under the same name while this is set.
     */
    private String pendingSaveName;
    /**
     * When the running save started; a successful save counts from then, so changes made while it
     * runs are saved again.
     */
    private long saveStartTime;
    /**
     * Cache name of the plain load in flight, or "" when there is none. loadFile refuses a repeat
     * of the same name while this is set.
     */
    private String loadingName;

    /**
     * Static, so every instance shares it and registered maps outlive the service object. It is
     * created on the first putCache. Because it is a ConcurrentHashMap, which rejects null keys
     * and values, putCache removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;
    AudioCacheMap currentMap;
    /**
     * Empty until setCurrentFile names a cache file; requestLoad and setCurrentFile compare
     * against it.
     */
    private String currentName = "";
    /**
     * Name of a load to start once the running save ends; loadFile and the loader receiver clear
     * it when that file is loaded.
     */
    private String nextName = "";
    /**
     * When set, it is told of every status change after the status broadcast has gone out.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Installed as the delete listener of every map made current. It turns a delete result into a
     * DELETED broadcast, or into an error whose message holds the path.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Installed as the status listener of every map made current. Stamping lastChangeTime here is
     * what makes hasChanged true, so each status change leads to a later save.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * Constructor
     */
    public AudioCacheService() {
        // The map built here has its delete callback but no status listener; onCreate attaches the
        // status listener.
        currentMap = new AudioCacheMap(mapCallback);
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry under that name.
     */
    public static void putCache(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(name, map);
                } else {
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before the first putCache
     * has created the map.
     */
    public static AudioCacheMap getCache(String name) {
        AudioCacheMap map = null;
        if (name != null && name.length() > 0) {
            if (caches != null) map = caches.get(name);
        }
        return map;
    }

    /**
     * Saves under the current name only when changes are newer than the last successful save.
     */
    private void saveIfChanged() {
        if (!hasChanged()) return;
        startSave(currentName, currentMap);
    }

    /**
     * Static and given a Context, so it can run from inside a receiver. apply writes the flag in
     * the background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences audioCachePrefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
            if (audioCachePrefs != null) {
                SharedPreferences.Editor ed = audioCachePrefs.edit();
                if (ed != null) {
                    ed.putBoolean(PREF_NOTFOUND + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the name, so the map is registered in the static caches under
     * that name before the saver starts. A second save under the same name is refused while one is
     * in flight. A save under another name replaces pendingSaveName, so only the latest save's
     * result is acted on.
     */
    private void startSave(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null && !name.equals(pendingSaveName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCache(name, map);
            i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME", name);
            pendingSaveName = name;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * saveTracking decides whether the items of the map that was current are carried into the new
     * one. setCurrentFile passes true only when there was no named cache yet, and a finished plain
     * load also passes true.
     */
    private void setCurrentCache(String name, boolean saveTracking) {
        AudioCacheMap map = getCache(name);
        if (map == null) {
            // The map is not in memory: use a new map for now, holding the old map's items when
            // they are kept, and load the cache file from disk.
            AudioCacheMap previous = currentMap;
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.statusListener = mapStatusListener;
            if (saveTracking && previous != null) currentMap.merge(previous);
            putCache(name, currentMap);
            // The file's contents arrive later through the LOADED branch of the loader receiver,
            // which calls back here for the same name.
            loadFile(name);
        } else {
            map.deleteListener = mapCallback;
            map.statusListener = mapStatusListener;
            if (saveTracking && currentMap != null && map != currentMap) map.merge(currentMap);
            currentMap = map;
        }
        // The name is set last, after the map is chosen. The loader receiver compares against this
        // name to accept a finished load.
        currentName = name;
    }

    /**
     * Example: lastChangeTime 200 and lastSaveTime 150 give true. At start both are 0, which gives
     * false, so an untouched service never saves.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Queues a track for downloading and broadcasts a message.
     * @param fromUri The URI of the file to be downloaded
     * @param overwrite Downloads the file even if it is already cached
     * @param triggerAutoplay If true the autoplay intent is sent when the download has been completed
     * @param autoplayIntent The intent sent when the download has been completed
     * @return True if the item is already queued, already cached or has been queued now, false otherwise
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, final boolean triggerAutoplay, final PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, without starting a second download or
        // raising the counter again.
        if (isPending(fromUri)) return true;
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached item is reused only when its file still exists. If the file is gone, the
            // code falls through and downloads it again.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String path = currentMap.getPath(fromUri);
                if (new File(path).exists()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastItemCached(fromUri, path);
                    return true;
                }
            }
            // Without a connection, nothing is changed and false is returned.
            if (ConnectivityChecker.isConnected()) {
                Notification progressNotification = getNotificationBuilder().setContentText("").build();
                // The counter is raised and the service made foreground only once the download is
                // really started, so the early returns (already cached, no connection) leave both alone.
                activeDownloads++;
                // The same notification id is used here as for the progress updates, so later
                // progress replaces this notification.
                startForeground(R.id.audio_download_notification, progressNotification);
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored; a directory that already exists is fine.
                new File(currentMap.getDirectory()).mkdirs();
                // The path is created and stored in the map before the intent reads it back with
                // getPath.
                String path = currentMap.createPath(fromUri);
                currentMap.setPath(fromUri, path);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI", fromUri);
                download.putExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH", currentMap.getPath(fromUri));
                download.putExtra("com.cyvinex.abbacollectionalbum.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.cyvinex.abbacollectionalbum.extra.AUTOPLAY", triggerAutoplay);
                // The current name sent here is what the downloader receiver compares with
                // currentName to set isCurrent.
                download.putExtra("com.cyvinex.abbacollectionalbum.extra.AUDIO_CACHE_FILENAME", currentName);
                download.putExtra("com.cyvinex.abbacollectionalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.cyvinex.abbacollectionalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra("com.cyvinex.abbacollectionalbum.extra.OVERWRITE", false);
                // text/html responses are listed as unacceptable, and the Accept header above asks
                // for audio.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                download.putStringArrayListExtra("com.cyvinex.abbacollectionalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(download);
                // The URI is added to the pending set only after the downloader has been started.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels a download.
     * @param fromUri The URL of the item
     */
    public final void cancelDownload(String fromUri) {
        // A cancel request is sent only for items that are QUEUED or DOWNLOADING. Its outcome
        // arrives as the downloader's CANCELLED broadcast.
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status dlStatus = currentMap.getStatus(fromUri);
            if (dlStatus == CacheItem.Status.QUEUED || dlStatus == CacheItem.Status.DOWNLOADING) {
                Intent cancel = new Intent("com.cyvinex.abbacollectionalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI", fromUri);
                cancel.putExtra("com.cyvinex.abbacollectionalbum.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.cyvinex.abbacollectionalbum.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(cancel);
            }
        }
    }

    /**
     * Deletes an item from the cache
     * @param fromUri The URL of the item
     * @return True if the item is cached and was handled, false otherwise
     */
    public final boolean deleteFromCache(final String fromUri) {
        // Returns true for any cached item with a non-empty URI while connected, even when the
        // path is empty or the deletion later fails, because deletion runs asynchronously and
        // reports through the callback.
        boolean result = false;
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected()) {
            if (currentMap.isCached(fromUri)) {
                final String key = fromUri;
                final String path = currentMap.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    currentMap.setCached(key, false);
                                    currentMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        currentMap.setCached(key, false);
                        currentMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks whether an item has been queued for downloading so far.
     * @param fromUri The URL to check
     * @return True if item is queued for download, false otherwise
     */
    final boolean isPending(String fromUri) {
        // Null-safe on both the set and the URI, so it returns false when nothing is pending.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * The set is created lazily, which matches isPending treating a null set as empty.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Broadcasts an item that has already been cached.
     */
    private void broadcastItemCached(String fromUri, String path) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI", fromUri);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Broadcasts an item that has started to download.
     */
    private void broadcastDownloading(String fromUri, String path) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI", fromUri);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Broadcasts an item that finished downloading.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI", fromUri);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Broadcasts an error without a message.
     */
    final void broadcastGenericError() {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is tied to no particular file.
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILE", "");
        localBroadcast.sendBroadcast(i);
    }

    /**
     * The status travels as its enum constant name, so receivers must turn it back with valueOf on
     * CacheItem.Status.
     */
    private void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.STATUS", status.name());
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Broadcasts that an item was deleted and its file path.
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI", fromUri);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Notify app about an error
     * @param file The file the error is about
     * @param errorMessage The error that has occurred
     */
    final void broadcastFileError(String file, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILE", file);
        localBroadcast.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.cyvinex.abbacollectionalbum.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Returns true if the item is tracked by the current cache map.
     */
    public final boolean isTracked(String fromUri) {
        // Returns false after onDestroy has nulled the current map.
        boolean result = false;
        if (currentMap != null) {
            result = currentMap.isTracked(fromUri);
        }
        return result;
    }

    /**
     * Returns the cache item of an item in the current cache, or an empty item
     * if there is no current cache.
     */
    public final CacheItem getItemData(String fromUri) {
        // Falls back to an empty item after onDestroy has nulled the current map.
        CacheItem result;
        if (currentMap != null) {
            result = currentMap.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns the file path string of an item in the current cache, or an empty string if there is no current cache
     * @param fromUri The URL of the track in the current cache
     */
    public final String getCachePath(String fromUri) {
        String result = "";
        if (currentMap != null) {
            result = currentMap.getPath(fromUri);
        }
        return result;
    }

    /**
     * Returns true if the item is cached and false otherwise.
     */
    public final boolean isInCache(String fromUri) {
        boolean result = false;
        if (currentMap != null) {
            result = currentMap.isCached(fromUri);
        }
        return result;
    }

    /**
     * Saves the current cache map under the given name.
     * @param filename The name of the cache file
     */
    private void saveCache(String filename) {
        // Saves the current map under the given name; startSave ignores a null or empty name.
        startSave(filename, currentMap);
    }

    /**
     * Loads a cache file and merges it into the current cache, unless the file
     * is known to be missing or is the current one.
     * @param filename The file to load
     */
    public final void requestLoad(String filename) {
        // The filename must be non-null. Loads flagged as not found, and the current file itself,
        // are skipped. MERGE_AND_DELETE sends the result to the merge branch of the loader
        // receiver.
        if (filename.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences audioCachePrefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
            if (audioCachePrefs != null) isNotFound = audioCachePrefs.getBoolean(PREF_NOTFOUND + filename, false);
            if (!isNotFound && !filename.equals(currentName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME", filename);
                i.putExtra("com.cyvinex.abbacollectionalbum.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Sets the status of an item in the current cache.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status newDlStatus) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, newDlStatus);
        }
    }

    /**
     * Sets the cached state of an item in the current cache.
     */
    public final void setItemSaved(String fromUri, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(fromUri, cached);
        }
    }

    /**
     * Sets the cache progress of an item in the current cache.
     * @param fromUri The URL of the item
     * @param progress The progress value
     */
    public final void setCacheProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Sets the current cache file. The previous cache is saved first.
     * @param filename The name of the cache file
     */
    public final void setCurrentFile(String filename) {
        // Example: with currentName empty, switching to A keeps the tracked items and loads A.
        // Switching from A to B then registers and saves A first, and picks B without merging A's
        // items into it.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentName)) return;
                if (currentName == null || currentName.length() <= 0) {
                    // No named cache yet: keep what the current map tracks.
                    setCurrentCache(filename, true);
                    return;
                }
                putCache(currentName, currentMap);
                saveCache(currentName);
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * Downloads the specified file.
     * @param fromUri The URL of the file to download
     * @return False if not downloading for whatever reason or true if the file is downloading.
     */
    public final boolean downloadFile(String fromUri) {
        // Downloads without overwriting and without autoplay; returns the result of
        // enqueueDownload.
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is fetched first, because the receivers registered below and every
        // broadcast method use it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(LOW_PRIORITY_CHANNEL, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        // Create default map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) currentMap = new AudioCacheMap(mapCallback);
        currentMap.statusListener = mapStatusListener;
        // Create download listener
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.cyvinex.abbacollectionalbum.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, f);
            }
        }
        // Create receiver for saver
        if (saverReceiver == null) {
            IntentFilter f2 = new IntentFilter("com.cyvinex.abbacollectionalbum.AudioCacheSaver.broadcast.SAVED");
            f2.addAction("com.cyvinex.abbacollectionalbum.AudioCacheSaver.broadcast.CANCELLED");
            f2.addAction("com.cyvinex.abbacollectionalbum.AudioCacheSaver.broadcast.ERROR");
            f2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, f2);
                // Clearing pendingSaveName here lets startSave run on this instance.
                pendingSaveName = "";
            }
        }
        // Create receiver for loader
        if (loaderReceiver == null) {
            IntentFilter f3 = new IntentFilter("com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.LOADED");
            f3.addAction("com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f3.addAction("com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.CANCELLED");
            f3.addAction("com.cyvinex.abbacollectionalbum.AudioCacheLoader.broadcast.ERROR");
            f3.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, f3);
                loadingName = "";
            }
        }
        // Create receiver for cache updater
        if (updaterReceiver == null) {
            IntentFilter f4 = new IntentFilter("com.cyvinex.abbacollectionalbum.AudioCacheUpdater.broadcast.SAVED");
            f4.addAction("com.cyvinex.abbacollectionalbum.AudioCacheUpdater.broadcast.CANCELLED");
            f4.addAction("com.cyvinex.abbacollectionalbum.AudioCacheUpdater.broadcast.ERROR");
            f4.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, f4);
            }
        }
    }

    /**
     * Unregisters the receivers, saves the current cache if it changed and
     * detaches the current map.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no events arrive while shutting down.
        // pendingSaveName is cleared before saveIfChanged, so the final save is not refused by the
        // same-name guard. Its result is no longer received.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // With the map null, the public accessors fall back to their empty results.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. Every path returns START_NOT_STICKY, so the system
        // does not restart the service with these commands if it is killed.
        String action = intent.getAction();
        if (action.equals("com.cyvinex.abbacollectionalbum.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.cyvinex.abbacollectionalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
            // Without a filename, the current name is used. ONLY_IF_CHANGED skips the save when
            // hasChanged is false.
            if ((filename == null || filename.length() == 0) && (currentName != null && currentName.length() > 0)) {
                filename = currentName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.cyvinex.abbacollectionalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME");
            // Falls back to the current name the same way; loadFile ignores an empty name and a
            // load already in flight.
            if ((filename == null || filename.length() == 0) && (currentName != null && currentName.length() > 0)) {
                filename = currentName;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.cyvinex.abbacollectionalbum.AudioCache.action.SET_ITEM")) {
            // Not used
            return START_NOT_STICKY;
        }
        if (action.equals("com.cyvinex.abbacollectionalbum.AudioCache.action.DOWNLOAD")) {
            // Passes the intent's extras straight to enqueueDownload, so overwrite and autoplay
            // behave as in a direct call.
            String fromURL = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyvinex.abbacollectionalbum.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvinex.abbacollectionalbum.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromURL, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.cyvinex.abbacollectionalbum.AudioCache.action.DELETE")) {
            String fromURL = intent.getStringExtra("com.cyvinex.abbacollectionalbum.extra.FROM_URI");
            deleteFromCache(fromURL);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once on the low-importance channel. It is ongoing and alerts only once, so
            // repeated progress updates do not sound again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), LOW_PRIORITY_CHANNEL).setContentTitle(getString(R.string.status_downloading)).setCategory(CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void loadFile(String filename) {
        // A load of the same name already in flight is not repeated. loadingName is set before the
        // loader starts, so the loader receiver can match the result.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.cyvinex.abbacollectionalbum.extra.FILENAME", filename);
            loadingName = filename;
            startService(i);
            // Loading the deferred file here clears nextName, so the saver receiver does not start
            // it a second time.
            if (filename.equals(nextName)) nextName = "";
        }
    }
}
