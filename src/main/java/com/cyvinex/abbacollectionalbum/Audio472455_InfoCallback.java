/*
 * Takes a finished lookup's info on the UI thread, copies it into the screen's info fields with
 * the tapped track's title and description, and shows a rebuilt info dialog.
 */
package com.cyvinex.abbacollectionalbum;

final class Audio472455_InfoCallback implements TrackInfoCallback
{
	  final Audio472455 audio;
	  final AudioItem audioItem;

	  Audio472455_InfoCallback(Audio472455 audio, AudioItem item)
	  {
	    this.audio = audio;
	    audioItem = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    // The progress dialog closes first, and stopInfoProgress cancels and forgets the lookup.
	    audio.removeDialog(3);
	    audio.stopInfoProgress();
	    audio.infoTitle = audioItem.title;
	    // Null info leaves artist, album and year empty, so their lines drop out of the text.
	    if (trackInfo != null)
	    {
	    	audio.infoArtist = trackInfo.artist;
	    	audio.infoAlbum = trackInfo.album;
	    	audio.infoYear = trackInfo.year;
	    }
	    else
	    {
	    	audio.infoArtist = "";
	    	audio.infoAlbum = "";
	    	audio.infoYear = "";
	    }
	    audio.infoComment = "";
	    audio.infoDescription = audioItem.description;
	    audio.updateInfoText();
	    audio.infoReady = true;
	    audio.prepareInfoDialog();
	    audio.showDialog(2);
	  }
}
