package com.fenvanix.washingtonusa;

final class TrackInfoFallbackRunnable implements Runnable {
  final Radio111175 owner;
  final AudioItem item;
  
  TrackInfoFallbackRunnable(Radio111175 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Fallback that shows only the item's title and description. Unlike the loaded callback, it
   * prepares the dialog before filling fields.
   */
  public final void run() {
    owner.removeDialog(R.id.LOADING_DIALOG);
    Radio111175.clearTrackInfo(owner);
    Radio111175.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio111175.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(R.id.TRACK_INFO_DIALOG);
  }
}
