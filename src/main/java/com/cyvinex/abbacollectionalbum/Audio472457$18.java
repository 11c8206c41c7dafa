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
    Audio472457.access$5300(this.outer);
    Audio472457.access$5500(this.outer);
    this.outer.trackInfoTitle = this.val$item.title;
    Object localObject = this.outer;
    String str = "";
    ((Audio472457)localObject).trackInfoArtist = str;
    localObject = this.outer;
    str = "";
    ((Audio472457)localObject).trackInfoAlbum = str;
    localObject = this.outer;
    str = "";
    ((Audio472457)localObject).trackInfoYear = str;
    localObject = this.outer;
    str = "";
    ((Audio472457)localObject).trackInfoComment = str;
    localObject = this.outer;
    str = this.val$item.description;
    ((Audio472457)localObject).trackInfoDescription = str;
    Audio472457.access$5100(this.outer);
    // Set only after every field is filled in, just before the dialog is shown.
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
