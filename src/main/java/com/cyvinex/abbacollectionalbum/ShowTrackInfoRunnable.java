package com.cyvinex.abbacollectionalbum;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio472461 audio;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when no lookup is done: the same dialog shows with only the title and description
		// filled in.
		audio.removeDialog(3);
		Audio472461.finishTrackInfoRequest(audio);
		Audio472461.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoHeading = "";
        audio.infoSubheading = "";
        audio.infoDetails = "";
        audio.infoNote = "";
        audio.infoDescription = item.description;
        Audio472461.applyTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
