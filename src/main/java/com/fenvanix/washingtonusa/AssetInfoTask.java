/*
 * Reads the tags of an asset file: doInBackground opens a buffered stream on the
 * AssetFileDescriptor passed first, TrackInfo.read parses it, and onPostExecute hands the result
 * to the callback.
 */
package com.fenvanix.washingtonusa;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a file among the app's assets. */
public class AssetInfoTask extends TrackInfoTask<TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... descriptors) {
		try (InputStream in = new BufferedInputStream(((AssetFileDescriptor) descriptors[0]).createInputStream())) {
			return TrackInfo.read(in);
		} catch (IOException e) {
			// An IOException while reading yields null, which the callback still receives.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
