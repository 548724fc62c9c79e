package com.fenvanix.washingtonusa;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** A file's tags, read from its ID3v2 tag. A missing frame reads as "". */
public final class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title == null ? "" : title;
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		// v2.4 keeps the year in a timestamp such as "2003-05-01"
		this.year = year == null ? "" : year.length() > 4 ? year.substring(0, 4) : year;
	}

	/**
	 * Reads the ID3v2.2, v2.3 or v2.4 tag at the start of a file. Returns null when the file
	 * starts with no such tag.
	 */
	static TrackInfo read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[10];
		data.readFully(header);
		int version = header[3];
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4) {
			return null;
		}
		byte[] tag = new byte[syncsafe(header, 6)];
		data.readFully(tag);
		if ((header[5] & 0x80) != 0 && version < 4) {
			tag = resynchronise(tag);
		}
		int pos = 0;
		if ((header[5] & 0x40) != 0 && version > 2) {
			// extended header: v2.3 gives its size without these four bytes, v2.4 with them
			pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
		}
		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		Map<String, String> texts = new HashMap<>();
		while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			// v2.2 sizes take three bytes, v2.3 four, v2.4 four syncsafe ones
			int size = version == 2 ? int32(tag, pos + 2) & 0xffffff
					: version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
			int start = pos + headerLength;
			if (size < 0 || start + size > tag.length) {
				break;
			}
			if (id.charAt(0) == 'T' && size > 0) {
				texts.put(id, text(tag, start, size));
			}
			pos = start + size;
		}
		if (version == 2) {
			return new TrackInfo(texts.get("TT2"), texts.get("TP1"), texts.get("TAL"), texts.get("TYE"));
		}
		String year = texts.containsKey("TDRC") ? texts.get("TDRC") : texts.get("TYER");
		return new TrackInfo(texts.get("TIT2"), texts.get("TPE1"), texts.get("TALB"), year);
	}

	/** A text frame: an encoding byte, then the text; only the first of several strings counts. */
	private static String text(byte[] tag, int start, int size) {
		Charset[] charsets = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
				StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };
		int encoding = tag[start];
		if (encoding < 0 || encoding >= charsets.length) {
			return null;
		}
		String text = new String(tag, start + 1, size - 1, charsets[encoding]);
		int end = text.indexOf('\0');
		return (end < 0 ? text : text.substring(0, end)).trim();
	}

	private static int int32(byte[] bytes, int at) {
		return (bytes[at] & 0xff) << 24 | (bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8
				| bytes[at + 3] & 0xff;
	}

	private static int syncsafe(byte[] bytes, int at) {
		return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7
				| bytes[at + 3] & 0x7f;
	}

	/** Undoes the tag-wide unsynchronisation of v2.2 and v2.3: each 0xFF 0x00 was 0xFF. */
	private static byte[] resynchronise(byte[] tag) {
		byte[] out = new byte[tag.length];
		int length = 0;
		for (int i = 0; i < tag.length; i++) {
			out[length++] = tag[i];
			if (tag[i] == (byte) 0xff && i + 1 < tag.length && tag[i + 1] == 0) {
				i++;
			}
		}
		return Arrays.copyOf(out, length);
	}
}
