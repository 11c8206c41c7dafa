/*
 * Binds the base album screen to album 472461 through its hooks: playlist manager, broadcast
 * prefix, playlist file, track arrays and track-info helpers. The flow itself stays in
 * Audio471013.
 */
package com.cyvinex.abbacollectionalbum;

import android.content.Intent;

/**
 * Album 472461: the screen of Audio471013 with its own playlist manager, playlist file, tracks and
 * track-info helpers.
 */
public class Audio472461 extends Audio471013 {
	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audio472461_PlaylistManager.class;
	}

	/**
	 * Both the screen's broadcast filter and its expand action are built from this prefix.
	 */
	@Override
	String getActionPrefix() {
		return Audio472461_PlaylistManager.getPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist p) {
		Audio472461_PlaylistManager.setCurrentPlaylist(p);
	}

	@Override
	int getPlaylistFile() {
		return R.string.playlist_file_audio472461;
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.audio472461_files, R.array.audio472461_titles,
				R.array.audio472461_descriptions, R.array.audio472461_track_types};
	}

	/**
	 * The base screen passes this listener to TrackLookup. It builds the other three helpers when
	 * the lookup ends, to run on the UI thread for found info, a stream track, or a failure.
	 */
	@Override
	TrackLookup.ResultListener createResultListener(AudioItem item) {
		return new TrackResultListener(this, item);
	}

	@Override
	TrackInfoCallback createInfoCallback(AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new TrackInfoFailedRunnable(this);
	}
}
