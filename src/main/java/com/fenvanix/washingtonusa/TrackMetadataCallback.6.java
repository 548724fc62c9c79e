package com.fenvanix.washingtonusa;

/**
 * Routes the metadata result for one item to the activity. Errors only store the response text.
 */
final class TrackMetadataCallback implements MetadataTask.Callback {
    final Radio111196 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio111196 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {

        radio.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // only these two error codes keep the response text
        if(responseCode == -3 || responseCode == -1)
            radio.lastBadHtml = html;
    }
}
