package com.fenvanix.washingtonusa;

final class Radio111166$15 implements StreamInfoTask.Listener {
    final Radio111166 this$0;
    final AudioItem item;

    Radio111166$15(Radio111166 radio111166, AudioItem audioitem) {
        this$0 = radio111166;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastStats shoutcaststats) {
        this$0.showTrackInfo(item, shoutcaststats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBad7Html = s;
        }
    }
}
