/*
 * Shows dialog 2 without any lookup after closing dialog 3: only the item's title and description
 * are filled in, and the artist, album, year and Shoutcast fields are blanked.
 */
package com.fenvanix.washingtonusa;

final class Radio111182$17
    implements Runnable
{

    final Radio111182 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The first prepare call ran with the reset values; this call sees the new fields.
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio111182$17(Radio111182 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
