package com.fenvanix.washingtonusa;

final class ShowTrackInfoRunnable implements Runnable {

	
	
	final Radio111199 radio;
	final AudioItem item;
	
	
	
	ShowTrackInfoRunnable(Radio111199 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	
	
	
	@Override
	public final void run() {
		// This shows only the title and description held by the item itself, leaving the other
		// fields blank.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.updateTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
