package com.cyvinex.abbacollectionalbum;

/**
 * Relays the lookup result to the outer activity and keeps error messages for display.
 */
final class Audio472455_ResultListener implements TrackLookup.ResultListener
{
	final Audio472455 audio;
	final AudioItem audioItem;

	Audio472455_ResultListener(Audio472455 audio, AudioItem item)
	{
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void onResult(LookupResult result)
	{
		audio.handleLookupResult(audioItem, result);
	}

	// Keeps the message only for error codes -3 and -1.
	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
		// default comes first but returns, so only the two cases below reach the assignment.
		default: 
			return;
		// Only these two codes record the message; every other code is ignored and leaves the
		// previous message in place.
		case -3: 
		case -1: 
			audio.lookupError = message;
		}
	}
}
