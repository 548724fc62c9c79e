/*
 * Receives the result of a StreamInfoTask for one AudioItem: on success it passes the stats and
 * that item to the owner's showTrackInfo, and on some errors it keeps the returned html on the
 * owner.
 */
package com.fenvanix.washingtonusa;

final class Radio111159$15
implements StreamInfoTask.Listener
{
    final Radio111159 owner;
    final AudioItem item;
    
    Radio111159$15(Radio111159 r,
                        AudioItem audioItem) {
        this.owner=r;
        this.item=audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the html in owner.lastBadHtml; any other code is
        // ignored.
        switch(errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml=html;
                break;
                
            default: }
    }

    @Override
    public final void onResult(ShoutcastStats shoutcastStats) {
        owner.showTrackInfo(item, shoutcastStats);
    }
}
