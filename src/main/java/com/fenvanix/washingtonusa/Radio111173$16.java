/*
 * Track-info callback that fills the activity's track fields from the result and from the
 * AudioItem's own title and description. It then refreshes the views, marks track info as showing,
 * stops the refresh animation, and replaces dialog 3 with dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111173$16
implements TrackInfoCallback {
    final Radio111173 activity;
    final AudioItem audioItem;

    Radio111173$16(Radio111173 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog, with artist, album and year blank; the shoutcast
        // field is blank either way.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.stopRefreshAnimation();
        activity.showDialog(2);
    }
}
