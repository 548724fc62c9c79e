/*
 * Fills the owner's track-info fields from the audio item and the fetched info, then swaps dialog
 * 3 for dialog 2 to show it.
 */
package com.fenvanix.washingtonusa;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio111189 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Radio111189 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Close the progress dialog.
		owner.removeDialog(3);
		
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, while title and
        // description always come from the item.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
        	owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
