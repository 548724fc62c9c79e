package com.fenvanix.washingtonusa;

final class TrackInfoLoadedCallback implements TrackInfoListener {

	
	
	final Radio111199 radio;
	final AudioItem item;
	
	
	

	TrackInfoLoadedCallback(Radio111199 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	
	
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		radio.removeDialog(3);
		// Clears the old values before new ones are set, so nothing from the previous item is left
		// over.
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			// A null result leaves blank fields instead of values from an earlier item.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		// This is set before updateTrackInfoState so the update sees the panel as showing.
		radio.showingTrackInfo = true;
		radio.updateTrackInfoState();
		radio.showDialog(2);
	}
	
}
