package com.fenvanix.washingtonusa;

/**
 * Title and description always come from the audio item; only artist, album and year come from the
 * lookup.
 */
final class Radio111181$16 implements TrackInfoCallback {
    final Radio111181 this$0;
    final AudioItem val$thisAudioItem;

    Radio111181$16(Radio111181 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        val$thisAudioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$thisAudioItem.title;
        // A null result leaves artist, album and year empty rather than keeping values from an
        // earlier track.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$thisAudioItem.description;

        this.this$0.prepareTrackInfoDialog();
        // Set before prepareTrackInfoDialog and showDialog run.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
