/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111198$18 implements Runnable {
    final Radio111198 owner;

    Radio111198$18(Radio111198 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
