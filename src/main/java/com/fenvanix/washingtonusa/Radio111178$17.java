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
    // Fallback with no track details: title and description come from the item, and the other
    // fields are cleared before dialog 2 is shown.
    this.radio.removeDialog(3);
    Radio111178.resetTrackInfoState(this.radio);
    Radio111178.updateTrackInfoPanel(this.radio);
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackGenre = "";
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    Radio111178.refreshTrackInfoViews(this.radio);
    this.radio.showTrackInfo = true;
    this.radio.showDialog(2);
  }
}
