/*
 * Runnable that shows the track-info dialog with only the AudioItem's title and description,
 * blanking the artist, album, year and shoutcast fields. It follows the same steps as the
 * TrackInfoCallback path, except that the animation is stopped before the fields are filled.
 */
package com.fenvanix.washingtonusa;

final class Radio111173$17
implements Runnable {
    final Radio111173 activity;
    final AudioItem audioItem;

    Radio111173$17(Radio111173 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = this.audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
