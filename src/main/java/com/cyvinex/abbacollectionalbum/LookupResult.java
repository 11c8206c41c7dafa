package com.cyvinex.abbacollectionalbum;

/**
 * How a track lookup ended: failed when the file could not be opened, otherwise with the tags
 * found (null without tags, and for a stream, whose tags are not read).
 */
final class LookupResult {
	/**
	 * True only when the file could not be opened; info is then null.
	 */
	final boolean failed;
	final TrackInfo info;

	LookupResult(boolean failed, TrackInfo info) {
		this.failed = failed;
		this.info = info;
	}
}
