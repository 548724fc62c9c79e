/*
 * Fills the radio screen's track fields for one audio item from a looked-up TrackInfo, then
 * removes dialog 3 and opens dialog 2. Title and description always come from the item, shoutcast
 * text is cleared, and a null result blanks artist, album and year.
 */
package com.fenvanix.washingtonusa;

final class Radio111200$16
   implements TrackInfoCallback
{
   final Radio111200 radio;
   final AudioItem item;

   Radio111200$16(Radio111200 radio1, AudioItem audioitem)
   {
      radio = radio1;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      radio.removeDialog(3);
      radio.resetTrackInfo();
      radio.trackTitle = item.title;
      if (trackinfo != null)
      {
         radio.trackArtist = trackinfo.artist;
         radio.trackAlbum = trackinfo.album;
         radio.trackYear = trackinfo.year;
      }
      else
      {
         radio.trackArtist = "";
         radio.trackAlbum = "";
         radio.trackYear = "";
      }
      radio.trackShoutcast = "";
      radio.trackDescription = item.description;
      radio.prepareTrackInfoDialog();
      radio.showingTrackInfo = true;
      radio.prepareTrackInfoDialog();
      radio.showDialog(2);
   }
}
