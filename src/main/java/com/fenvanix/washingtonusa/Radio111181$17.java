package com.fenvanix.washingtonusa;

/**
 * Fallback that shows the track info dialog using only the item's own title and description.
 */
final class Radio111181$17 implements Runnable {
    final Radio111181 this$0;
    final AudioItem val$thisAudioItem;

    Radio111181$17(Radio111181 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        val$thisAudioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Unlike Radio111181$16, prepareTrackInfoDialog runs before the fields are filled and before
        // showingTrackInfo is set.
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$thisAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$thisAudioItem.description;

        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
