/*
 * Stream-info listener for one audio item: a result goes to the Radio111185 object to show
 * Shoutcast info for that item, and an error keeps the HTML there only for codes -1 and -3.
 */
package com.fenvanix.washingtonusa;

final class Radio111185$15 implements StreamInfoTask.Listener {
    final Radio111185 radio;
    final AudioItem item;

    Radio111185$15(Radio111185 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStats result) {
        // Use the metadata loaded
        radio.showShoutcastInfo(item, result);
    }

    @Override
    public final void onError(String html, int focus) {
        // Only these two codes keep the HTML.
        switch(focus) {
            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }
}
