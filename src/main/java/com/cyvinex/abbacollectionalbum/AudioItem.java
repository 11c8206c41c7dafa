package com.cyvinex.abbacollectionalbum;

/**
 * One track of a playlist: its file (a path or a URL), title, description and track type.
 */
final class AudioItem {
	/** The track type of a stream, which has no tags to read; every other type is a file. */
	static final String TYPE_STREAM = "stream";

	/**
	 * A path or a URL, handed as is to the tag reader.
	 */
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * The comparison is case-sensitive and false for a null type, so any other type is treated as
	 * a file.
	 */
	boolean isStream() {
		return TYPE_STREAM.equals(trackType);
	}
}
