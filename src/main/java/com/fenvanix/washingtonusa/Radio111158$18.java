/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111158$18 implements Runnable {
	final Radio111158 radio;

	Radio111158$18(Radio111158 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
