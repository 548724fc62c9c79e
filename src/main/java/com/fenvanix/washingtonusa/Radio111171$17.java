/*
 * Shows the track info dialog for one audio item with only its title and description, clearing the
 * artist, album, year and Shoutcast fields.
 */
package com.fenvanix.washingtonusa;

final class Radio111171$17 implements Runnable
{
	
	final Radio111171 radio;
	final AudioItem item;
	
	Radio111171$17(Radio111171 r, AudioItem i)
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.unregisterStreamScanner();
		// Unlike the TrackInfoCallback path, the now-playing info is refreshed before these fields
		// are reset.
		radio.updateNowPlayingTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoDialogFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
