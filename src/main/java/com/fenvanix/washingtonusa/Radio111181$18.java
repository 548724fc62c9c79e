/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111181$18 implements Runnable {
    final Radio111181 activity;

    Radio111181$18(Radio111181 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
