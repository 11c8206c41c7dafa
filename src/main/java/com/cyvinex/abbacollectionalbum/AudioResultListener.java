/*
 * Passes a lookup result for its item to Audio472459.handleLookupResult.
 */
package com.cyvinex.abbacollectionalbum;

final class AudioResultListener implements TrackLookup.ResultListener {
	final Audio472459 audio;
	final AudioItem item;
	
	AudioResultListener(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LookupResult result) {
		audio.handleLookupResult(item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
	  // Only codes -3 and -1 store the message in lookupError; other codes are ignored.
	  switch (errorCode) {
	  case -3: case -1: 
		  audio.lookupError = message;
	  }
	}
}
