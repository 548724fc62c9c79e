/*
 * Fills the radio's track-info fields for one AudioItem from a TrackInfo callback, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item; artist, album
 * and year come from track, or become empty strings when track is null, and the shoutcast field is
 * cleared. The views are updated and the state saved before the dialog is shown.
 */
package com.fenvanix.washingtonusa;

final class Radio111160$16 implements TrackInfoCallback {
	final Radio111160 radio;
	final AudioItem item;

	Radio111160$16(Radio111160 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.radio.removeDialog(3);

		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (track != null) {
			this.radio.trackInfoArtist = track.artist;
			this.radio.trackInfoAlbum = track.album;
			this.radio.trackInfoYear = track.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.saveTrackInfoState();
		this.radio.showDialog(2);
	}
}
