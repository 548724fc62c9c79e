/*
 * Callback that fills the activity's track-info fields and then swaps dialog 3 for dialog 2; title
 * and description come from the item, and artist, album and year come from the TrackInfo.
 */
package com.fenvanix.washingtonusa;

final class Radio111156$16 implements TrackInfoCallback {
    final Radio111156 activity;
	final AudioItem item;

    Radio111156$16(final Radio111156 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank.
        if (trackInfo == null) {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        else {
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The fields are filled before the dialog is prepared and shown.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
