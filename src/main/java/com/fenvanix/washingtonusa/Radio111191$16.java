/*
 * Callback for the track info lookup of one item: it removes dialog 3, fills the radio's track
 * info fields from the result and the item, and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111191$16 implements TrackInfoCallback
{
	final Radio111191 radio;
	final AudioItem item;

	Radio111191$16(Radio111191 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();

        radio.trackInfoTitle = item.title;

        if (result != null)
        {
        	radio.trackInfoArtist = result.artist;
        	radio.trackInfoAlbum = result.album;
        	radio.trackInfoYear = result.year;
        }
        else
        {
        	// A null result still opens the dialog, with the artist, album and year left empty.
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Every field is set before prepareTrackInfoDialog and showDialog(2), so they see this item's values.
        radio.prepareTrackInfoDialog();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
