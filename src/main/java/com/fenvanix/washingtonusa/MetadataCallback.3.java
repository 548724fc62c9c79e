package com.fenvanix.washingtonusa;

final class MetadataCallback implements MetadataReader.Listener {
	final Radio111202 owner;
	final AudioItem track;
	
	MetadataCallback(Radio111202 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.showTrackInfo(track, info);
	}

	@Override
	public final void onFailure(String htmlString, int responseCode) {
		// Only codes -3 and -1 keep the HTML on the owner. Other failures are ignored.
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastBadHtml = htmlString;
			break;
		default:
			break;
		}
	}
}
