/*
 * Fills the activity's track info fields for one audio item from a TrackInfo lookup, then replaces
 * dialog 3 with dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111179$16
    implements TrackInfoCallback {
	
    final Radio111179 radio;
    final AudioItem item;

    Radio111179$16(Radio111179 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty. Every field is set before
        // refreshTrackInfo and showDialog so the dialog shows current values.
        if(trackInfo != null) {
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
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoDialog();
        radio.showDialog(2);
    }
}
