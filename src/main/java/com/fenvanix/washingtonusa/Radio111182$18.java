/*
 * Closes dialog 3 and tells the user, with a long toast, that the track information could not be
 * fetched.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111182$18
    implements Runnable
{

    final Radio111182 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio111182$18(Radio111182 radio)
    {
        this.radio = radio;
    }
}
