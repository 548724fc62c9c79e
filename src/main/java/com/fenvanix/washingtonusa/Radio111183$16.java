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
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		Radio111183.access$5200(radio);
		radio.infoTitle = item.title;
		// With null info, the fields are blanked so values from an earlier item do not show.
		if (info != null) {
			radio.infoArtist = info.artist;
			radio.infoAlbum = info.album;
			radio.infoGenre = info.genre;
		}
		else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoGenre = "";
		}
		// The comment is always cleared. Title and description always come from the item.
		radio.infoComment = "";
		radio.infoDescription = item.description;
		Radio111183.access$5000(radio);
		radio.trackInfoShown = true;
		Radio111183.access$5400(radio);
		radio.showDialog(2);
	}
}
