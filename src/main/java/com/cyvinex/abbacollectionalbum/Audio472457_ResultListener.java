/*
 * Carries one track's lookup outcome back to its album screen, together with the tapped track.
 */
package com.cyvinex.abbacollectionalbum;

final class Audio472457_ResultListener
  implements TrackLookup.ResultListener
{
  final Audio472457 audio;
  final AudioItem item;
  
  Audio472457_ResultListener(Audio472457 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(LookupResult result)
  {
    this.audio.handleLookupResult(this.item, result);
  }
  
  @Override
  public final void onError(String message, int errorCode)
  {
    // Only errors -3 and -1 keep their message, which the info text then shows. Other codes are
    // ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.audio.lookupError = message;
    }
  }
}
