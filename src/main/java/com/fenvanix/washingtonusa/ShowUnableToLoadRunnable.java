/*
 * Runnable that closes dialog 3 on the given Radio111174 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class ShowUnableToLoadRunnable implements Runnable {
	final Radio111174 radio;
	ShowUnableToLoadRunnable(Radio111174 radio) {
		this.radio = radio;
	}
	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
	}
}
