package com.fenvanix.washingtonusa;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio111175 owner;
  final AudioItem item;
  
  TrackInfoLoadedCallback(Radio111175 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Closes the loading dialog and clears old values first so nothing from the previous track
   * remains.
   */
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(R.id.LOADING_DIALOG);
    Radio111175.clearTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Fields must be filled before this call, or the views show stale text.
    Radio111175.updateTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    Radio111175.prepareTrackInfoDialog(owner);
    owner.showDialog(R.id.TRACK_INFO_DIALOG);
  }
}
