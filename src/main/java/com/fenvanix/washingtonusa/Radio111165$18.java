/*
 * Runs when track details cannot be shown: it removes dialog 3 and tells the user with a long
 * toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111165$18
	implements Runnable
{

	final Radio111165 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio111165$18(Radio111165 radio111165)
	{
		super();
		activity = radio111165;
	}
}
