/*
 * Shows track info for one item without any lookup: artist, album, year and shoutcast text are
 * blanked, and only title and description come from the item.
 */
package com.fenvanix.washingtonusa;

final class Radio111168$17 implements Runnable {
	final Radio111168 outer;
	final AudioItem item;

	Radio111168$17(Radio111168 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopProgressAnimation();
		outer.startProgressAnimation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.countdownCloseTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
