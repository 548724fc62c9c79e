/*
 * Runnable for a failed track-info lookup: closes dialog 3 and shows a long toast saying track
 * info is unavailable.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111166$18 implements Runnable {
    final Radio111166 activity;

    Radio111166$18(Radio111166 radio111166) {
        activity = radio111166;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
