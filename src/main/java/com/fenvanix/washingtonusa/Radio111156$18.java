package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111156$18 implements Runnable {
    final Radio111156 this$0;

    Radio111156$18(final Radio111156 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
        // Removes dialog 3 and reports the failure with a long toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
