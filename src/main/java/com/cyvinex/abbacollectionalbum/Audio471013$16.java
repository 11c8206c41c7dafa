package com.cyvinex.abbacollectionalbum;

final class Audio471013$16 implements TrackLookup.Listener {
	final Audio471013 this$0;
	final AudioItem val$si;

	Audio471013$16(Audio471013 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$si = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Audio471013.access$3300(this.this$0, this.val$si, result);
	}

	@Override
	public final void onLookupError(String message, int responseCode) {
		// Only codes -3 and -1 store the message; every other error code is ignored.
		if ((responseCode != -3) && (responseCode != -1)) {
			return;
		}
		this.this$0.lookupError = message;
	}
}
