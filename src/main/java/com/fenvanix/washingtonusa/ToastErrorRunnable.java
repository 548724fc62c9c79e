/*
 * A Runnable that closes dialog 3 on its Radio111202 owner and shows a long toast saying track
 * info is unavailable.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Radio111202 owner;
	
	ToastErrorRunnable(Radio111202 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
