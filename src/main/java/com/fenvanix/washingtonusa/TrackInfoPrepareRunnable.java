/*
 * Runnable that removes dialog 3, refreshes the track display, and fills the radio's track-info
 * fields from the item's title and description with the other fields blanked; it then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

//
// Runnable to prepare the trackinfo popup
//
final class TrackInfoPrepareRunnable implements Runnable
{
	final Radio111203 radio;
	final AudioItem item;

	TrackInfoPrepareRunnable(Radio111203 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.updateTrackPlaying();
		radio.updateTrackInfoBuffering();

		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;

		// Called again after the fields are reset, so the buffering view reflects the new title
		// and description.
		radio.updateTrackInfoBuffering();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
