package com.fenvanix.washingtonusa;

/**
 * Shows the track info dialog once track details have been retrieved
 * 
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio111187 owner;
	final AudioItem audioItem;

	TrackInfoLoadedCallback(final Radio111187 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the pending task cancelled before dialog 2 opens, so the two
		// never show together.
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// The message is built from the fields set above, so they must be assigned first.
		owner.updateTrackInfoMessage();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
