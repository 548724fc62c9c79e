package com.fenvanix.washingtonusa;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports that no track info could be retrieved
 * 
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio111187 owner;

	TrackInfoErrorRunnable(final Radio111187 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// The progress dialog is removed before the toast, so the failure is shown on its own.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
