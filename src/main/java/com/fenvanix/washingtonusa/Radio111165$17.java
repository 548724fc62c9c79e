/*
 * Runs as a fallback that shows dialog 2 for one audio item using only its title and description,
 * clearing the artist, album, year and stream fields after removing dialog 3 and the spinner.
 */
package com.fenvanix.washingtonusa;

final class Radio111165$17
	implements Runnable
{
	final Radio111165 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopSpinning();
		activity.hideOptionsIfShowing();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showOrHideNotification();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Radio111165$17(Radio111165 radio111165, AudioItem audioitem)
	{
		super();
		activity = radio111165;
		item = audioitem;
	}
}
