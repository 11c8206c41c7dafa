/*
 * Posted to the UI thread when a lookup fails. It removes the progress dialog (id 3) and shows a
 * long toast.
 */
package com.cyvinex.abbacollectionalbum;

import android.widget.Toast;

final class Audio472455_ErrorRunnable implements Runnable
{
	  final Audio472455 audio;

	  Audio472455_ErrorRunnable(Audio472455 audio)
	  {
	    this.audio = audio;
	  }

	  @Override
	  public final void run()
	  {
	    audio.removeDialog(3);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
}
