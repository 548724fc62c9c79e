/*
 * Fills the activity's track-info fields from a lookup result and then shows dialog 2.
 */
package com.fenvanix.washingtonusa;

/*
 * Shows the track info dialog once the track info lookup has finished.
 */
final class Radio111186$16
    implements TrackInfoCallback
{

    final Radio111186 radio;
    final AudioItem item;

    Radio111186$16(Radio111186 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and checking stopped before the fields are set, and dialog 2 is
        // shown last so it reads them; a null trackinfo leaves artist, album and year empty.
        radio.removeDialog(3);
        radio.stopCheckingTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.releaseTrackInfo();
        radio.showingTrackInfo = true;
        radio.releaseTrackInfo();
        radio.showDialog(2);
    }
}
