package com.fenvanix.washingtonusa;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a file at a URL; only the tag at the file's start is downloaded. */
public class RemoteInfoTask extends TrackInfoTask<TrackInfo> {
	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... urls) {
		try (InputStream in = new BufferedInputStream(open((String) urls[0]).getInputStream())) {
			return TrackInfo.read(in);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
