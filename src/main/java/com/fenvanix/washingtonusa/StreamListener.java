package com.fenvanix.washingtonusa;

/**
 * Listens for the stream info task to finish and passes
 * the result on to the radio.
 * 
 */
final class StreamListener implements StreamInfoTask.Listener {

	final Radio111176 radio;

	final AudioItem item;
	
	/**
	 * Instantiates a StreamListener.
	 */
	StreamListener(
			Radio111176 radio, 
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.fenvanix.washingtonusa.StreamInfoTask.Listener#onLoaded(com.fenvanix.washingtonusa.ShoutcastStats)
	 */
	@Override
	public final void onResult(
			ShoutcastStats stats) {
		// The AudioItem captured at construction is passed on along with the stats.
		radio.showTrackInfo(this.item, stats);
	}

	/* (non-Javadoc)
	 * @see com.fenvanix.washingtonusa.StreamInfoTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(
			String html, 
			int responseCode) {
		
		// Only codes -3 and -1 store the HTML. Every other code is ignored, and lastBadHtml keeps
		// its earlier value.
		switch (responseCode) {
			case -3:
			case -1:
			
				// Keep the HTML that this stream returned
				radio.lastBadHtml = html;

				break;
		}
	}
}
