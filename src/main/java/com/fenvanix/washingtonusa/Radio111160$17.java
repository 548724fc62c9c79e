/*
 * Shows the radio's track-info dialog for an AudioItem with only its title and description,
 * clearing artist, album, year and shoutcast. saveTrackInfoState is called right after
 * resetTrackInfo, before these fields are set.
 */
package com.fenvanix.washingtonusa;

final class Radio111160$17 implements Runnable {
	final Radio111160 radio;
	final AudioItem item;

	Radio111160$17(Radio111160 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		this.radio.removeDialog(3);

		this.radio.resetTrackInfo();

		this.radio.saveTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
