package com.cyvinex.abbacollectionalbum;

final class Audio472452$17 implements TrackInfoCallback {
	final Audio472452 this$0;
	final AudioItem val$si;

	Audio472452$17(Audio472452 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$si = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 before filling the fields, and shows dialog 2 only after infoReady is
		// set.
		this.this$0.removeDialog(3);
		this.this$0.stopInfoProgress();
		this.this$0.infoTitle = val$si.title;
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoYear = info.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = val$si.description;
		this.this$0.updateInfoText();
		this.this$0.infoReady = true;
		this.this$0.prepareInfoDialog();
		this.this$0.showDialog(2);
	}
}
