/*
 * Runnable that closes dialog 3 on the given Radio111174, stops its progress refresh, fills its
 * track fields from the item's title and description with the other fields blank, updates the
 * views and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class ShowTrackDetailsRunnable implements Runnable {
	final Radio111174 radio;
	final AudioItem item;
	ShowTrackDetailsRunnable(Radio111174 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.stopRefreshProgress();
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
