/*
 * Fills the track info fields of Radio111158 for one AudioItem and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item; artist, album and year come from the
 * callback's TrackInfo, or become empty strings when it is null.
 */
package com.fenvanix.washingtonusa;

final class Radio111158$16 implements TrackInfoCallback {
	final Radio111158 radio;
	final AudioItem item;

	Radio111158$16(Radio111158 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoDisplay();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoView();
		this.radio.showDialog(2);
	}
}
