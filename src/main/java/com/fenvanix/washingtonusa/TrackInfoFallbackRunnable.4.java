package com.fenvanix.washingtonusa;

final class TrackInfoFallbackRunnable implements Runnable 
{
	final Radio111194 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio111194 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		// If the track info service fails for some reason,
		// show the track info that we have anyway.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Unlike TrackInfoLoadCallback, the views are updated right after the reset, before the
		// fields below are set.
		radio.updateTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.constructTrackDetailMessage();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
