package com.fenvanix.washingtonusa;

import android.widget.Toast;

/*
 * Closes the loading dialog and reports that no track info could be retrieved.
 */
final class Radio111186$18
    implements Runnable
{

    final Radio111186 radio;

    Radio111186$18(Radio111186 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. The dialog is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
