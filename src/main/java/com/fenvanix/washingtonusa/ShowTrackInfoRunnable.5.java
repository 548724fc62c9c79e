package com.fenvanix.washingtonusa;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio111202 owner;
	final AudioItem track;
	
	ShowTrackInfoRunnable(Radio111202 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.refreshSeekBar();
		owner.trackTitle = track.title;
		owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		owner.updateTrackDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}
}
