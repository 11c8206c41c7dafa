package com.cyvinex.abbacollectionalbum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags off the UI thread. Streams are not read. A file that can't be opened is
 * reported as error -1, one without tags as error -3; every lookup then ends in onResult unless
 * it was cancelled.
 */
final class TrackLookup extends Thread {

	interface ResultListener {
		void onResult(LookupResult result);

		void onError(String file, int errorCode);
	}

	private final AudioItem item;
	private final ResultListener listener;
	private volatile boolean cancelled;

	TrackLookup(AudioItem item, ResultListener listener) {
		super("TrackLookup");
		this.item = item;
		this.listener = listener;
	}

	void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		boolean failed = false;
		TrackInfo info = null;
		// A stream skips the retriever and gets a result with failed false and info null.
		if (!item.isStream()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(item.file);
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				if (artist != null || album != null || year != null) {
					info = new TrackInfo(artist, album, year);
				} else if (!cancelled) {
					// A file without tags gets onError(-3) and still ends in onResult with failed
					// false and info null.
					listener.onError(item.file, -3);
				}
			} catch (RuntimeException e) {
				failed = true;
				if (!cancelled) {
					listener.onError(item.file, -1);
				}
			} finally {
				try {
					// The IOException that release declares is swallowed so the lookup still
					// reports its result.
					retriever.release();
				} catch (IOException e) {
					// nothing more to free
				}
			}
		}
		// A cancel at any point before this suppresses onResult, though onError may already have
		// been called.
		if (!cancelled) {
			listener.onResult(new LookupResult(failed, info));
		}
	}
}
