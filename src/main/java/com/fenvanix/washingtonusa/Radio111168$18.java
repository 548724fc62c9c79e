/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111168$18 implements Runnable {
	final Radio111168 outer;

	Radio111168$18(Radio111168 outer) {
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
