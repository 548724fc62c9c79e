/*
 * Fills the radio's track-info fields from a TrackInfo callback, using the item's title and
 * description and blank artist, album and year when info is null, then refreshes the views and
 * swaps dialog 3 for dialog 2.
 */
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
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);
	}
}
