package com.fenvanix.washingtonusa;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The common type of the track info lookups: a stream's status page (StreamInfoTask) and a
 * file's tags (AssetInfoTask, RemoteInfoTask). Activities keep the running one so that closing
 * the dialog can cancel it; a cancelled lookup calls back nothing. Its parameters are Objects
 * so that a lookup kept as a plain TrackInfoTask runs whichever way execute is called.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
	/** Connect and read timeout of a network lookup, in milliseconds. */
	static final int TIMEOUT = 15000;

	static URLConnection open(String address) throws IOException {
		URLConnection connection = new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}
}
