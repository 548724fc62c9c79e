package com.fenvanix.washingtonusa;

/**
 * Fills the track fields for one item, then shows dialog 2. Fields are set before
 * updateTrackInfoDisplay so the display shows this item.
 */
final class TrackInfoDisplayCallback implements TrackInfoCallback {
	
	private final Radio111172 radio;
	private final AudioItem item;

	TrackInfoDisplayCallback(
			Radio111172 _mainActivity,
			AudioItem _item)  {
		radio = _mainActivity;
		item = _item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo tinfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoRequest();	
		
		radio.trackTitle = item.title;
		
		// Without track info, the artist, album and year are blanked rather than left from the
		// previous track.
		if (tinfo != null) {
			radio.trackArtist = tinfo.artist;
			radio.trackAlbum = tinfo.album;
			radio.trackYear = tinfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		// The shoutcast field is always cleared, whether or not info arrived.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;	
		radio.prepareTrackInfoDialog();
		
		radio.showDialog(2);

	}

}
