/*
 * Replaces the radio's track info with the item's title and description, leaving artist, album,
 * year and shoutcast blank. It then clears any loading, resets the scroll and shows dialog 2 after
 * removing dialog 3.
 */
package com.fenvanix.washingtonusa;

final class ShowBlankTrackInfoRunnable implements Runnable {
    final Radio111196 radio;
    final AudioItem item;

    ShowBlankTrackInfoRunnable(Radio111196 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.resetTrackInfoScroll();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
