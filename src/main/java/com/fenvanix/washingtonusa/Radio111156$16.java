package com.fenvanix.washingtonusa;

final class Radio111156$16 implements TrackInfoCallback {
    final Radio111156 this$0;
	final AudioItem item;

    Radio111156$16(final Radio111156 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked instead of keeping older values.
        if (trackInfo == null) {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        else {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        // The Shoutcast field is always blank here, and the description comes from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        // Set before showDialog so the dialog code sees it as showing.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
