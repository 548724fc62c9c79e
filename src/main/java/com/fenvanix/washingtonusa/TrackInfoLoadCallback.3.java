package com.fenvanix.washingtonusa;

final class TrackInfoLoadCallback implements TrackInfoCallback 
{
	final AudioItem item;
	final Radio111194 radio;
	
	TrackInfoLoadCallback(Radio111194 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) 
	{
		// Dialog 3 is removed and dialog 2 is shown. A null trackInfo still shows the item's own
		// title and description.
		radio.removeDialog(3);
		radio.resetTrackInfo();		
		radio.trackInfoTitle = item.title;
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.constructTrackDetailMessage();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);			
	}
}
