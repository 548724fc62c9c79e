/*
 * Fills the activity's track info fields for one audio item from a TrackInfo result, then shows
 * dialog id 2 after removing dialog id 3 and unregistering the stream scanner.
 */
package com.fenvanix.washingtonusa;

final class Radio111171$16 implements TrackInfoCallback
{
	
	final Radio111171 radio;
	final AudioItem item;
	
	Radio111171$16(Radio111171 r, AudioItem i)
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		
		radio.unregisterStreamScanner();
		
		radio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// The Shoutcast field is always cleared on this path, while title and description always
		// come from the item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.setTrackInfoDialogFields();
		radio.showingTrackInfo = true;
		
		radio.updateNowPlayingTrackInfo();
		
		radio.showDialog(2);
	}
}
