/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111201$18 implements Runnable  {

	final Radio111201 outer;

	Radio111201$18(final Radio111201 radio) {
		outer = radio;
	}
	
	@Override
	public final void run() {
		
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
