/*
 * Listener that passes a track's stream statistics to the outer screen's track-info display, or
 * keeps the returned page text on some errors.
 */
package com.fenvanix.washingtonusa;

/** Shows the metadata found for a track. */
final class Radio111190$15 implements StreamInfoTask.Listener {
	final Radio111190 outer;
	final AudioItem track;

	Radio111190$15(Radio111190 rad, AudioItem audioItem) {
		super();
		outer = rad;
		track = audioItem;
	}

	@Override
	public final void onResult(ShoutcastStats result) {
		outer.showTrackInfo(track, result);
	}

	@Override
	public final void onError(String pageHtml, int errorCode) {
		// Only codes -3 and -1 store the page; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastPageHtml = pageHtml;
		}
	}
}
