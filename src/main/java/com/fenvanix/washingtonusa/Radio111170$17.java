/*
 * Shows dialog 2 for one item without looked-up track info. It removes dialog 3, resets and clears
 * the fields, and fills only the title and description from the item. The artist, album, year and
 * shoutcast fields are set to "".
 */
package com.fenvanix.washingtonusa;

final class Radio111170$17
  implements Runnable
{
  final Radio111170 radio;
  final AudioItem item;

  Radio111170$17(Radio111170 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.clearTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
