/*
 * Fills the radio's track info fields for one item from a track info callback, then swaps the
 * progress dialog for the track info dialog.
 */
package com.fenvanix.washingtonusa;

final class Radio111204$16 implements TrackInfoCallback {
	final Radio111204 radio;
	final AudioItem item;
	Radio111204$16(final Radio111204 radioArg, final AudioItem itemArg) {
		this.radio = radioArg;
		this.item = itemArg;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is the track info progress dialog
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog with empty artist, album and year, and the title
		// and description come from the item either way.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.prepareTrackInfoDialog();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		// Dialog 2 is the track info dialog
		this.radio.showDialog(2);
	}
}
