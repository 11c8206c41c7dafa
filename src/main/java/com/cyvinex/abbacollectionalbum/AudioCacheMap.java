package com.cyvinex.abbacollectionalbum;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the URI of each track to its cache item. It is written and read in the plain text form of
 * {@link Properties}.
 */
public class AudioCacheMap {
    /**
     * Shared by every user, so anything set on it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when a file that the map drops has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * Public fields. setStatus and merge read them on each call, so they may be set after
     * construction.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Concurrent, since the saver and the updater write the map on their worker threads.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String key) {
        // A null key is never tracked. ConcurrentHashMap does not accept null keys.
        return (key != null && items.containsKey(key));
    }

    /**
     * Returns the item of a key, or an empty item if the key is not tracked.
     */
    public CacheItem getItem(String key) {
        // A null key gets an empty item rather than a lookup, which would throw on this map.
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Returns the item of a key, tracking the key first if it is not.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // The empty item is stored, so the setters change the map's own item.
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Sets the status of a key; the status listener is told only when it changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = track(key);
        // Setting the same status again is silent, with no listener call.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        track(key).cached = cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        track(key).path = path;
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /**
     * The cache folder, in the temporary folder that Android sets to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Returns a new file path in the cache folder, keeping the extension of the key's last segment.
     */
    public String createPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        // dot > 0 keeps the extension only when the dot is not the first character. For
        // ".../a/song.mp3" the result is "<cache>/audio_cache/<random UUID>.mp3". For "track" or
        // ".hidden" there is no extension.
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        return new File(getDirectory(), UUID.randomUUID() + ((dot > 0) ? segment.substring(dot) : "")).getPath();
    }

    /**
     * Takes the other map's items that this one lacks. Where both hold a key the cached item stays
     * (this one's if both are), and the file of a cached item that is dropped is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // A key only in other is taken. Theirs also replaces ours when only theirs is cached.
            // Otherwise ours stays.
            if (ours == null || (theirs.cached && !ours.cached)) {
                items.put(key, theirs);
            } else if (theirs.cached && !theirs.path.equals(ours.path)) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (deleteListener != null) deleteListener.onDelete(key, theirs.path, result);
                    }
                }).execute(theirs.path);
            }
        }
    }

    void write(OutputStream out) throws IOException {
        Properties p = new Properties();
        int i = 0;
        // Entries are numbered from 0 in iteration order. The number is only a key suffix, so the
        // order may differ between writes.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            p.setProperty("key." + i, entry.getKey());
            p.setProperty("status." + i, item.status.name());
            p.setProperty("cached." + i, Boolean.toString(item.cached));
            // The path must not be null, since Properties rejects null values. The same holds for
            // the status name.
            p.setProperty("path." + i, item.path);
            p.setProperty("progress." + i, Integer.toString(item.progress));
            i++;
        }
        // read uses this count as its loop bound. For example, two entries give key.0, key.1 and
        // so on, with items=2.
        p.setProperty("items", Integer.toString(i));
        p.store(out, null);
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        Properties p = new Properties();
        // The stream form of load reads ISO 8859-1 with escapes, which is what store writes.
        p.load(in);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A missing count reaches parseInt as null, and the resulting NumberFormatException
            // becomes the IOException below.
            int count = Integer.parseInt(p.getProperty("items"));
            for (int i = 0; i < count; i++) {
                CacheItem item = CacheItem.empty();
                // Status and cached are required, while path defaults to "" and progress to 0.
                // parseBoolean reads anything but "true" in any case, a missing value included, as
                // false.
                item.status = CacheItem.Status.valueOf(p.getProperty("status." + i));
                item.cached = Boolean.parseBoolean(p.getProperty("cached." + i));
                item.path = p.getProperty("path." + i, "");
                item.progress = Integer.parseInt(p.getProperty("progress." + i, "0"));
                // A missing key.i gives a null key, which this map rejects with a
                // NullPointerException, also turned into an IOException.
                map.items.put(p.getProperty("key." + i), item);
            }
        } catch (RuntimeException e) {
            throw new IOException("Not an audio cache file", e);
        }
        return map;
    }
}
