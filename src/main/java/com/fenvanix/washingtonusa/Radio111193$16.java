/*
 * Fills the activity's track-info fields for one item, then removes dialog 3 and shows dialog 2. A
 * null TrackInfo leaves artist, album and year empty, while title and description always come from
 * the item.
 */
package com.fenvanix.washingtonusa;

final class Radio111193$16 implements TrackInfoCallback {
	final Radio111193 radio;
	final AudioItem item;

	Radio111193$16(Radio111193 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called only once every field is set, so the refreshed view never shows part of the old
		// track.
		radio.updateTrackInfo();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
