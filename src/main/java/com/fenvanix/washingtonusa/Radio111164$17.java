/*
 * Shows the track-info dialog for one item with only its title and description, blanking the
 * artist, album, year and shoutcast fields.
 */
package com.fenvanix.washingtonusa;

final class Radio111164$17 implements Runnable {
  final Radio111164 outer;
  final AudioItem item;

  Radio111164$17(Radio111164 outer, AudioItem item) {
    this.outer = outer;
      this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    // Here the dialog is prepared before the fields are filled, and refreshTrackInfoViews below
    // updates the views.
    outer.prepareTrackInfoDialog();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
