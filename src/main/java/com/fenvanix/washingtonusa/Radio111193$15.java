/*
 * Listens for a stream-info lookup on one AudioItem: a result goes to radio.showTrackInfo, and for
 * error codes -3 or -1 the returned HTML is kept in radio.lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111193$15 implements StreamInfoTask.Listener {
	final Radio111193 radio;
	final AudioItem item;

	Radio111193$15(Radio111193 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = html;
		}

	}
}
