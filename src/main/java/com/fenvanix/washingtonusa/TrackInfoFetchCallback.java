/*
 * Listener for one AudioItem's metadata lookup: a result goes to radio.fetchTrackInfo, and error
 * codes -3 and -1 store the HTML in radio.lastBadHtml; other codes are ignored.
 */
package com.fenvanix.washingtonusa;

//
// Callback receiving the result of a track metadata lookup.
//
final class TrackInfoFetchCallback implements StreamInfoTask.Listener
{
	TrackInfoFetchCallback(Radio111203 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastStats trackResult)
	{
		this.radio.fetchTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String html, int error)
	{
		if ( (error == -3)
		|| (error == -1) )
		{
			radio.lastBadHtml = html; 
		}
	}
		
	final Radio111203 radio;
	final AudioItem item;
}
