/*
 * Shows dialog 2 for one item without any lookup data: it removes dialog 3, sets the title and
 * description from the item, leaves the other fields empty and opens the dialog.
 */
package com.fenvanix.washingtonusa;

final class Radio111191$17 implements Runnable
{
	final Radio111191 radio;
	final AudioItem item;

	Radio111191$17(Radio111191 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
        // The first prepareTrackInfoDialog call comes before the fields are set; this second call
        // runs after them, so it sees this item's values.
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }
}
