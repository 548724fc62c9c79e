package com.fenvanix.washingtonusa;

/**
 * Shows track info from the AudioItem alone, with artist, album, year and Shoutcast blank, the
 * same as TrackInfoLoadedCallback with a null TrackInfo.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio111176 radio;
	
	final AudioItem item;
	
	/**
	 * Instantiates a ShowTrackInfoRunnable.
	 */
	ShowTrackInfoRunnable(
			Radio111176 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Stop waiting for the track info to load (dialog 3)
		radio.removeDialog(3);
		radio.stopWaitingForTrackInfo();
		radio.clearTrackInfoRequest();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		// Called after every field is set, before dialog 2 is shown.
		radio.computeTrackInfoPosition();
		radio.showingTrackInfo = true;
		// Show the track info (dialog 2)
		radio.showDialog(2);
	}
}
