/*
 * Listener for one track that forwards a stream-info result to showTrackInfo on the given
 * Radio111184; on error it keeps the message in lastBadHtml, but only for two specific error
 * codes.
 */
package com.fenvanix.washingtonusa;

final class Radio111184$15
implements StreamInfoTask.Listener {
	final Radio111184 radio;
	final AudioItem track;

	Radio111184$15(Radio111184 radio,
			AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onResult(ShoutcastStats result) {
		this.radio.showTrackInfo(
				this.track,
				result
				);
	}

	@Override
	public final void onError(
			String errorMsg,
			int errorCode) {
		// Only error codes -3 and -1 store the message; any other code is ignored and lastBadHtml
		// keeps its previous value.
		if (errorCode == -3 ||
				errorCode == -1) {
			radio.lastBadHtml = errorMsg;
		}
	}

}
