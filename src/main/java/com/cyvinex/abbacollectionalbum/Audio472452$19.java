package com.cyvinex.abbacollectionalbum;

import android.widget.Toast;

final class Audio472452$19 implements Runnable {
	final Audio472452 this$0;

	Audio472452$19(Audio472452 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() 
	{
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
