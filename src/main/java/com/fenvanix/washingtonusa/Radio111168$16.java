/*
 * Takes a track info lookup result for one item, closes dialog 3, fills the outer's track info
 * fields, starts the close countdown and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111168$16 implements TrackInfoCallback {
	final Radio111168 outer;
	final AudioItem item;

	Radio111168$16(Radio111168 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);

		outer.stopProgressAnimation();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier lookup are not
		// shown.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.countdownCloseTrackInfo();

		outer.showingTrackInfo = true;
		outer.startProgressAnimation();
		outer.showDialog(2);
	}
}
