package com.fenvanix.washingtonusa;

final class MetadataCallback implements MetadataFetcher.Listener {

	
	
	final Radio111199 radio;
	final AudioItem item;
	
	
	
	MetadataCallback(Radio111199 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata md) {
		radio.showTrackInfo(item, md);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the response text; all other codes are dropped without any
		// effect.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}
	
}
