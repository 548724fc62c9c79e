package com.fenvanix.washingtonusa;

/**
 * Used when no track info exists: same fields as the loaded case, with artist, album and year
 * always blank.
 */
final class NoTrackInfoRunnable implements Runnable {
   final Radio111162 outer;
   final AudioItem item;

   NoTrackInfoRunnable(final Radio111162 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // 3 is the progress dialog, 2 the track info dialog.
      outer.removeDialog(3);
      outer.decideWhetherToUsePlaylistDescriptions();

      outer.enableTrackInfoButtonIfAppropriate();

      // Title and description come from the item itself.
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.checkTrackInfoRating();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
