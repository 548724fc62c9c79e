/*
 * Shows dialog 2 for the chosen item with only its title and description, and sets the artist,
 * album, year and Shoutcast fields to empty strings.
 */
package com.fenvanix.washingtonusa;

final class Radio111177$17 implements Runnable {
    final Radio111177 activity;
    final AudioItem selectedItem;
     Radio111177$17(Radio111177 activity, AudioItem selectedItem) {
      this.activity = activity;
      this.selectedItem = selectedItem;
       }

    @Override
    public final void run() {
      this.activity.removeDialog(3);
       this.activity.resetTrackInfo();

      // Unlike the TrackInfo callback, this calls clearTrackInfoDialog before the fields are
      // filled, not after refreshTrackInfo.
      this.activity.clearTrackInfoDialog();
      this.activity.trackInfoTitle = this.selectedItem.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";


      this.activity.trackInfoDescription = this.selectedItem.description;
      this.activity.refreshTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
