/*
 * Shows the track-info dialog for one audio item without looked-up details. It clears the current
 * track fields, fills only title and description from the item and blanks the rest, then removes
 * dialog 3 and opens dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111200$17
   implements Runnable
{
   final Radio111200 radio;
   final AudioItem item;

   Radio111200$17(Radio111200 radio1, AudioItem audioitem)
   {
      radio = radio1;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.resetTrackInfo();
      radio.prepareTrackInfoDialog();
      radio.trackTitle = item.title;
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
      radio.trackShoutcast = "";
      radio.trackDescription = item.description;
      radio.prepareTrackInfoDialog();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
