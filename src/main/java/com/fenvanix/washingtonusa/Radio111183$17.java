package com.fenvanix.washingtonusa;

final class Radio111183$17 implements Runnable {
    final /* synthetic */ Radio111183 radio;
    final /* synthetic */ AudioItem item;

    Radio111183$17(final Radio111183 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
		// Same steps as the track-info callback, except prepareTrackInfoDialog runs before the fields are set
		// and artist, album and year are always blank.
		radio.removeDialog(3);
        this.radio.clearTrackInfo();
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
		this.radio.prepareTrackInfoDialog();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
    }
}
