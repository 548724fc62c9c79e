/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111156$18 implements Runnable {
    final Radio111156 activity;

    Radio111156$18(final Radio111156 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
