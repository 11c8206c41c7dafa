package com.cyvinex.abbacollectionalbum;

final class Audio471013$18 implements Runnable {
	final Audio471013 this$0;
	final AudioItem val$si;

	Audio471013$18(Audio471013 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$si = item;
	}

	@Override
	public final void run() 
	{
		// Fallback with no track info: the dialog opens with title and description only.
		this.this$0.removeDialog(3);
		this.this$0.stopInfoProgress();
		this.this$0.prepareInfoDialog();
		this.this$0.infoTitle = val$si.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = val$si.description;
		this.this$0.updateInfoText();
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
