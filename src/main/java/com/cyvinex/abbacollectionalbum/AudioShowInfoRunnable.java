/*
 * Fills Audio472459's info fields from the item alone, blanking artist, album, year and comment,
 * then shows dialog 2.
 */
package com.cyvinex.abbacollectionalbum;

final class AudioShowInfoRunnable implements Runnable {
	final Audio472459 audio;
	final AudioItem item;
	
	AudioShowInfoRunnable(Audio472459 audio, AudioItem item) {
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
	  // infoReady is set only after updateInfoText has filled the text, just before dialog 2
	  // opens.
	  audio.infoReady = true;
	  audio.showDialog(2);
	}
}
