/*
 * Points the base album screen at album 472457. Each override returns this album's manager, action
 * prefix, resources or track-info helper, and Audio471013 runs the load, list and lookup flow with
 * them.
 */
package com.cyvinex.abbacollectionalbum;

import android.content.Intent;

/**
 * Album 472457: the screen of Audio471013 with its own playlist manager, playlist file, tracks and
 * track-info helpers.
 */
public class Audio472457 extends Audio471013 {
	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audio472457_PlaylistManager.class;
	}

	/**
	 * The base screen prefixes its broadcast filter and expand action with this, so it must agree
	 * with the manager's broadcasts.
	 */
	@Override
	String getActionPrefix() {
		return Audio472457_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist p) {
		Audio472457_PlaylistManager.setCurrentPlaylist(p);
	}

	@Override
	int getPlaylistFile() {
		return R.string.playlist_file_audio472457;
	}

	/**
	 * Indexed by createPlaylist as 0 files, 1 titles, 2 descriptions, 3 track types.
	 */
	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.audio472457_files, R.array.audio472457_titles,
				R.array.audio472457_descriptions, R.array.audio472457_track_types};
	}

	@Override
	TrackLookup.ResultListener createResultListener(AudioItem item) {
		return new Audio472457_ResultListener(this, item);
	}

	@Override
	TrackInfoCallback createInfoCallback(AudioItem item) {
		return new Audio472457_InfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio472457_NoInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio472457_ErrorRunnable(this);
	}
}
