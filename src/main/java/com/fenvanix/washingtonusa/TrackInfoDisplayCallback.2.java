package com.fenvanix.washingtonusa;

//
// Implements the callback to display the trackinfo popup
//
final class TrackInfoDisplayCallback implements TrackInfoCallback
{
	final Radio111203 radio;
	final AudioItem item;

	TrackInfoDisplayCallback(Radio111203 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.updateTrackPlaying();

		radio.trackInfoTitle = this.item.title;
		// A null info leaves artist, album and year as empty strings instead of stale values.
		if ( info != null )
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;

		radio.startIntentLineStreaming();

		radio.showingTrackInfo = true;
		radio.updateTrackInfoBuffering();
		radio.showDialog(2);
	}
}
