package com.cyvinex.abbacollectionalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio472455$19 implements Runnable
{
	  final Audio472455 this$0;

	  Audio472455$19(Audio472455 audio)
	  {
	    this$0 = audio;
	  }

	  @Override
	  public final void run()
	  {
	    this$0.removeDialog(3);
	    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	  }
}
