package com.fenvanix.washingtonusa;

import java.util.Locale;

/**
 * The figures of a Shoutcast v1 status page. empty() is one shared instance that stands for
 * "no figures": callers compare it by identity.
 */
public final class ShoutcastStats {
	private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

	/** STREAMSTATUS: non-zero when the source is on air. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastStats(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static ShoutcastStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses a page whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE. The title is the rest of the line, commas included.
	 * Returns null when the page has no body or its first six fields are not numbers.
	 */
	static ShoutcastStats parse(String page) {
		String lower = page.toLowerCase(Locale.ROOT);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] figures = new int[6];
		try {
			for (int i = 0; i < figures.length; i++) {
				figures[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ShoutcastStats(figures[0], figures[1], figures[2], figures[3], figures[4],
				figures[5], fields[6].trim());
	}
}
