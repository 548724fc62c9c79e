/*
 * Listener bound to one audio item that passes stream stats to the outer Radio111201 for display
 * and keeps the returned HTML when an error has status -3 or -1.
 */
package com.fenvanix.washingtonusa;

final class Radio111201$15 implements StreamInfoTask.Listener {

	final Radio111201 outer;
	final AudioItem item;

	Radio111201$15(final Radio111201 radio,
                               final AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	// StreamInfoTask.Listener implementation
	
	@Override
	public final void onError(final String html, int httpStatus) {
		
		// Other status values leave lastBadHtml unchanged.
		if ((httpStatus == -3) ||
				(httpStatus == -1)) {
			
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(final ShoutcastStats stats) {
		
		outer.showTrackInfo(item, stats);
	}

}
