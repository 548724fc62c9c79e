/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111190$18
	implements Runnable
{

	Radio111190$18(Radio111190 radio)
	{
		super();
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio111190 outer;
}
