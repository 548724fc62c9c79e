/*
 * Fills the radio screen's track-info fields from an audio item and an optional TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class TrackInfoFileCallback implements TrackInfoCallback {
	final Radio111205 radio;
	final AudioItem item;
	
	TrackInfoFileCallback(Radio111205 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
        radio.dismissTrackInfoMissing();
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year with empty strings, so values from a
        // track shown earlier are not left behind.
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
        radio.removeMetadataReceiver();
        radio.showingTrackInfo = true;
        radio.removeMetadataReceiver();
        radio.showDialog(2);
	}
}
