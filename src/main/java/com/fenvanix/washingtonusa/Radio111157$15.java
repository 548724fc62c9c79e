package com.fenvanix.washingtonusa;

/**
 * Listener for the stream info task of a given AudioItem object.
 */
final class Radio111157$15 implements StreamInfoTask.Listener {
final Radio111157 radio;
/**
 * The item the stats request was made for; it is handed back together with the result.
 */
final AudioItem item;

Radio111157$15(Radio111157 radio, AudioItem item)
{
    this.radio = radio;
    this.item = item;
}

@Override
public final void onResult(ShoutcastStats stats)
{
	// Pass the result on to the activity:
	radio.showTrackInfo(item, stats);
}

@Override
public final void onError(String pageHtml, int whichError)
{
    // Only error codes -3 and -1 keep the page content.
    switch (whichError) {
        case -3:
        case -1:
            // This overwrites any page kept earlier, so only the latest failing page remains.
            radio.lastBadPageHtml = pageHtml;
            break;
    }
}
}
