/*
 * Removes managed dialog 3 from the given activity and shows a long toast saying track information
 * could not be obtained.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Radio111163 radio;

	TrackInfoFailedTask(Radio111163 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
