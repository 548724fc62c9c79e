/*
 * Fills Radio111192's track-info fields using only the item's title and description, with artist,
 * album, year and Shoutcast blank. It first removes dialog 3, then marks track info as showing and
 * shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111192$17 implements Runnable
{
    final Radio111192 outer;
    final AudioItem item;

    Radio111192$17(Radio111192 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
