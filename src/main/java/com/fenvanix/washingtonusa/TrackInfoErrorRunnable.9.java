package com.fenvanix.washingtonusa;

import android.widget.Toast;

//
// Error popup runnable
//
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio111203 radio;

	TrackInfoErrorRunnable(Radio111203 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
