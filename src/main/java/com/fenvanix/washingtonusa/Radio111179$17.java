/*
 * Shows dialog 2 for an audio item using only its title and description, with every other track
 * info field left empty.
 */
package com.fenvanix.washingtonusa;

final class Radio111179$17
    implements Runnable {
	
    final Radio111179 radio;
    final AudioItem item;

    Radio111179$17(Radio111179 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
