package com.fenvanix.washingtonusa;

/**
 * Fills the track info fields of Radio111162 for one item and shows dialog 2.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {
   final Radio111162 outer;
   final AudioItem item;

   TrackInfoLoadListener(final Radio111162 outer, final AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
      // 3 is the progress dialog, 2 the track info dialog.
      outer.removeDialog(3);
      outer.decideWhetherToUsePlaylistDescriptions();
      outer.trackInfoTitle = item.title;
      // A null trackInfo blanks artist, album and year, so values from a previous item never show.
      if (trackInfo != null) {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.checkTrackInfoRating();
      outer.showingTrackInfo = true;

      outer.enableTrackInfoButtonIfAppropriate();

      // Every trackInfo field has been assigned before the dialog is shown.
      outer.showDialog(2);
   }
}
