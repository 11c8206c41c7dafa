/*
 * Removes dialog 3 from the activity and tells the user, through a long toast, that track info is
 * unavailable.
 */
package com.cyvinex.abbacollectionalbum;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	private final Audio472461 audio;

	TrackInfoFailedRunnable(Audio472461 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
