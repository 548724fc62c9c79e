package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio111167 radio;

	TrackInfoErrorRunnable(Radio111167 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// dialog 3: fetching track info
		radio.removeDialog(3);
		// Nothing on radio changes except removing dialog 3.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
