/*
 * Fills the outer screen's track-info fields once a lookup answers, then swaps dialog 3 for dialog
 * 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111164$16 implements TrackInfoCallback {
  final Radio111164 outer;
  final AudioItem item;

  Radio111164$16(Radio111164 outer, AudioItem item) {
    this.outer = outer;
      this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.clearTrackInfo();

    outer.trackInfoTitle = item.title;
    // A null result still shows the dialog, with title and description taken from the item and
    // artist, album and year left blank.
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

    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
