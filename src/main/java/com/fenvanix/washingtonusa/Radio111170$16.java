/*
 * Shows track details for one item once track info arrives. It removes dialog 3, resets the
 * fields, and fills them from the item and from any trackInfo. It then refreshes the view, marks
 * track info as showing, clears the dialog and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111170$16
  implements TrackInfoCallback
{
  final Radio111170 radio;
  final AudioItem item;

  Radio111170$16(Radio111170 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null trackInfo sets artist, album and year to "", so values from an earlier track never
    // carry over.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.clearTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
