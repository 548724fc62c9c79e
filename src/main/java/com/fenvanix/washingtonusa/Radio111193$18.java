/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111193$18 implements Runnable {
	final Radio111193 radio;

	Radio111193$18(Radio111193 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
