/*
 * Passes stream stats from a StreamInfoTask to radio.showTrackInfo for the captured item, and on
 * error code -3 or -1 only keeps the HTML in radio.lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111197$15 implements StreamInfoTask.Listener {
	final Radio111197 radio;
	final AudioItem item;
	Radio111197$15(Radio111197 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(final ShoutcastStats result) {
		radio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String html, final int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
				radio.lastBadHtml = html;
		}
	}
}
