package com.cyvinex.abbacollectionalbum;

final class TrackResultListener implements TrackLookup.ResultListener {

	private final Audio472461 audio;
	private final AudioItem item;

	TrackResultListener(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		// Pass the result on to the activity
		audio.handleLookupResult(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Keep the URL for these error codes
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			// Only error codes -3 and -1 record the URL. Any other error is ignored here.
			audio.lookupError = url;
		}
	}

}
