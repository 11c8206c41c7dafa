/*
 * Fills the activity's track info fields from the item alone, leaving artist, album, year and
 * comment empty, then shows dialog 2.
 */
package com.cyvinex.abbacollectionalbum;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio472461 audio;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopInfoProgress();
		audio.prepareInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateInfoText();
        // Set only after updateInfoText has built the text, just before the dialog is shown.
        audio.infoReady = true;
        audio.showDialog(2);
	}
}
