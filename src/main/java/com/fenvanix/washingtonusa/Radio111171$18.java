/*
 * Removes dialog id 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111171$18 implements Runnable
{
	
	final Radio111171 radio;
	
	Radio111171$18(Radio111171 r)
	{
		radio = r;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				  Toast.LENGTH_LONG).show();
	}
}
