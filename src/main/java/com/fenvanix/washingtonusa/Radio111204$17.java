/*
 * Runnable that shows the track info dialog for one item with just its title and description, with
 * the other fields set empty.
 */
package com.fenvanix.washingtonusa;

final class Radio111204$17 implements Runnable {
	final Radio111204 radio;
	final AudioItem item;
	Radio111204$17(final Radio111204 radioArg, final AudioItem itemArg) {
		this.radio = radioArg;
		this.item = itemArg;
	}
	@Override
	public final void run() {
		// Dialog 3 is the track info progress dialog
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Called again after the fields are set, as the earlier call ran before any of them were
		// assigned.
		this.radio.prepareTrackInfoDialog();
		this.radio.showingTrackInfo = true;
		// Dialog 2 is the track info dialog
		this.radio.showDialog(2);
	}
}
