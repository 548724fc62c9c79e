package com.fenvanix.washingtonusa;

final class StreamInfoListener implements StreamInfoFetcher.Listener {

	final Radio111167 radio; final AudioItem item;

	StreamInfoListener(Radio111167 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.onStreamInfoReceived(item, streamInfo);
	}

	@Override
	public final void onStreamInfoError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the returned html; other errors are ignored.
		if ((responseCode == -3) || (responseCode == -1)) radio.lastBadHtml = html;
	}

}
