/*
 * Runnable that closes the owner's dialog with id 3 and shows a long toast saying track info could
 * not be got.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class TrackInfoFailure
  implements Runnable
{
  final Radio111169 owner;

  TrackInfoFailure(Radio111169 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
