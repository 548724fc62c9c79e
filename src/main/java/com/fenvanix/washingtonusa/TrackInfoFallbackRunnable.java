package com.fenvanix.washingtonusa;

/**
 * Gives the same result as TrackInfoLoadedCallback with null track info, except the track info
 * dialog is dismissed before the fields change.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Radio111167 radio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Radio111167 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: fetching track info, dialog 2: track info
		radio.removeDialog(3);
		radio.dismissStreamInfoDialog();
		radio.dismissTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetStreamStats();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
