/*
 * Receives the track lookup outcome for one AudioItem. Results are forwarded to the owning
 * Audio472452's handleLookupResult. Error messages are stored in its lookupError only for response
 * codes -3 and -1.
 */
package com.cyvinex.abbacollectionalbum;

final class Audio472452_ResultListener implements TrackLookup.ResultListener {
	final Audio472452 audio;
	final AudioItem item;

	Audio472452_ResultListener(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		audio.handleLookupResult(item, result);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Any other response code leaves lookupError unchanged.
		if ((responseCode != -3) && (responseCode != -1)) {
			return;
		}
		audio.lookupError = message;
	}
}
