package com.fenvanix.washingtonusa;

final class Radio111165$16
	implements TrackInfoCallback
{

	final Radio111165 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		this$0.stopSpinning();
		this$0.trackInfoTitle = val$item.title;
		// With no info, artist, album and year are cleared to empty strings so values from an
		// earlier track are not shown.
		if (info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared here, whatever info holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showOrHideNotification();
		// All trackInfo fields are set before showDialog(2), which comes last.
		this$0.showingTrackInfo = true;
		this$0.hideOptionsIfShowing();
		this$0.showDialog(2);
	}

	Radio111165$16(Radio111165 radio111165, AudioItem audioitem)
	{
		super();
		this$0 = radio111165;
		val$item = audioitem;
	}
}
