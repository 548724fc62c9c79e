/*
 * Receives a StreamInfoTask outcome for one AudioItem on behalf of Radio111192: it shows a result
 * through showTrackInfo and keeps the error HTML in lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111192$15 implements StreamInfoTask.Listener
{
    final Radio111192 outer;
    final AudioItem item;

    Radio111192$15(com.fenvanix.washingtonusa.Radio111192 outer, com.fenvanix.washingtonusa.AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStats streamInfo)
    {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int error)
    {
        // Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
        if ((error == -3) || (error == -1))
        {
            outer.lastBadHtml = html;
        }
    }
}
