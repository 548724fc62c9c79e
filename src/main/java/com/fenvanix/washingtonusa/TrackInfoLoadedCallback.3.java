package com.fenvanix.washingtonusa;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio111174 radio;
	final AudioItem item;
	TrackInfoLoadedCallback(Radio111174 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	/**
	 * A null info still shows dialog 2, with empty artist, album and year. Title and description
	 * always come from the item.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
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
		radio.stopRefreshProgress();
		radio.showDialog(2);
	}
}
