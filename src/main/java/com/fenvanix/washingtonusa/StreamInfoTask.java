package com.fenvanix.washingtonusa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast v1 status page, "7.html" in the stream's folder, and hands its
 * figures to the listener. A failed lookup calls onError with the stream URL and a code, then
 * onResult with ShoutcastStats.empty().
 */
public class StreamInfoTask extends TrackInfoTask<ShoutcastStats> {
	/** The page could not be read: no answer, refused, timed out. */
	public static final int ERROR_IO = -1;
	/** The server answered with an HTTP status other than 200. */
	public static final int ERROR_HTTP = -2;
	/** The page is not a v1 status page. */
	public static final int ERROR_PARSE = -3;

	/** The status page is a line of text; a server that streams audio instead is read no further. */
	private static final int MAX_PAGE = 8192;

	public interface Listener {
		void onResult(ShoutcastStats stats);

		void onError(String url, int errorCode);
	}

	private final Listener listener;
	private String url;
	private int errorCode;

	public StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	/** The stream URL up to its last '/', then "7.html". */
	static String statusUrl(String streamUrl) {
		return streamUrl.substring(0, streamUrl.lastIndexOf('/') + 1) + "7.html";
	}

	@Override
	protected ShoutcastStats doInBackground(Object... urls) {
		url = (String) urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) open(statusUrl(url));
			// v1 servers send the page only to a browser; any other client gets the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_HTTP;
				return null;
			}
			ShoutcastStats stats = ShoutcastStats.parse(read(connection.getInputStream()));
			if (stats == null) {
				errorCode = ERROR_PARSE;
			}
			return stats;
		} catch (IOException | RuntimeException e) {
			errorCode = ERROR_IO;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while (page.size() < MAX_PAGE && (count = in.read(buffer)) != -1) {
			page.write(buffer, 0, count);
		}
		in.close();
		return new String(page.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats) {
		if (stats == null) {
			listener.onError(url, errorCode);
			stats = ShoutcastStats.empty();
		}
		listener.onResult(stats);
	}
}
