package com.cyvinex.abbacollectionalbum;

final class Audio472457$18
  implements Runnable
{
  final Audio472457 outer;
  final AudioItem val$item;
  
  Audio472457$18(Audio472457 paramAudio472457, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472457;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.stopInfoProgress();
    this.outer.prepareInfoDialog();
    this.outer.infoTitle = this.val$item.title;
    Object localObject = this.outer;
    String str = "";
    ((Audio472457)localObject).infoArtist = str;
    localObject = this.outer;
    str = "";
    ((Audio472457)localObject).infoAlbum = str;
    localObject = this.outer;
    str = "";
    ((Audio472457)localObject).infoYear = str;
    localObject = this.outer;
    str = "";
    ((Audio472457)localObject).infoComment = str;
    localObject = this.outer;
    str = this.val$item.description;
    ((Audio472457)localObject).infoDescription = str;
    this.outer.updateInfoText();
    // Set only after every field is filled in, just before the dialog is shown.
    this.outer.infoReady = true;
    this.outer.showDialog(2);
  }
}
