package com.fenvanix.washingtonusa;

/**
 * Forwards MetadataLoader results for one AudioItem to Radio111172.
 */
final class MetadataCallback implements MetadataLoader.Callback {
	
	private final Radio111172 radio;
	private final AudioItem item;
	
	
	MetadataCallback(Radio111172 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;		
	}


	@Override
	public void onResult(TrackResult r) {
		radio.onTrackInfoReady(item, r);
	}


	@Override
	public void onStatus(String content, int result) {
		// Only results -3 and -1 store the content on the radio. Every other code is ignored.
		switch(result) {
		case -3:
			radio.lastBadHtml = content;
			break;
		case -1:
			radio.lastBadHtml = content;
			break;
		}
	}
	
}
