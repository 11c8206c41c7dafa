/*
 * Gets a finished lookup's info on the UI thread. It fills the screen's info fields from that info
 * and the tapped track, composes the text, and shows a rebuilt info dialog.
 */
package com.cyvinex.abbacollectionalbum;

final class Audio472457_InfoCallback
  implements TrackInfoCallback
{
  final Audio472457 audio;
  final AudioItem item;
  
  Audio472457_InfoCallback(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.stopInfoProgress();
    this.audio.infoTitle = this.item.title;
    // Without info, artist, album and year are set empty; appendInfo skips empty values.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    this.audio.updateInfoText();
    // Has to be set before showDialog(2), since onCreateDialog returns null until it is true.
    this.audio.infoReady = true;
    this.audio.prepareInfoDialog();
    this.audio.showDialog(2);
  }
}
