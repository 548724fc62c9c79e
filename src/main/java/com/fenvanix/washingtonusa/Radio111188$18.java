/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111188$18
	implements Runnable
{

	Radio111188$18(Radio111188 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio111188 outer;
}
