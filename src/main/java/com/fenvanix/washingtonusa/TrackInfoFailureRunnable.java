/*
 * Runnable that removes dialog 3 from the Radio111162 it holds and shows a long toast saying track
 * info could not be obtained.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
   final Radio111162 outer;

   TrackInfoFailureRunnable(final Radio111162 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      // 3 is the progress dialog.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
