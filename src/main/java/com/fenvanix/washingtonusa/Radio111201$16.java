/*
 * Callback bound to one audio item that removes dialog 3 and resets the outer track fields. It
 * fills them from the item's title and description and from the received info, then shows dialog
 * 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111201$16 implements TrackInfoCallback {

	final Radio111201 outer;
	final AudioItem item;
	
	Radio111201$16(final Radio111201 radio,
                               final AudioItem item) {
		outer = radio;
		this.item = item;
	}

	// TrackInfoCallback implementation

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		outer.removeDialog(3);

		outer.clearTrackInfo();

		outer.trackTitle = item.title;

		if (info != null) {

			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;

		} else {

			// A null info blanks these fields rather than leaving earlier values in place.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.refreshTrackInfo();

		outer.showingTrackInfo = true;

		outer.refreshTrackInfo();

		outer.showDialog(2);
	}
}
