/*
 * Ends a failed track-info request by removing dialog 3 and showing a long toast on the
 * Radio111178 activity.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111178$18
  implements Runnable
{
  final Radio111178 radio;

  Radio111178$18(Radio111178 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
