/*
 * Receives the StreamInfoTask outcome for one AudioItem: a result goes to the activity's
 * showTrackInfo, and an error message is kept in lastHtml only for error types -3 and -1.
 */
package com.fenvanix.washingtonusa;

final class Radio111182$15
    implements StreamInfoTask.Listener
{

    final Radio111182 radio;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastStats trackResult)
    {
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String exceptionMsg, int errorType)
    {
        if(errorType != -3 && errorType != -1)
            return;
        radio.lastHtml = exceptionMsg;
    }

    Radio111182$15(Radio111182 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
