/*
 * Runs on the UI thread with the info a lookup found. It fills the screen's info fields, builds
 * the text, and then rebuilds and shows the info dialog.
 */
package com.cyvinex.abbacollectionalbum;

final class Audio471013_InfoCallback implements TrackInfoCallback {
	final Audio471013 audio;
	final AudioItem item;

	Audio471013_InfoCallback(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopInfoProgress();
		audio.infoTitle = item.title;
		// A null info blanks artist, album and year, so updateInfoText leaves out their lines.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateInfoText();
		// Must be true before showDialog(2), or onCreateDialog returns null.
		audio.infoReady = true;
		audio.prepareInfoDialog();
		audio.showDialog(2);
	}
}
