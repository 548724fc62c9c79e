package com.fenvanix.washingtonusa;

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
     * are blanked.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        final Radio111161 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(final Radio111161 playerActivity, final AudioItem audioItem) {
            this.radio = playerActivity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Remove the loading... dialog
            radio.removeDialog(3);

            radio.resetTrackInfo();

            // Unlike TrackInfoLoadedCallback, the views are refreshed here before the fields are
            // filled in.
            radio.refreshTrackInfoViews();

            radio.trackInfoTitle = this.item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
