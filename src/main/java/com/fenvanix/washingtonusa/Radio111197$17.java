/*
 * Removes dialog 3 and shows dialog 2 with only the captured item's title and description, leaving
 * the artist, album, year and Shoutcast fields blank.
 */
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
		radio.updateTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
