package com.cyvinex.abbacollectionalbum;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache service.
 */
public interface AudioCacheApi {
    /**
     * Told when the status of a cached item changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Items are identified by the string passed as fromUri.
     */
    boolean isInCache(String fromUri);

    String getCachePath(String fromUri);

    CacheItem getItemData(String fromUri);

    boolean isTracked(String fromUri);

    void setItemStatus(String fromUri, CacheItem.Status newDlStatus);

    void setItemSaved(String fromUri, boolean cached);

    void setCacheProgress(String fromUri, int progress);

    /**
     * setCurrentFile and requestLoad take a file name, not an item URI.
     */
    void setCurrentFile(String filename);

    void requestLoad(String filename);

    boolean downloadFile(String fromUri);

    /**
     * Returns a boolean, like downloadFile and deleteFromCache.
     */
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean triggerAutoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteFromCache(String fromUri);
}
