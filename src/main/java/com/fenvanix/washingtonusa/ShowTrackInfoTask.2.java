package com.fenvanix.washingtonusa;

final class ShowTrackInfoTask
  implements Runnable
{
  final Radio111169 owner;
  final AudioItem item;

  ShowTrackInfoTask(Radio111169 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio111169.access$5200(this.owner);
    Radio111169.access$5400(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio111169.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
