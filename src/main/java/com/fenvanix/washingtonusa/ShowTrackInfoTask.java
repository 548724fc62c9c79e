package com.fenvanix.washingtonusa;

final class ShowTrackInfoTask implements Runnable {
	final Radio111163 radio;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio111163 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The other track fields are blanked so no values from a previous track show alongside
		// this item's title and description.
		radio.removeDialog(3);
		radio.dismissTrackInfoDialog();
		radio.unloadAdsAsync();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
