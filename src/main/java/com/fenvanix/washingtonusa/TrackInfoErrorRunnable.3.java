package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Radio111172 radio;
	TrackInfoErrorRunnable(Radio111172 _mainActivity) {
		radio = _mainActivity;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so run this on the UI thread.
		Toast.makeText(
				radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();			

	}

}
