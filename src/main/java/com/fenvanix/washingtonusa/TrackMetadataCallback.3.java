package com.fenvanix.washingtonusa;

/**
 * For status -3 or -1, records the url in lastFailedUrl; every other status is ignored.
 */
final class TrackMetadataCallback implements MetadataTask.Callback {
	final Radio111174 radio;
	final AudioItem item;
	TrackMetadataCallback(Radio111174 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override public final void onResult(TrackResult result) {
		radio.showTrackInfoDialog(item, result);
	}
	@Override public final void onStatus(String url,
										   int status) {
		switch (status) {
			case -3:
			case -1:
				radio.lastFailedUrl = url;
				break;
			default:
				break;
		}
	}
}
