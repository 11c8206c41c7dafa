/*
 * Runs on the UI thread after a failed lookup. It removes the progress dialog and shows a long
 * toast saying the track info could not be got.
 */
package com.cyvinex.abbacollectionalbum;

import android.widget.Toast;

final class Audio472457_ErrorRunnable
  implements Runnable
{
  final Audio472457 audio;
  
  Audio472457_ErrorRunnable(Audio472457 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
