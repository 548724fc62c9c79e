/*
 * Runnable that replaces dialog 3 with dialog 2 showing only the item's title and description,
 * with the artist, album, year and Shoutcast fields blank.
 */
package com.fenvanix.washingtonusa;

final class Radio111195$17
    implements Runnable
{

    final Radio111195 activity;
    final AudioItem item;

    Radio111195$17(Radio111195 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfo();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // prepareTrackInfo runs again here because its first call came before the fields were
        // filled.
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
