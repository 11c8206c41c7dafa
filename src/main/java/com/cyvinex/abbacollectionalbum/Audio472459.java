/*
 * Points the base album screen at album 472459. The overrides supply its playlist manager, action
 * prefix, playlist file and track arrays, while Audio471013 does the loading, listing and lookups.
 */
package com.cyvinex.abbacollectionalbum;

import android.content.Intent;

/**
 * Album 472459: the screen of Audio471013 with its own playlist manager, playlist file, tracks and
 * track-info helpers.
 */
public class Audio472459 extends Audio471013 {
	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audio472459_PlaylistManager.class;
	}

	@Override
	String getActionPrefix() {
		return Audio472459_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist p) {
		Audio472459_PlaylistManager.setCurrentPlaylist(p);
	}

	@Override
	int getPlaylistFile() {
		return R.string.playlist_file_audio472459;
	}

	/**
	 * Read by position as files, titles, descriptions and track types.
	 */
	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.audio472459_files, R.array.audio472459_titles,
				R.array.audio472459_descriptions, R.array.audio472459_track_types};
	}

	/**
	 * The four factories give the base screen one helper per tapped track: the listener handed to
	 * TrackLookup, and what runs on the UI thread for found info, a stream track, or a failed
	 * lookup.
	 */
	@Override
	TrackLookup.ResultListener createResultListener(AudioItem item) {
		return new AudioResultListener(this, item);
	}

	@Override
	TrackInfoCallback createInfoCallback(AudioItem item) {
		return new AudioTrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new AudioShowInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new AudioInfoErrorRunnable(this);
	}
}
