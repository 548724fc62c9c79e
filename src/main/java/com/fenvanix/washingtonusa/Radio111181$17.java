/*
 * Runnable that shows the track-info dialog for an audio item with only its title and description,
 * leaving the artist, album, year and Shoutcast fields empty.
 */
package com.fenvanix.washingtonusa;

final class Radio111181$17 implements Runnable {
    final Radio111181 activity;
    final AudioItem thisAudioItem;

    Radio111181$17(Radio111181 activity, AudioItem audioItem)
    {
        this.activity = activity;
        thisAudioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, and dialog 2 is shown only after showingTrackInfo has been
        // set to true.
        this.activity.removeDialog(3);
        // Unlike Radio111181$16, prepareTrackInfoDialog runs before the fields are filled and before
        // showingTrackInfo is set.
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.thisAudioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = thisAudioItem.description;

        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
