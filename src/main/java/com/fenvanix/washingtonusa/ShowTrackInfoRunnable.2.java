package com.fenvanix.washingtonusa;

/**
 * Shows the item's own title and description with every other track field blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {

	private final Radio111172 radio;
	private final AudioItem item;

	ShowTrackInfoRunnable(Radio111172 _mainActivity, AudioItem _item) {
		radio = _mainActivity;
		item = _item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		
		radio.clearTrackInfoRequest();
		// The dialog is prepared here before the fields are set, unlike TrackInfoDisplayCallback.
		radio.prepareTrackInfoDialog();
		
		radio.trackTitle =
				item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = 
				item.description;
		
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;	
		radio.showDialog(2);

	}

}
