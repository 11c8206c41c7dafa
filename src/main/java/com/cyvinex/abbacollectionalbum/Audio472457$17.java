package com.cyvinex.abbacollectionalbum;

final class Audio472457$17
  implements TrackInfoCallback
{
  final Audio472457 outer;
  final AudioItem val$item;
  
  Audio472457$17(Audio472457 paramAudio472457, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472457;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the info dialog is shown.
    this.outer.removeDialog(3);
    this.outer.stopInfoProgress();
    this.outer.infoTitle = this.val$item.title;
    Object localObject;
    if (paramTrackInfo != null)
    {
      localObject = this.outer;
      String str = paramTrackInfo.artist;
      ((Audio472457)localObject).infoArtist = str;
      localObject = this.outer;
      str = paramTrackInfo.album;
      ((Audio472457)localObject).infoAlbum = str;
      localObject = this.outer;
      str = paramTrackInfo.year;
      ((Audio472457)localObject).infoYear = str;
    }
    else
    {
      localObject = this.outer;
      String str = "";
      ((Audio472457)localObject).infoArtist = str;
      localObject = this.outer;
      str = "";
      ((Audio472457)localObject).infoAlbum = str;
      localObject = this.outer;
      str = "";
      ((Audio472457)localObject).infoYear = str;
    }
    localObject = this.outer;
    String str = "";
    ((Audio472457)localObject).infoComment = str;
    localObject = this.outer;
    str = this.val$item.description;
    ((Audio472457)localObject).infoDescription = str;
    this.outer.updateInfoText();
    // Set only after every field is filled in, just before the dialog is shown.
    this.outer.infoReady = true;
    this.outer.prepareInfoDialog();
    this.outer.showDialog(2);
  }
}
