/*
 * Listens for a stream-info lookup on one audio item: a result is passed to the activity to show,
 * and error codes -3 and -1 keep the returned text in the activity's lastBadHtml, while other
 * errors are ignored.
 */
package com.fenvanix.washingtonusa;

final class Radio111165$15
	implements StreamInfoTask.Listener
{

	final Radio111165 activity;
	final AudioItem item;

	@Override
	public final void onResult(ShoutcastStats result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		default:
			return;

		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		}
	}

	Radio111165$15(Radio111165 radio111165, AudioItem audioitem)
	{
		super();
		activity = radio111165;
		item = audioitem;
	}
}
