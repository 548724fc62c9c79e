package com.fenvanix.washingtonusa;

final class TrackInfoLoadListener
  implements TrackInfoCallback
{
  final Radio111169 owner;
  final AudioItem item;

  TrackInfoLoadListener(Radio111169 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Radio111169.access$5200(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so values from an
    // earlier track are not shown.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Every field is set before showDialog(2), so the dialog shows this item's values.
    Radio111169.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    Radio111169.access$5400(this.owner);
    this.owner.showDialog(2);
  }
}
