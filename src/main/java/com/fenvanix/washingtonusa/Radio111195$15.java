/*
 * Listener that hands stream statistics for one AudioItem to the activity's showTrackInfo, and on
 * error codes -1 or -3 keeps the error text in the activity's lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111195$15
    implements StreamInfoTask.Listener
{

    final Radio111195 activity;
    final AudioItem item;

    Radio111195$15(Radio111195 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStats trackresult)
    {
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
        return;
    }
}
