package com.fenvanix.washingtonusa;

    /**
     * Routes StreamInfoTask results for one item to the player activity. Each later error with
     * code -1 or -3 overwrites the previously kept HTML.
     */
    final class TrackMetadataCallback implements StreamInfoTask.Listener {
        final Radio111161 radio;
        final AudioItem item;

        TrackMetadataCallback(final Radio111161 playerActivity, final AudioItem audioItem) {
            radio = playerActivity;
            item = audioItem;
        }

        @Override
        public final void onResult(final ShoutcastStats shoutcastStats) {
            radio.showTrackInfo(item, shoutcastStats);
        }

        @Override
        public final void onError(final String badHtml, final int errorNum) {
            // Keep the raw HTML only for these two error codes
            switch (errorNum) {
                case -3:
                case -1:
                    radio.lastBadHtml = badHtml;
                    break;
            }
        }
    }
