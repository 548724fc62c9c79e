package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio111175 owner;
  
  TrackInfoErrorRunnable(Radio111175 owner) {
    this.owner = owner;
  }
  
  public final void run() {
    // Closes the loading dialog first so it does not stay open behind the toast.
    owner.removeDialog(R.id.LOADING_DIALOG);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
