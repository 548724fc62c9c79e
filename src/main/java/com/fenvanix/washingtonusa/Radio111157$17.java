/*
 * Does the same as Radio111157$16 with a null TrackInfo, except that updateVolumeControlStream
 * runs before the fields are set. Artist, album, year and Shoutcast become empty strings, and only
 * the item's title and description are shown.
 */
package com.fenvanix.washingtonusa;

/**
 * Shows the track info dialog with only the
 * title and description of the item.
 */
final class Radio111157$17 implements Runnable {
    final Radio111157 radio;

	final AudioItem item;

	Radio111157$17(Radio111157 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
	
    @Override
    public final void run(){
        radio.removeDialog(3);
        radio.finishObtainingTrackInfo();
        radio.updateVolumeControlStream();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.scrollTrackInfoDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
