package com.fenvanix.washingtonusa;

final class Radio111156$17 implements Runnable {
    final Radio111156 this$0;
	final AudioItem item;

    Radio111156$17(final Radio111156 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as with track info, but only the item's title and description are filled.
		this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are set.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
