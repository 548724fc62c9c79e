package com.fenvanix.washingtonusa;

final class Radio111177$17 implements Runnable {
    final Radio111177 this$0;
    final AudioItem val$selectedItem;
     Radio111177$17(Radio111177 paramRadio111177, AudioItem paramAudioItem) {
      this.this$0 = paramRadio111177;
      this.val$selectedItem = paramAudioItem;
       }

    @Override
    public final void run() {
      // Dialog 3 is removed before dialog 2 is shown, as in the track info callback.
      this.this$0.removeDialog(3);
       this.this$0.resetTrackInfo();

      this.this$0.clearTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$selectedItem.title;
      // No track info is available on this path, so only the item's title and description are
      // shown.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";


      this.this$0.trackInfoDescription = this.val$selectedItem.description;
      this.this$0.refreshTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
