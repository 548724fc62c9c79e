/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111185$18 implements Runnable {
    final Radio111185 radio;

    Radio111185$18(Radio111185 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
