/*
 * Fills the outer screen's track-info fields from a lookup result, using empty artist, album and
 * year when the result is null, then replaces dialog 3 with dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111190$16 implements TrackInfoCallback {

    final Radio111190 outer;
    final AudioItem track;

    Radio111190$16(Radio111190 radio, AudioItem audioitem) {
        super();
        outer = radio;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = track.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.prepareTrackInfoDialog();
        // The flag is set between the two prepare calls, so only the second one runs with
        // showingTrackInfo true before dialog 2 appears.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
