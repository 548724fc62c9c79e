/*
 * Opens the track-info dialog for one AudioItem without lookup data: only title and description
 * come from the item, while artist, album, year and Shoutcast are blanked.
 */
package com.fenvanix.washingtonusa;

final class Radio111178$17
  implements Runnable
{
  final Radio111178 radio;
  final AudioItem item;

  Radio111178$17(Radio111178 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfoState();
    this.radio.updateTrackInfoPanel();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    // Set after the views refresh, just before dialog 2 is shown.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
