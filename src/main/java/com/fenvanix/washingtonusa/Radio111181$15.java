/*
 * Listener tied to one activity and one audio item: a result is passed to the activity's
 * showTrackInfo together with that item.
 */
package com.fenvanix.washingtonusa;

final class Radio111181$15 implements StreamInfoTask.Listener {
    final Radio111181 activity;
    final AudioItem thisAudioItem;

     Radio111181$15(Radio111181 activity, AudioItem audioItem)
    {
        this.activity = activity;
        thisAudioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastStats result)
    {
        this.activity.showTrackInfo(this.thisAudioItem, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 keep the returned html on the activity; every other code is
        // ignored.
        switch (code) {
            default:
                break;
            case -1:
            case -3:
                this.activity.lastHtml = html;
                break;
        }
    }
}
