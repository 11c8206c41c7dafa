package com.cyvinex.abbacollectionalbum;

/**
 * Fills the track info fields once lookup finishes, then swaps dialog 3 for dialog 2.
 */
final class Audio472455$17 implements TrackInfoListener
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
	    Audio472455.access$5300(this$0);
	    this$0.trackTitle = audioItem.title;
	    if (trackInfo != null)
	    {
	    	this$0.trackArtist = trackInfo.artist;
	    	this$0.trackAlbum = trackInfo.album;
	    	this$0.trackYear = trackInfo.year;
	    }
	    else
	    {
	    	// Without lookup data these fields are set to empty strings so values from the
	    	// previous track are not shown.
	    	this$0.trackArtist = "";
	    	this$0.trackAlbum = "";
	    	this$0.trackYear = "";
	    }
	    this$0.trackNotes = "";
	    this$0.trackDescription = audioItem.description;
	    Audio472455.access$5100(this$0);
	    this$0.showTrackInfo = true;
	    Audio472455.access$5500(this$0);
	    this$0.showDialog(2);
	  }
}
