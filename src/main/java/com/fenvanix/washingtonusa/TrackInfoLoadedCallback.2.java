package com.fenvanix.washingtonusa;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio111167 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio111167 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: fetching track info, dialog 2: track info
		radio.removeDialog(3);
		radio.dismissStreamInfoDialog();
		radio.trackInfoTitle = item.title;
		// With null track info, artist, album and year are cleared, so only title and description
		// remain.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetStreamStats();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoDialog();
		// All track info fields are set before dialog 2 is shown.
		radio.showDialog(2);
	}

}
