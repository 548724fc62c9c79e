/*
 * Listener for the stream info request of one item: a result shows track info on the radio screen,
 * and an error whose source is -3 or -1 keeps the returned HTML in lastBadHtml.
 */
package com.fenvanix.washingtonusa;

final class Radio111191$15 implements StreamInfoTask.Listener
{
	final Radio111191 radio;
	final AudioItem item;

	Radio111191$15(Radio111191 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastStats result)
    {
		radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int source)
    {
    	if ((source == -3) || (source == -1))
    	{
    		radio.lastBadHtml = html;
    	}
    }
}
