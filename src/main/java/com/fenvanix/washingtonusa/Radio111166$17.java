package com.fenvanix.washingtonusa;

final class Radio111166$17 implements Runnable {
    final Radio111166 this$0;
    final AudioItem item;

    Radio111166$17(Radio111166 radio111166, AudioItem audioitem) {
        this$0 = radio111166;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track info callback, with all detail fields blank and only
        // the item's title and description.
        this$0.removeDialog(3);
        Radio111166.clearPendingTrackInfo(this$0);
        Radio111166.saveTrackInfoState(this$0);
        this$0.trackInfoTitle = item.title;
        String s = "";
        this$0.trackInfoAlbum = s;
        this$0.trackInfoArtist = s;
        this$0.trackInfoYear = s;
        this$0.trackInfoShoutcast = s;
        this$0.trackInfoDescription = item.description;
        Radio111166.refreshTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
