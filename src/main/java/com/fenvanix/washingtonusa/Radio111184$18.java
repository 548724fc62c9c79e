/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111184$18
implements Runnable {
	final Radio111184 radio;

	Radio111184$18(Radio111184 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		Toast
				.makeText(
						this.radio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG
						)
						.show();
	}
}
