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
        Radio111191.access$5200(radio);
		Radio111191.access$5400(radio);
    	// No lookup result exists here, so only the title and description come from the item and
    	// the rest are blank.
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
        Radio111191.access$5000(radio);
        radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }
}
