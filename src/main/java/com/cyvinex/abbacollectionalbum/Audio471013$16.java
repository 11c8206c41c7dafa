package com.cyvinex.abbacollectionalbum;

final class Audio471013$16 implements TrackLookup.ResultListener {
	final Audio471013 this$0;
	final AudioItem val$si;

	Audio471013$16(Audio471013 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$si = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		this.this$0.handleLookupResult(this.val$si, result);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Only codes -3 and -1 store the message; every other error code is ignored.
		if ((responseCode != -3) && (responseCode != -1)) {
			return;
		}
		this.this$0.lookupError = message;
	}
}
