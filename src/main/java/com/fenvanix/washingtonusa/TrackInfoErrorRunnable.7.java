package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
	final Radio111194 radio;
	
	TrackInfoErrorRunnable(Radio111194 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void run()
	{
		// Unlike the fallback, no track details are shown, only a toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
