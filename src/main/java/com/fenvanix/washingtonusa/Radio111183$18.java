/*
 * Failure path for track info: removes dialog 3, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111183$18 implements Runnable {
    final /* synthetic */ Radio111183 radio;

    Radio111183$18(final Radio111183 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
		this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
