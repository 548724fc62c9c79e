/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained. Nothing else
 * about the radio changes.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111170$18
  implements Runnable
{
  final Radio111170 radio;

  Radio111170$18(Radio111170 radio)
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
