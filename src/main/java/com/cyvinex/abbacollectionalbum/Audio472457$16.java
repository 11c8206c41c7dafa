package com.cyvinex.abbacollectionalbum;

final class Audio472457$16
  implements TrackLookup.ResultListener
{
  final Audio472457 outer;
  final AudioItem val$item;
  
  Audio472457$16(Audio472457 paramAudio472457, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472457;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(LookupResult paramLookupResult)
  {
    this.outer.handleLookupResult(this.val$item, paramLookupResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.lookupError = paramString;
    }
  }
}
