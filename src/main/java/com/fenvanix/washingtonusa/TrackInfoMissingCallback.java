/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoMissingCallback implements Runnable {
	final Radio111205 radio;

	TrackInfoMissingCallback(Radio111205 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}
}
