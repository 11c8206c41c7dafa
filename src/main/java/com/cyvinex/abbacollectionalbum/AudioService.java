package com.cyvinex.abbacollectionalbum;

/**
 * Keeps the playlist that a playlist manager last loaded or expanded.
 */
final class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen on others; the latest call wins.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
