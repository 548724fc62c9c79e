/*
 * Removes dialog 3 on the radio screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111200$18
   implements Runnable
{
   final Radio111200 radio;

   Radio111200$18(Radio111200 radio1)
   {
      radio = radio1;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
