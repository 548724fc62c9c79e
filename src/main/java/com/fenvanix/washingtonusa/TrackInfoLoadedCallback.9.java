package com.fenvanix.washingtonusa;

final class TrackInfoLoadedCallback implements TrackMetadataListener {
	final Radio111202 owner;
	final AudioItem track;
	
	TrackInfoLoadedCallback(Radio111202 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata mdv) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackTitle = track.title;
		if (mdv != null) {
			owner.trackArtist = mdv.artist;
			owner.trackAlbum = mdv.album;
			owner.trackYear = mdv.year;
		} else
			owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		owner.updateTrackDisplay();
		owner.showingTrackInfo = true;
		owner.refreshSeekBar();
		owner.showDialog(2);
	}
}
