/*
 * Closes dialog 3, fills Audio472459's info fields from the item plus any track info returned, and
 * shows dialog 2.
 */
package com.cyvinex.abbacollectionalbum;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio472459 audio;
	final AudioItem item;
	
	AudioTrackInfoCallback(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	  audio.removeDialog(3);
	  audio.stopInfoProgress();
	  audio.infoTitle = item.title;
	  // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
	  // track are not kept.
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
