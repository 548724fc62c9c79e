/*
 * Runnable that shows the outer screen's track-info dialog from the track's title and description
 * alone, with every other info field blanked.
 */
package com.fenvanix.washingtonusa;

final class Radio111190$17
	implements Runnable
{

	Radio111190$17(Radio111190 radio, AudioItem audioitem)
	{
		super();
		outer = radio;
		track = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		// Prepared a second time so the dialog reflects the fields just set.
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio111190 outer;
	final AudioItem track;
}
