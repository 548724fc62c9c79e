/*
 * Track-info callback for one audio item: it removes dialog 3 and the progress dialog, fills the
 * Radio111185 track-info fields from the result and the item, marks track info as showing, then
 * opens dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111185$16 implements TrackInfoCallback {
    final Radio111185 radio;
    final AudioItem item;

    Radio111185$16(Radio111185 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);

        radio.dismissProgressDialog();
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoState();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoState();
        radio.showDialog(2);
    }
}
