/*
 * Resets the outer activity's track fields, fills them from the audio item and the optional
 * TrackInfo, then removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111188$16
	implements TrackInfoCallback
{

	Radio111188$16(Radio111188 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, while title and
		// description still come from the item.
		if(trackinfo != null)
		{
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Radio111188 outer;
	final AudioItem item;
}
