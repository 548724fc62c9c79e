/*
 * Closes dialog 3 and tells the user, in a long toast, that track info could not be fetched.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111159$18
implements Runnable
{
    final Radio111159 owner;
    
    Radio111159$18(Radio111159 r) {
        this.owner=r;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
