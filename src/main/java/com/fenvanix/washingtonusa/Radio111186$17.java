/*
 * Runnable that fills the track-info fields from the item alone and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

/*
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio111186$17
    implements Runnable
{

    final Radio111186 radio;
    final AudioItem item;

    Radio111186$17(Radio111186 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Artist, album, year and the Shoutcast field are cleared, so dialog 2 shows only the
        // item's title and description.
        radio.removeDialog(3);
        radio.stopCheckingTrackInfo();
        radio.releaseTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.releaseTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
