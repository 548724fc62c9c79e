/*
 * Removes dialog 3 from the radio and shows a long toast saying track info could not be fetched.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111160$18 implements Runnable {
	final Radio111160 radio;

	Radio111160$18(Radio111160 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
