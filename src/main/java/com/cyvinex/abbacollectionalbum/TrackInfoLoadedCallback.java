package com.cyvinex.abbacollectionalbum;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio472461 audio;
	private final AudioItem item;

	TrackInfoLoadedCallback(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo msgData) {
		// The progress dialog (id 3) is removed before the info dialog (id 2) is shown, so both
		// are never on screen together.
		audio.removeDialog(3);
		Audio472461.finishTrackInfoRequest(audio);
		audio.infoTitle = item.title;
		if (msgData != null) {
            audio.infoHeading = msgData.heading;
            audio.infoSubheading = msgData.subheading;
            audio.infoDetails = msgData.details;
        } else {
            // Without lookup data, the fields are cleared so that text from an earlier track is
            // not shown.
            audio.infoHeading = "";
            audio.infoSubheading = "";
            audio.infoDetails = "";
        }
        audio.infoNote = "";
        audio.infoDescription = item.description;
        Audio472461.applyTrackInfo(audio);
		// The flag is set before showDialog, so the dialog setup sees that track info is being
		// shown.
		audio.showingTrackInfo = true;
		Audio472461.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
	}
}
