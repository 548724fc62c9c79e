package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	
	
	final Radio111199 radio;
	
	
	

	TrackInfoErrorRunnable(Radio111199 radio) {
		this.radio = radio;
	}

	
	
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// radio serves as the Context for the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
