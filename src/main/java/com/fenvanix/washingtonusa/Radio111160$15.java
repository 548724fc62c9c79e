/*
 * Listener for a stream-info lookup on one AudioItem: a result goes to the radio's showTrackInfo
 * with that item, and error codes -3 and -1 store the url in lastHtml while other codes are
 * ignored.
 */
package com.fenvanix.washingtonusa;

final class Radio111160$15 implements StreamInfoTask.Listener {
	final Radio111160 radio;
	final AudioItem item;

	Radio111160$15(Radio111160 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastStats stats) {
		this.radio.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
		case -3:
		case -1:
			this.radio.lastHtml = url;
			break;
		}
	}
}
