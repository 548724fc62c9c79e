/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111179$18
    implements Runnable {
    
    final Radio111179 radio;

    Radio111179$18(Radio111179 activity)
    {
        radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
