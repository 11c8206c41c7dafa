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
	    this$0.stopInfoProgress();
	    this$0.prepareInfoDialog();
	    this$0.infoTitle = audioItem.title;
	    this$0.infoArtist = "";
	    this$0.infoAlbum = "";
	    this$0.infoYear = "";
	    this$0.infoComment = "";
	    this$0.infoDescription = audioItem.description;
	    this$0.updateInfoText();
	    this$0.infoReady = true;
	    this$0.showDialog(2);
	  }
}
