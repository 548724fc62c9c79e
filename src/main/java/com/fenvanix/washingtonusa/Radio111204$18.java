/*
 * Runnable that closes the track info progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111204$18 implements Runnable {
	final Radio111204 radio;
	Radio111204$18(final Radio111204 radioArg) {
		this.radio = radioArg;
	}
	@Override
	public final void run() {
		// Dialog 3 is the track info progress dialog
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
