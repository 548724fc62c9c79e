/*
 * Shows dialog 2 with just the item's title and description, blanking artist, album, year and the
 * Shoutcast field after removing dialog 3.
 */
package com.fenvanix.washingtonusa;

final class Radio111193$17 implements Runnable {
	final Radio111193 radio;
	final AudioItem item;

	Radio111193$17(Radio111193 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
