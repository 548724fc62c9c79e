/*
 * Receives the result of a stream info request for one audio item, passing the stats to the
 * activity's track info display and keeping the raw HTML for error codes -3 and -1.
 */
package com.fenvanix.washingtonusa;

final class Radio111171$15 implements StreamInfoTask.Listener
{	

	final Radio111171 radio;
	final AudioItem item;
	
	Radio111171$15(Radio111171 r, AudioItem i)
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void onResult(ShoutcastStats result)
	{
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, final int errorCode)
	{
		// Other error codes are ignored and leave lastBadHtml unchanged.
		switch (errorCode) 
		{
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
	}
}
