package com.cyvinex.abbacollectionalbum;

/**
 * The state of one track in a cache map.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean cached;
    /**
     * Empty rather than null, so an item without a file still has a path string.
     */
    public String path = "";
    public int progress;

    /**
     * Returns a new item that is ready, not cached and has no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
