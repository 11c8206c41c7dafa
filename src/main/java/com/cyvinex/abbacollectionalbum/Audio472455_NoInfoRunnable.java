/*
 * Shows the info dialog for a stream track, with empty artist, album, year and comment. The text
 * then holds only the description and any lookup error.
 */
package com.cyvinex.abbacollectionalbum;

final class Audio472455_NoInfoRunnable implements Runnable
{
	  final Audio472455 audio;
	  final AudioItem audioItem;

	  Audio472455_NoInfoRunnable(Audio472455 audio, AudioItem item)
	  {
	    this.audio = audio;
	    audioItem = item;
	  }

	  @Override
	  public final void run()
	  {
	    audio.removeDialog(3);
	    audio.stopInfoProgress();
	    // Removing dialog 2 before showDialog(2) makes onCreateDialog build it with the new text.
	    audio.prepareInfoDialog();
	    audio.infoTitle = audioItem.title;
	    audio.infoArtist = "";
	    audio.infoAlbum = "";
	    audio.infoYear = "";
	    audio.infoComment = "";
	    audio.infoDescription = audioItem.description;
	    audio.updateInfoText();
	    audio.infoReady = true;
	    audio.showDialog(2);
	  }
}
