/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111177$18 implements Runnable {
    final Radio111177 activity;
     Radio111177$18(Radio111177 activity) {
      this.activity = activity;}
    @Override
    public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
