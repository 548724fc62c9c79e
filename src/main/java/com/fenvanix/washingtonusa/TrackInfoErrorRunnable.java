package com.fenvanix.washingtonusa;

import android.widget.Toast;

    /**
     * Closes dialog 3 and shows a long toast; no track info fields change, so the earlier values
     * stay.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        final Radio111161 radio;

        TrackInfoErrorRunnable(final Radio111161 playerActivity) {
            this.radio = playerActivity;
        }

        @Override
        public final void run() {
            // Remove the loading... dialog
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
