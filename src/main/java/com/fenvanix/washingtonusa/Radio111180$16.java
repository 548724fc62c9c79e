/*
 * Fills the radio screen's track info fields for one audio item from a TrackInfo callback, then
 * closes dialog 3 and opens dialog 2. The title and description come from the item, a null
 * TrackInfo leaves artist, album and year empty, and the Shoutcast text is cleared.
 */
package com.fenvanix.washingtonusa;

final class Radio111180$16 implements TrackInfoCallback {
	final Radio111180 radio;
	final AudioItem item;
	
	Radio111180$16(Radio111180 inst, AudioItem audioItem) {
		radio = inst;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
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
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.clearTrackInfoDialog();
		radio.showDialog(2);
	}

}
