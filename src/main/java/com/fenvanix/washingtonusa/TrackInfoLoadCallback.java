package com.fenvanix.washingtonusa;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio111163 radio;
	final AudioItem item;

	TrackInfoLoadCallback(Radio111163 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still shows dialog 2, with artist, album and year blank.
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
		// Called only after every track info field above has been assigned.
		radio.setTrackInfo();
		radio.showingTrackInfo = true;
		radio.unloadAdsAsync();
		radio.showDialog(2);
	}
}
