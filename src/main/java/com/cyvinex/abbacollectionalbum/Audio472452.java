/*
 * Binds the base album screen to album 472452. Each override swaps in this album's playlist
 * manager, resources or track-info helpers. The base class keeps the loading, listing and lookup
 * flow.
 */
package com.cyvinex.abbacollectionalbum;

import android.content.Intent;

/**
 * Album 472452: the screen of Audio471013 with its own playlist manager, playlist file, tracks and
 * track-info helpers.
 */
public class Audio472452 extends Audio471013 {
	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audio472452_PlaylistManager.class;
	}

	/**
	 * Every broadcast action the screen listens for, and its expand action, start with this
	 * prefix, so it must match the one the manager uses.
	 */
	@Override
	String getActionPrefix() {
		return Audio472452_PlaylistManager.getPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist p) {
		Audio472452_PlaylistManager.setCurrentPlaylist(p);
	}

	@Override
	int getPlaylistFile() {
		return R.string.playlist_file_audio472452;
	}

	/**
	 * The base screen reads these by position: files, titles, descriptions, track types.
	 */
	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.audio472452_files, R.array.audio472452_titles,
				R.array.audio472452_descriptions, R.array.audio472452_track_types};
	}

	@Override
	TrackLookup.ResultListener createResultListener(AudioItem item) {
		return new Audio472452_ResultListener(this, item);
	}

	@Override
	TrackInfoCallback createInfoCallback(AudioItem item) {
		return new Audio472452_InfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio472452_NoInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio472452_ErrorRunnable(this);
	}
}
