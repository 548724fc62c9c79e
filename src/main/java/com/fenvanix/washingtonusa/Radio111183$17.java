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
		// Same steps as the track-info callback, except access$5400 runs before the fields are set
		// and artist, album and genre are always blank.
		radio.removeDialog(3);
        Radio111183.access$5200(this.radio);
		Radio111183.access$5400(this.radio);
		this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoGenre = "";
        this.radio.infoComment = "";
        this.radio.infoDescription = this.item.description;
		Radio111183.access$5000(this.radio);
		this.radio.trackInfoShown = true;
		this.radio.showDialog(2);
    }
}
