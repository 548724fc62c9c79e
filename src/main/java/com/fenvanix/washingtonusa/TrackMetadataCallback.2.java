package com.fenvanix.washingtonusa;

final class TrackMetadataCallback implements TrackMetadataFetcher.Callback {
	final Radio111163 radio;
	final AudioItem item;

	TrackMetadataCallback(Radio111163 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Success callback.
	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String bad, int errCode) {
		// Only codes -3 and -1 keep the rejected text in lastBadHtml; all other codes are ignored.
		switch (errCode) {
		case -3:
		case -1:
			radio.lastBadHtml = bad;
		}
	}
}
