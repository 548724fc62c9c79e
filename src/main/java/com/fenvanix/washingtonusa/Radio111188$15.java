/*
 * Forwards the outcome of a stream info request for one audio item to the outer Radio111188,
 * passing results to showTrackInfo.
 */
package com.fenvanix.washingtonusa;

final class Radio111188$15
	implements StreamInfoTask.Listener
{
	Radio111188$15(Radio111188 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastStats trackresult)
	{
	     outer.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String error, int responseCode)
	{
       // Only codes -3 and -1 store the error text in lastBadHtml; other codes are dropped.
       if(responseCode != -3 && responseCode != -1) {
            return;
        }
       
       outer.lastBadHtml = error;
	}

	final Radio111188 outer;
	final AudioItem item;
}
