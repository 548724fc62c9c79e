/*
 * Shows the track dialog for an item with only its title and description, blanking artist, album,
 * year and shoutcast, and replaces dialog 3 with dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111188$17
	implements Runnable
{

	Radio111188$17(Radio111188 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio111188 outer;
	final AudioItem item;
}
