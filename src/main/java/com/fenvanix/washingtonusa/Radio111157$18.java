/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, leaving every
 * track info field unchanged.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111157$18 implements Runnable {
	Radio111157$18(Radio111157 radio)
    {
        this.radio = radio;
    }
	
    @Override
    public final void run(){
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio111157 radio;
}
