package com.cyvinex.abbacollectionalbum;

/**
 * Called on the UI thread with a track's tags, or null when the track has none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
