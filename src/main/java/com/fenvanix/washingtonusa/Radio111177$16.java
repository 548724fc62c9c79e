package com.fenvanix.washingtonusa;

final class Radio111177$16 implements TrackInfoCallback {
    final Radio111177 this$0;
    final AudioItem val$selectedItem;
     Radio111177$16(Radio111177 paramRadio111177, AudioItem paramAudioItem) {
      this.this$0 = paramRadio111177;
      this.val$selectedItem = paramAudioItem;
       }
     @Override
     public final void onTrackInfo(TrackInfo paramTrackInfo){
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);

      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = this.val$selectedItem.title;
      // When there is no track info, artist, album and year are cleared so values from an earlier
      // track are not shown.
      if (paramTrackInfo != null)
      {
        this.this$0.trackInfoArtist = paramTrackInfo.artist;
        this.this$0.trackInfoAlbum = paramTrackInfo.album;
        this.this$0.trackInfoYear = paramTrackInfo.year;
      }
      else
      {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      // This field is always cleared here.
      this.this$0.trackInfoShoutcast = "";


      this.this$0.trackInfoDescription = this.val$selectedItem.description;
      this.this$0.refreshTrackInfo();
      // This is set before showDialog(2) is called.
      this.this$0.showingTrackInfo = true;
      this.this$0.clearTrackInfoDialog();
      this.this$0.showDialog(2);
    }
  }
