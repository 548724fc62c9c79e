/*
 * Fills the activity's track info fields for the chosen item from a TrackInfo callback, then shows
 * dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111177$16 implements TrackInfoCallback {
    final Radio111177 activity;
    final AudioItem selectedItem;
     Radio111177$16(Radio111177 activity, AudioItem selectedItem) {
      this.activity = activity;
      this.selectedItem = selectedItem;
       }
     @Override
     public final void onTrackInfo(TrackInfo trackInfo){
      this.activity.removeDialog(3);

      this.activity.resetTrackInfo();
      this.activity.trackInfoTitle = this.selectedItem.title;
      if (trackInfo != null)
      {
        this.activity.trackInfoArtist = trackInfo.artist;
        this.activity.trackInfoAlbum = trackInfo.album;
        this.activity.trackInfoYear = trackInfo.year;
      }
      else
      {
        // A null TrackInfo sets artist, album and year to empty strings, so the dialog still opens
        // with the title and description.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      // The Shoutcast field is set empty whether or not TrackInfo arrived.
      this.activity.trackInfoShoutcast = "";


      this.activity.trackInfoDescription = this.selectedItem.description;
      this.activity.refreshTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.clearTrackInfoDialog();
      this.activity.showDialog(2);
    }
  }
