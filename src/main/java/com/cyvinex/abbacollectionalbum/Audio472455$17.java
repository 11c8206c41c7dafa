package com.cyvinex.abbacollectionalbum;

/**
 * Fills the track info fields once lookup finishes, then swaps dialog 3 for dialog 2.
 */
final class Audio472455$17 implements TrackInfoCallback
{
	  final Audio472455 this$0;
	  final AudioItem audioItem;

	  Audio472455$17(Audio472455 audio, AudioItem item)
	  {
	    this$0 = audio;
	    audioItem = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    this$0.removeDialog(3);
	    this$0.stopInfoProgress();
	    this$0.infoTitle = audioItem.title;
	    if (trackInfo != null)
	    {
	    	this$0.infoArtist = trackInfo.artist;
	    	this$0.infoAlbum = trackInfo.album;
	    	this$0.infoYear = trackInfo.year;
	    }
	    else
	    {
	    	// Without lookup data these fields are set to empty strings so values from the
	    	// previous track are not shown.
	    	this$0.infoArtist = "";
	    	this$0.infoAlbum = "";
	    	this$0.infoYear = "";
	    }
	    this$0.infoComment = "";
	    this$0.infoDescription = audioItem.description;
	    this$0.updateInfoText();
	    this$0.infoReady = true;
	    this$0.prepareInfoDialog();
	    this$0.showDialog(2);
	  }
}
