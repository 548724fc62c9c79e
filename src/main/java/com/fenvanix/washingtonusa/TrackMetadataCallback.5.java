package com.fenvanix.washingtonusa;

/**
 * Forwards metadata for one item to the activity; on errors it only keeps the HTML response.
 */
final class TrackMetadataCallback implements MetadataTask.Callback 
{
	final Radio111194 radio;
	final AudioItem item;
	
    TrackMetadataCallback(Radio111194 radio, AudioItem item)
    { 
    	this.radio = radio;
    	this.item = item;
    }
	
	@Override
	public void onMetadataReceived(TrackResult trackResult) 
	{
		radio.handleTrackMetadata(item, trackResult);
	}

	@Override
	public void onMetadataError(String html, int errCode) 
	{
		// The response is kept only for the error codes -3 and -1.
		if ((errCode == -3) 
				|| (errCode == -1))
		{
			// Other error codes leave the previous value in place.
			radio.lastBad7Html = html;
		}
	}
}
