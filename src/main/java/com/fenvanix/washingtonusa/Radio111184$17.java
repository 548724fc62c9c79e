/*
 * Runnable that closes dialog 3 and shows dialog 2 for one track using only its own title and
 * description, with artist, album, year and shoutcast fields left empty.
 */
package com.fenvanix.washingtonusa;

final class Radio111184$17
implements Runnable {
	final Radio111184 radio;
	final AudioItem track;

	Radio111184$17(Radio111184 radio,
			AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		this.radio.resetTrackInfoState();

		// Listeners hear of the cleared state here and again after the fields are refilled.
		this.radio.notifyTrackInfoChanged();

		this.radio.trackInfoTitle = this.track.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;

		this.radio.notifyTrackInfoChanged();

		this.radio.showingTrackInfo = true;

		this.radio.showDialog(2);
	}
}
