package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio111189 owner;

    TrackInfoErrorRunnable(Radio111189 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the progress dialog is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show(); 
    }
}
