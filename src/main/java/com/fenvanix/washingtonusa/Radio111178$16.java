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
    // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
    this.radio.removeDialog(3);
    Radio111178.resetTrackInfoState(this.radio);
    this.radio.trackTitle = this.item.title;
    // A null info clears artist, album and genre so the dialog does not show an earlier track's
    // values.
    if (info != null)
    {
      this.radio.trackArtist = info.artist;
      this.radio.trackAlbum = info.album;
      this.radio.trackGenre = info.genre;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackGenre = "";
    }
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    Radio111178.refreshTrackInfoViews(this.radio);
    this.radio.showTrackInfo = true;
    Radio111178.updateTrackInfoPanel(this.radio);
    this.radio.showDialog(2);
  }
}
