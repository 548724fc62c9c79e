/*
 * Passes a stream info task's result for one audio item on to the radio's track info display.
 */
package com.fenvanix.washingtonusa;

final class Radio111204$15 implements StreamInfoTask.Listener {
	final Radio111204 radio;
	final AudioItem item;
	Radio111204$15(final Radio111204 radioArg, final AudioItem itemArg) {
		this.radio = radioArg;
		this.item = itemArg;
	}
	@Override
	public final void onResult(final ShoutcastStats result) {
		this.radio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String html, final int status) {
		// Other statuses leave lastBadHtml holding its previous value.
		if (status == -3 || status == -1) {
			this.radio.lastBadHtml = html;
		}
	}
}
