/*
 * Closes dialog 3, fills the activity's track-info fields for one AudioItem, then shows dialog 2.
 * Artist, album and year come from the TrackInfo, or are blank when it is null; the title and
 * description always come from the item, and the Shoutcast field is always cleared.
 */
package com.fenvanix.washingtonusa;

final class Radio111182$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields must be set before the dialog is prepared, or
        // they show old values.
        radio.prepareTrackInfoDialog();
        // The dialog is prepared a second time once showingTrackInfo is true.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio111182 radio;
    final AudioItem item;

    Radio111182$16(Radio111182 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
