/*
 * Takes looked-up track info and fills the activity's info fields, using its artist, album and
 * year when present, then shows dialog 2.
 */
package com.cyvinex.abbacollectionalbum;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio472461 audio;
	private final AudioItem item;

	TrackInfoLoadedCallback(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopInfoProgress();
		audio.infoTitle = item.title;
		// A null result still shows the dialog, with title and description from the item and blank
		// artist, album and year.
		if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateInfoText();
		audio.infoReady = true;
		audio.prepareInfoDialog();
        audio.showDialog(2);
	}
}
