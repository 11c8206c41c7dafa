package com.cyvinex.abbacollectionalbum;

/**
 * Fallback that shows the item's own title and description with empty lookup fields.
 */
final class Audio472455$18 implements Runnable
{
	  final Audio472455 this$0;
	  final AudioItem audioItem;

	  Audio472455$18(Audio472455 audio, AudioItem item)
	  {
	    this$0 = audio;
	    audioItem = item;
	  }

	  @Override
	  public final void run()
	  {
	    this$0.removeDialog(3);
	    Audio472455.access$5300(this$0);
	    Audio472455.access$5500(this$0);
	    this$0.trackTitle = audioItem.title;
	    this$0.trackArtist = "";
	    this$0.trackAlbum = "";
	    this$0.trackYear = "";
	    this$0.trackNotes = "";
	    this$0.trackDescription = audioItem.description;
	    Audio472455.access$5100(this$0);
	    this$0.showTrackInfo = true;
	    this$0.showDialog(2);
	  }
}
