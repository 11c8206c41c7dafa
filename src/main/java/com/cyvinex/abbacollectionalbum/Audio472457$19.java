package com.cyvinex.abbacollectionalbum;

import android.widget.Toast;

final class Audio472457$19
  implements Runnable
{
  final Audio472457 outer;
  
  Audio472457$19(Audio472457 paramAudio472457)
  {
    this.outer = paramAudio472457;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
