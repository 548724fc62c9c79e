/*
 * Callback that fills the radio's track-info fields for one track from a TrackInfo lookup, then
 * closes dialog 3 and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111184$16
implements TrackInfoCallback {
	final Radio111184 radio;
	final AudioItem track;

	Radio111184$16(Radio111184 radio,
			AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		// Cleared first so that no field from an earlier track survives; title and description
		// always come from the track itself.
		this.radio.resetTrackInfoState();

		this.radio.trackInfoTitle = this.track.title;

		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.track.description;

		this.radio.notifyTrackInfoChanged();

		// Listeners are notified once with the fields filled and again after showingTrackInfo
		// turns true.
		this.radio.showingTrackInfo = true;

		this.radio.notifyTrackInfoChanged();

		this.radio.showDialog(2);
	}
}
