package com.fenvanix.washingtonusa;

/**
 * Passes metadata results for one item to its owner.
 */
final class TrackInfoLoadCallback implements MetadataTask.Callback {
    final Radio111189 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Radio111189 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String cachedHtml, int statusCode) {
        // Only the status codes -3 and -1 keep the returned HTML.
        switch (statusCode) {
        	case -3:
        	case -1:
        	  owner.lastBadHtml = cachedHtml;
           default:
        }
    }
}
