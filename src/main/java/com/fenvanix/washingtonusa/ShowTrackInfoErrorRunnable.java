package com.fenvanix.washingtonusa;

import android.widget.Toast;

/**
 * Removes dialog 3 from the radio and shows a long toast saying the track info could not be
 * fetched.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
    final Radio111196 radio;

    ShowTrackInfoErrorRunnable(Radio111196 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
