package com.fenvanix.washingtonusa;

    /**
     * Fills the activity's track info fields from a lookup and shows dialog 2. A null result still
     * shows it, with only title and description.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio111161 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(final Radio111161 playerActivity, final AudioItem audioItem) {
            this.radio = playerActivity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Remove the loading... dialog
            radio.removeDialog(3);

            // Reset first so no field from an earlier track survives; the shoutcast field is
            // always blank on this path.
            radio.resetTrackInfo();

            radio.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum  = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";

            radio.trackInfoDescription = this.item.description;

            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.refreshTrackInfoViews();
            // Shown last, after the fields and views are updated.
            radio.showDialog(2);
        }
    }
