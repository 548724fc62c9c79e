/*
 * Forwards a StreamInfoTask result for the captured item to owner.showTrackInfo; on error it may
 * keep the returned html on the owner.
 */
package com.fenvanix.washingtonusa;

final class Radio111198$15 implements StreamInfoTask.Listener {
    final Radio111198 owner;
    final AudioItem item;

    Radio111198$15(Radio111198 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStats result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store html in lastHtml; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
        }
    }
}
