/*
 * Passes one audio item's stream-info result to the activity's track info dialog.
 */
package com.fenvanix.washingtonusa;

final class Radio111179$15
    implements StreamInfoTask.Listener {
    
    final Radio111179 radio;
    final AudioItem item;

    Radio111179$15(Radio111179 activity, AudioItem audioitem)
    {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastStats result)
    {
        radio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode) {
        case -2: 
        default:
            break;

        // Only error codes -1 and -3 keep the returned HTML on the activity; every other code is
        // ignored.
        case -3: 
        case -1: 
            radio.lastBad7Html = html;
            break;
        }
    }
}
