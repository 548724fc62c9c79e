package com.fenvanix.washingtonusa;

final class Radio111179$17
    implements Runnable {
	
    final Radio111179 radio;
    final AudioItem item;

    Radio111179$17(Radio111179 this$0, AudioItem audioitem)
    {
        radio = this$0;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's own title and description. Artist, album, year and the
     * shoutcast field are blanked first.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio111179.access$5200(radio);
        Radio111179.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio111179.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
