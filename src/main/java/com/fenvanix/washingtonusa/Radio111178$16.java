/*
 * Fills the Radio111178 track-info fields for one AudioItem from a TrackInfo lookup, then swaps
 * dialog 3 for dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111178$16
  implements TrackInfoCallback
{
  final Radio111178 radio;
  final AudioItem item;

  Radio111178$16(Radio111178 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfoState();
    this.radio.trackInfoTitle = this.item.title;
    // A null info still opens the panel, with artist, album and year set to empty strings.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The Shoutcast field is cleared here whatever info holds.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.updateTrackInfoPanel();
    this.radio.showDialog(2);
  }
}
