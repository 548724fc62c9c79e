/*
 * Callback that fills the radio's track-info fields from the captured item and the looked-up info,
 * then removes dialog 3 and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111183$16 implements TrackInfoCallback {
	final /* synthetic */ Radio111183 radio;
	final /* synthetic */ AudioItem item;

	Radio111183$16(final Radio111183 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
