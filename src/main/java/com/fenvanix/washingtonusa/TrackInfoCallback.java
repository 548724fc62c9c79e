package com.fenvanix.washingtonusa;

/** Receives a file's tags on the main thread; null when the file could not be read or has no tag. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
