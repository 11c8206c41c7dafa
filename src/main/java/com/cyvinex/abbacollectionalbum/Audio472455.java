/*
 * Ties the base album screen to album 472455 by overriding its hooks: the playlist manager, the
 * action prefix, the resources and the four track-info helpers. Everything else runs in
 * Audio471013.
 */
package com.cyvinex.abbacollectionalbum;

import android.content.Intent;

/**
 * Album 472455: the screen of Audio471013 with its own playlist manager, playlist file, tracks and
 * track-info helpers.
 */
public class Audio472455 extends Audio471013 {
	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audio472455_PlaylistManager.class;
	}

	@Override
	String getActionPrefix() {
		return Audio472455_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist p) {
		Audio472455_PlaylistManager.setCurrentPlaylist(p);
	}

	/**
	 * A string resource id. The base screen resolves it to the file it loads the playlist from,
	 * and the file the expanded playlist is saved to.
	 */
	@Override
	int getPlaylistFile() {
		return R.string.playlist_file_audio472455;
	}

	/**
	 * Order matters: createPlaylist passes index 0 to 3 as the files, titles, descriptions and
	 * track types.
	 */
	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.audio472455_files, R.array.audio472455_titles,
				R.array.audio472455_descriptions, R.array.audio472455_track_types};
	}

	@Override
	TrackLookup.ResultListener createResultListener(AudioItem item) {
		return new Audio472455_ResultListener(this, item);
	}

	@Override
	TrackInfoCallback createInfoCallback(AudioItem item) {
		return new Audio472455_InfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new Audio472455_NoInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio472455_ErrorRunnable(this);
	}
}
