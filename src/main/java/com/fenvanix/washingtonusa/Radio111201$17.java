/*
 * Runnable bound to one audio item that removes dialog 3, shows only the item's title and
 * description with the other track fields blank, then shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111201$17 implements Runnable {

	final Radio111201 outer;
	final AudioItem item;

	Radio111201$17(final Radio111201 radio,
                               final AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshTrackInfo();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
