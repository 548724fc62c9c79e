/*
 * Receives looked-up metadata for an AudioItem and presents it in the activity: it removes dialog
 * 3, ends obtaining, copies the title and description from the item and the artist, album and year
 * from the result, clears the Shoutcast field, then shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111157$16 implements TrackInfoCallback {
    
    final Radio111157 radio;

	final AudioItem item;

	Radio111157$16(Radio111157 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

	/**
	 * Callback for found metadata; fills the track info fields of the activity and shows the track info dialog.
	 */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.finishObtainingTrackInfo();

        radio.trackInfoTitle = item.title;

        // A null result sets empty strings, which overwrite any values left from an earlier track.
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
        radio.scrollTrackInfoDescription();
        radio.showingTrackInfo = true;
        radio.updateVolumeControlStream();
        radio.showDialog(2);
    }
}
