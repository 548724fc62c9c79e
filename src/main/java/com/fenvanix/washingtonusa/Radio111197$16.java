package com.fenvanix.washingtonusa;

final class Radio111197$16 implements TrackInfoCallback {
	final Radio111197 radio;
	final AudioItem item;
	Radio111197$16(Radio111197 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is closed before dialog 2 opens with the new values.
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackTitle = item.title;
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.stopTrackInfoLoading();
		radio.showDialog(2);
	}
}
