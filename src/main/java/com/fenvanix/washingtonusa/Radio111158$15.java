/*
 * Receives StreamInfoTask outcomes for one AudioItem: a result goes to showTrackInfo for that
 * item, and error codes -3 and -1 store the returned html in lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111158$15 implements StreamInfoTask.Listener {
	final Radio111158 radio;
	final AudioItem item;

	Radio111158$15(Radio111158 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onError(String html, int errorCode) {
                if ((errorCode == -3) || (errorCode == -1))
                {
                    this.radio.lastBadHtml = html;
                }
	}
	@Override
	public final void onResult(ShoutcastStats trackResult) {
            this.radio.showTrackInfo(this.item, trackResult);
	}
}
