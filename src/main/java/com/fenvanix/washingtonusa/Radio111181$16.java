/*
 * Callback that fills the activity's track-info fields from an audio item and an optional
 * TrackInfo, removing dialog 3 first and showing dialog 2 last.
 */
package com.fenvanix.washingtonusa;

final class Radio111181$16 implements TrackInfoCallback {
    final Radio111181 activity;
    final AudioItem thisAudioItem;

    Radio111181$16(Radio111181 activity, AudioItem audioItem)
    {
        this.activity = activity;
        thisAudioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.thisAudioItem.title;
        // A null info leaves artist, album and year as empty strings. The title and description
        // always come from the audio item, and the Shoutcast field is always blank.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = thisAudioItem.description;

        this.activity.prepareTrackInfoDialog();
        // Set before prepareTrackInfoDialog and showDialog run.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
