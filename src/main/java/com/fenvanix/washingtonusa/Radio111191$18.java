/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111191$18 implements Runnable
{
	final Radio111191 radio;

	Radio111191$18(Radio111191 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
    {
        radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
