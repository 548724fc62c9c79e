package com.fenvanix.washingtonusa;

final class Radio111197$17 implements Runnable {
	final Radio111197 radio;
	final AudioItem item;
	Radio111197$17(Radio111197 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.stopTrackInfoLoading();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
