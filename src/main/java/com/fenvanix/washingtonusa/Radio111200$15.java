/*
 * Passes a stream-info lookup for one audio item back to the radio screen: a result shows track
 * info for that item, and error codes -3 or -1 store the error text in lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111200$15
   implements StreamInfoTask.Listener
{
   final Radio111200 radio;
   final AudioItem item;

   Radio111200$15(Radio111200 radio1, AudioItem audioitem)
   {
      radio = radio1;
      item = audioitem;
   }

   @Override
   public final void onResult(ShoutcastStats trackresult)
   {
      radio.showTrackInfo(item, trackresult);
   }

   @Override
   public final void onError(String s, int i)
   {
      if (i == -3 || i == -1)
      {
         radio.lastBadHtml = s;
      }
   }
}
