/*
 * Shows the info dialog for a stream track. Only the title, the description and any lookup error
 * are filled in.
 */
package com.cyvinex.abbacollectionalbum;

final class Audio471013_NoInfoRunnable implements Runnable {
	final Audio471013 audio;
	final AudioItem item;

	Audio471013_NoInfoRunnable(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		audio.stopInfoProgress();
		// Dropping the old dialog this early is fine, since it is only rebuilt at showDialog(2),
		// after the fields are set.
		audio.prepareInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateInfoText();
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
