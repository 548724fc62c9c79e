/*
 * Opens the track-info dialog for one audio item without lookup data: it clears dialog 3 and the
 * progress dialog, blanks artist, album, year and Shoutcast, copies the item's title and
 * description, then shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111185$17 implements Runnable {
    final Radio111185 radio;
    final AudioItem item;

    Radio111185$17(Radio111185 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.dismissProgressDialog();
        radio.updateTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoState();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
