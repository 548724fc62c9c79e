/*
 * Shows the track info dialog for one audio item with only its title and description, blanking
 * artist, album, year and Shoutcast text. It follows the same steps as the TrackInfo callback,
 * except that clearTrackInfoDialog runs before the fields are set.
 */
package com.fenvanix.washingtonusa;

final class Radio111180$17 implements
		Runnable {
	final Radio111180 radio;
	final AudioItem item;
	
	Radio111180$17(Radio111180 inst, AudioItem audioItem) {
		radio = inst;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.clearTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
