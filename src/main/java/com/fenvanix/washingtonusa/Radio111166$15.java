/*
 * Listener for a stream-stats lookup on one item: results go to showTrackInfo, and only error
 * codes -3 and -1 record their message.
 */
package com.fenvanix.washingtonusa;

final class Radio111166$15 implements StreamInfoTask.Listener {
    final Radio111166 activity;
    final AudioItem item;

    Radio111166$15(Radio111166 radio111166, AudioItem audioitem) {
        activity = radio111166;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastStats shoutcaststats) {
        activity.showTrackInfo(item, shoutcaststats);
    }

    @Override
    public final void onError(String s, int i) {
        // Other codes leave lastBad7Html unchanged.
        if (i == -3 || i == -1) {
            activity.lastBad7Html = s;
        }
    }
}
