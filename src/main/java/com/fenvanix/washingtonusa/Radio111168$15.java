/*
 * Listens for a stream statistics fetch for one item; a result starts that item's track info
 * lookup, and some errors keep the fetched HTML.
 */
package com.fenvanix.washingtonusa;

final class Radio111168$15 implements StreamInfoTask.Listener {
	final Radio111168 outer;
	final AudioItem item;

	Radio111168$15(Radio111168 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastStats result)
	{
		outer.startTrackInfoLookup(item, result);
	}

	@Override
	public final void onError(String htmlFetched, int code)
	{
		// Only codes -3 and -1 store the HTML on the outer object; other error codes are ignored.
		if (code == -3 ||
				code == -1)
		{
			outer.lastFetchedHtml = htmlFetched;
		}
	}
}
