package com.fenvanix.washingtonusa;

final class Radio111165$17
	implements Runnable
{
	final Radio111165 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.stopSpinning();
		this$0.hideOptionsIfShowing();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showOrHideNotification();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio111165$17(Radio111165 radio111165, AudioItem audioitem)
	{
		super();
		this$0 = radio111165;
		val$item = audioitem;
	}
}
