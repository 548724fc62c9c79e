package com.fenvanix.washingtonusa;

/**
 * Shows the track info dialog once the track info has
 * been looked up.
 * 
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio111176 radio;

	final AudioItem item;
	
	/**
	 * Instantiates a TrackInfoLoadedCallback.
	 */
	TrackInfoLoadedCallback(
			Radio111176 radio, 
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.fenvanix.washingtonusa.TrackInfoCallback#onTrackInfo(com.fenvanix.washingtonusa.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo item) {
		
		// Stop waiting for the track info to load (dialog 3)
		radio.removeDialog(3);
		
		radio.stopWaitingForTrackInfo();
		
		// Store the title
		radio.trackInfoTitle = this.item.title;
		
		if (item != null) {
			
			// Store all the metadata
			radio.trackInfoArtist = item.artist;
			radio.trackInfoAlbum = item.album;
			radio.trackInfoYear = item.year;
		} else {
			// If the item is null, these will default to blank
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// We don't know what the shoutcast metadata is
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = this.item.description;
		
		// Called after all the track info fields are set and before dialog 2 is shown.
		radio.computeTrackInfoPosition();
		
		radio.showingTrackInfo = true;
		
		radio.clearTrackInfoRequest();
		
		// Trigger the result to be displayed (dialog 2)
		radio.showDialog(2);
	}
}
