package com.fenvanix.washingtonusa;

/*
 * Receives the metadata lookup result for an audio item.
 */
final class Radio111186$15
    implements StreamInfoTask.Listener
{

    final Radio111186 radio;
    final AudioItem item;

    Radio111186$15(Radio111186 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastStats result)
    {
        // The item this lookup was started for is passed along with the result.
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int statuscode)
    {
        // Only these status codes keep the response.
        if(statuscode != -3 && statuscode != -1)
        {
            return;
        }
        // Any other status code leaves the previously stored HTML in place.
        radio.lastMetadataHtml = html;
    }
}
