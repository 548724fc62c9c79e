/*
 * Listener that shows the stream stats it receives in the activity's track info; on an error,
 * keeps the message in lastBadPageHtml only when the code is -3 or -1.
 */
package com.fenvanix.washingtonusa;

final class Radio111156$15 implements StreamInfoTask.Listener {
    final Radio111156 activity;
	final AudioItem item;

    Radio111156$15(final Radio111156 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastStats result) {
        activity.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(final String message, final int amount) {
        if (amount == -3 || amount == -1) {
        	activity.lastBadPageHtml = message;
        }
    }
}
