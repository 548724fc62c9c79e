/*
 * Listener that ties one audio item to the radio activity, so a stream-info result shows that
 * item's track info and some errors are kept on the radio.
 */
package com.fenvanix.washingtonusa;

final class Radio111183$15 implements StreamInfoTask.Listener {
    final /* synthetic */ Radio111183 radio;
    final /* synthetic */ AudioItem item;

    Radio111183$15(final Radio111183 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
	public final void onError(final String message, final int code) {
    	// Other error codes are ignored, so lastBad7Html keeps its earlier value.
    	if ((code == -3) || (code == -1)) {
    		radio.lastBad7Html = message;
    	}
    }
    
	@Override
	public final void onResult(final ShoutcastStats stats) {
		radio.showTrackInfo(this.item, stats);
	}
}
