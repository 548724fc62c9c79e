/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string on the radio
 * screen.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111180$18 implements
		Runnable {
	final Radio111180 radio;
	
	Radio111180$18(Radio111180 inst) {
		radio = inst;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
