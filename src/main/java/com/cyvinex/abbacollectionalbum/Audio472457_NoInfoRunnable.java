/*
 * Shows the info dialog for a stream track. With artist, album, year and comment empty, the text
 * holds only the description and any lookup error.
 */
package com.cyvinex.abbacollectionalbum;

final class Audio472457_NoInfoRunnable
  implements Runnable
{
  final Audio472457 audio;
  final AudioItem item;
  
  Audio472457_NoInfoRunnable(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopInfoProgress();
    // The dialog is only rebuilt at showDialog(2), after every field below is set.
    this.audio.prepareInfoDialog();
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    this.audio.updateInfoText();
    this.audio.infoReady = true;
    this.audio.showDialog(2);
  }
}
