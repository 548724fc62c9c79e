/*
 * Runnable that shows dialog 2 for one AudioItem without looked-up data: it removes dialog 3,
 * clears the track info, and fills in only the item's title and description, leaving artist,
 * album, year and the shoutcast field empty.
 */
package com.fenvanix.washingtonusa;

final class Radio111158$17 implements Runnable {
	final Radio111158 radio;
	final AudioItem item;

	Radio111158$17(Radio111158 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.prepareTrackInfoView();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoDisplay();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
