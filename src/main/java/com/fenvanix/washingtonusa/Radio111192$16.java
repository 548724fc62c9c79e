/*
 * Fills Radio111192's track-info fields for one AudioItem after a TrackInfo lookup, then shows
 * them. It removes dialog 3, resets the fields, takes the title and description from the item and
 * the artist, album and year from the lookup, and then shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111192$16 implements TrackInfoCallback
{
    final Radio111192 outer;
    final AudioItem item;

    Radio111192$16(Radio111192 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null lookup still shows the dialog, with blank artist, album and year.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.trackInfoShowing = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
