package com.fenvanix.washingtonusa;

/**
 * Handles responses to StreamInfoTasks
 * 
 */
final class StreamInfoListener implements StreamInfoTask.Listener
{
	final Radio111187 owner;
	final AudioItem audioItem;

	StreamInfoListener(final Radio111187 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStatsLoaded(final ShoutcastStats shoutcastStats)
	{
		owner.showStreamInfo(audioItem, shoutcastStats);
	}

	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Only codes -3 and -1 keep the returned HTML on the owner. All other errors are ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
