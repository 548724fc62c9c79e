package com.fenvanix.washingtonusa;

/**
 * Shows the track info dialog without retrieved track details
 * 
 */
final class NoTrackInfoRunnable implements Runnable
{
	final Radio111187 owner;
	final AudioItem audioItem;

	NoTrackInfoRunnable(final Radio111187 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is dropped and any running track info task cancelled before dialog 2 opens.
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.resetTrackInfoDialog();
		// The fields are filled before updateTrackInfoMessage, which reads them. Only the title
		// and description come from the item.
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoMessage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
