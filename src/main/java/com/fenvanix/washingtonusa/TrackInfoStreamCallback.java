/*
 * Passes stream stats results straight to the radio screen's showTrackInfo.
 */
package com.fenvanix.washingtonusa;

final class TrackInfoStreamCallback implements StreamInfoTask.Listener {
	final Radio111205 radio;
	final AudioItem item;
	
	TrackInfoStreamCallback(Radio111205 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastStats trackResult) {
		radio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String streamUrl, int error) {
		// Only codes -3 and -1 store the URL in lastCheckedUrl, and other codes are ignored.
		if (error == -3
			|| error == -1) {
			radio.lastCheckedUrl = streamUrl;
	    }
	}
}
