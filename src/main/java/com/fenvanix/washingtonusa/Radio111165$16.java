/*
 * Receives track details for one audio item, removes dialog 3 and the spinner, copies the details
 * into the activity's track-info fields, and then shows dialog 2 with them.
 */
package com.fenvanix.washingtonusa;

final class Radio111165$16
	implements TrackInfoCallback
{

	final Radio111165 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.stopSpinning();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, using only the item's title and description with
		// the other fields blank.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// There is no stream data on this path, so the field is cleared to stop an earlier value
		// from appearing.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showOrHideNotification();
		activity.showingTrackInfo = true;
		activity.hideOptionsIfShowing();
		activity.showDialog(2);
	}

	Radio111165$16(Radio111165 radio111165, AudioItem audioitem)
	{
		super();
		activity = radio111165;
		item = audioitem;
	}
}
