/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111195$18
    implements Runnable
{

    final Radio111195 activity;

    Radio111195$18(Radio111195 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
