/*
 * Handles the I/O-error case. It clears dialog 3 and the missing-info notice, then shows dialog 2
 * with the item's title and description and every other track-info field empty.
 */
package com.fenvanix.washingtonusa;

final class TrackInfoIoErrorCallback implements Runnable {
	final Radio111205 radio;
	final AudioItem item;
	
	TrackInfoIoErrorCallback(Radio111205 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
	    radio.dismissTrackInfoMissing();
        radio.removeMetadataReceiver();
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.removeMetadataReceiver();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
