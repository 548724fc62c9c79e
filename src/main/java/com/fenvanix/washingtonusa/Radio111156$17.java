/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's title and description and
 * blanking artist, album, year and the Shoutcast field.
 */
package com.fenvanix.washingtonusa;

final class Radio111156$17 implements Runnable {
    final Radio111156 activity;
	final AudioItem item;

    Radio111156$17(final Radio111156 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
        activity.clearTrackInfo();
        // Unlike the TrackInfo callback, this prepares the dialog before the fields are set.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
