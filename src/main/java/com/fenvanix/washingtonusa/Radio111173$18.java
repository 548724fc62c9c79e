/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111173$18
implements Runnable {
    final Radio111173 activity;

    Radio111173$18(Radio111173 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
