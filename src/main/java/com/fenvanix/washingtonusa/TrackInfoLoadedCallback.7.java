package com.fenvanix.washingtonusa;

/**
 * Fills the track info fields from a finished lookup and shows dialog 2. Title and description
 * always come from the item, not from the lookup.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio111196 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio111196 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.stopTrackInfoLoading();
        radio.trackInfoTitle = item.title;

        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            // A null lookup blanks these, so values from an earlier track are not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.removeLoadingTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.removeTrackInfoCallback();
        radio.showDialog(2);
    }
}
