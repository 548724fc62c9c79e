package com.fenvanix.washingtonusa;

/**
 * Gives the same result as a null TrackInfo in TrackInfoReadyCallback: only the item's title and
 * description are shown, and every other field is blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio111189 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio111189 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
    	// Close the progress dialog and show the item's own 
    	// track information in the track info dialog.
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
        
		owner.refreshTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
	    owner.showDialog(2);
    }
}
