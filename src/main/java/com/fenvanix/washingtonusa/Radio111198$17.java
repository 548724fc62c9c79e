/*
 * Shows dialog 2 for the captured item with only its title and description, clearing artist,
 * album, year and Shoutcast fields.
 */
package com.fenvanix.washingtonusa;

final class Radio111198$17 implements Runnable {
    final Radio111198 owner;
    final AudioItem item;

    Radio111198$17(Radio111198 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelPreloading();
        // Preloading is cancelled and restarted here, and run once more after the fields are set.
        owner.preloadTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.preloadTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
