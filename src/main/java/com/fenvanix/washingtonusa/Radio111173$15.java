/*
 * Listener that hands the stream stats for one AudioItem to the activity's showTrackInfo, and on
 * error codes -3 and -1 keeps the returned html in activity.lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111173$15
implements StreamInfoTask.Listener {
    final Radio111173 activity;
    final AudioItem audioItem;

    Radio111173$15(Radio111173 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastStats shoutcastStats) {
        activity.showTrackInfo(this.audioItem, shoutcastStats);
    }

    @Override
    public final void onError(String html, int code) {
        // Any other code returns without changing lastBadHtml.
        if (code != -3 && code != -1) {
            return;
        }

        activity.lastBadHtml = html;
    }
}
