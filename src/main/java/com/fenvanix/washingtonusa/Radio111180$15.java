/*
 * Receives the outcome of a stream info lookup for one audio item: a result goes to the radio
 * screen's showTrackInfo, and on error codes -3 and -1 the HTML is kept in lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111180$15 implements StreamInfoTask.Listener {
	final Radio111180 radio;
	final AudioItem item;
	
	Radio111180$15(Radio111180 inst, AudioItem audioItem) {
		radio = inst;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastStats trackResult) {
		radio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
