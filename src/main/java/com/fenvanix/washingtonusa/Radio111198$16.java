/*
 * Fills the owner's track-info fields for the captured item from a TrackInfo, then shows dialog 2
 * after removing dialog 3 and cancelling preloading.
 */
package com.fenvanix.washingtonusa;

final class Radio111198$16 implements TrackInfoCallback {
    final Radio111198 owner;
    final AudioItem item;

    Radio111198$16(Radio111198 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.cancelPreloading();
        owner.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
        }
        // The Shoutcast field is always cleared, and the description always comes from the item
        // rather than the lookup.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.preloadTrackInfo();
        owner.showingTrackInfo = true;
        owner.preloadTrackInfo();
        owner.showDialog(2);
    }
}
