/*
 * Passes the result of a stream-info request for one AudioItem to the owning Radio111162, and on
 * error codes -3 or -1 stores the response text in its lastBadHtml field.
 */
package com.fenvanix.washingtonusa;

final class MetadataListener implements StreamInfoTask.Listener {
   final Radio111162 outer;
   final AudioItem item;

   MetadataListener(final Radio111162 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(final ShoutcastStats stats) {
      outer.onTrackInfoLoaded(item, stats);
   }

   @Override
   public final void onError(final String responseText, final int errorCode) {
      // Only these error codes keep the response text.
      if (errorCode == -3 || errorCode == -1) {
         outer.lastBadHtml = responseText;
      }
   }
}
