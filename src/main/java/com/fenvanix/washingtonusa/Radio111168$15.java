package com.fenvanix.washingtonusa;

final class Radio111168$15 implements MetadataTask.Callback {
	final Radio111168 outer;
	final AudioItem item;

	Radio111168$15(Radio111168 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		outer.handleTrackResult(item, result);
	}

	@Override
	public final void onFetched(String htmlFetched, int code)
	{
		// The fetched HTML is kept only for codes -3 and -1; for all other codes it is dropped.
		if (code == -3 ||
				code == -1)
		{
			outer.lastFetchedHtml = htmlFetched;
		}
	}
}
