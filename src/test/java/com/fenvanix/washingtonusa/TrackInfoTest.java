/*
 * Tests the stream-status, remote-file and asset-file lookups, plus the static status-page and
 * ID3v2 tag parsers, against a loopback HttpServer and hand-built tag bytes. Each lookup test
 * starts a task and then calls await, which pumps the Robolectric main looper until the task's
 * listener or callback has appended the expected number of entries to calls. Results, error
 * strings and "no info" markers all go into that one list, so tests check both what arrived and in
 * what order. The @After method stops whichever server serve created last.
 */
package com.fenvanix.washingtonusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/**
	 * Holds every delivery in arrival order: ShoutcastStats objects, "url code" error strings,
	 * TrackInfo objects or "no info". Tests index into it.
	 */
	private final List<Object> calls = new ArrayList<>();

	private final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
		@Override
		public void onResult(ShoutcastStats stats) {
			calls.add(stats);
		}

		@Override
		public void onError(String url, int errorCode) {
			// The error is stored as one string, so tests compare it with stream + " " +
			// StreamInfoTask.ERROR_x.
			calls.add(url + " " + errorCode);
		}
	};

	private final TrackInfoCallback callback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			calls.add(trackInfo == null ? "no info" : trackInfo);
		}
	};

	@After
	public void stopServer() {
		// The field is null when the test never called serve. Each serve call overwrites it, so
		// only the latest server is stopped here.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves one path on loopback with the given status and body; returns the server's root URL. */
	private String serve(String path, int status, byte[] body, CountDownLatch hold) throws IOException {
		// Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			try {
				// hold lets a test keep the response back until it has cancelled the task. On
				// interrupt, the flag is restored and the response is still sent.
				if (hold != null) {
					hold.await();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Runs the main looper until the task has delivered the expected number of calls. */
	private void await(int count) throws InterruptedException {
		// The deadline is 10 s. Each pass sleeps 10 ms, then idles the main looper so results
		// posted from the background thread run here. A timeout or an extra call fails the
		// assertEquals.
		long end = System.currentTimeMillis() + 10000;
		while (calls.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, calls.size());
	}

	private static byte[] page(String body) {
		return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An ID3v2 tag of the given version holding the given frames, then a few audio bytes. */
	private static byte[] tag(int version, int flags, byte[]... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] frame : frames) {
			body.write(frame, 0, frame.length);
		}
		// Zero bytes after the last frame, counted in the tag size.
		body.write(new byte[8], 0, 8); // padding
		int size = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Tag header: "ID3", major version, revision 0, flags, then the size as a syncsafe integer
		// of 7 bits per byte. For example, 300 becomes 0,0,2,44 (300>>7 = 2, 300&0x7f = 44).
		out.write(new byte[] { 'I', 'D', '3', (byte) version, 0, (byte) flags,
				(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) }, 0, 10);
		out.write(body.toByteArray(), 0, size);
		// Audio-like bytes after the tag. The header size leaves them out.
		out.write(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0 }, 0, 4);
		return out.toByteArray();
	}

	/** A text frame; v2.2 ids have three letters and three size bytes. */
	private static byte[] frame(String id, int encoding, byte[] text) {
		// The size covers the encoding byte plus the text, so "Recorded" gives 9.
		int size = text.length + 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, id.length());
		// v2.2 frames have a 3-letter id and a 3-byte big-endian size with no flags. Later
		// versions have a 4-byte id, a 4-byte size and 2 flag bytes. Here only the low size byte
		// is filled, so text must stay under 127 bytes.
		if (id.length() == 3) {
			out.write(new byte[] { (byte) (size >> 16), (byte) (size >> 8), (byte) size }, 0, 3);
		} else {
			// sizes below 128 read the same as plain and as syncsafe integers
			out.write(new byte[] { 0, 0, 0, (byte) size, 0, 0 }, 0, 6);
		}
		out.write(encoding);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	private static byte[] latin(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] recorded() {
		// A v2.3 tag with Latin-1 title, artist, album and year, shared by the remote and asset
		// tests.
		return tag(3, 0, frame("TIT2", 0, latin("Recorded")), frame("TPE1", 0, latin("Artist")),
				frame("TALB", 0, latin("Album")), frame("TYER", 0, latin("2024")));
	}

	private static void assertTags(Object info, String title, String artist, String album, String year) {
		TrackInfo trackInfo = (TrackInfo) info;
		// Joining the four fields gives one assertion that shows every mismatch. A null field
		// would print "null", so an expected "" means the reader returns empty strings for absent
		// frames.
		assertEquals(title + "|" + artist + "|" + album + "|" + year,
				trackInfo.title + "|" + trackInfo.artist + "|" + trackInfo.album + "|" + trackInfo.year);
	}

	@Test
	public void streamLookupReturnsTheFiguresOfTheStatusPage() throws Exception {
		// The fields are current, status, peak, max, unique and bitrate listeners, then the title.
		// The title keeps its own comma, so it is everything after the sixth comma.
		String root = serve("/radio111156/7.html", 200, page("12,1,30,100,9,128,Band - Song, live"), null);
		new StreamInfoTask(listener).execute(root + "/radio111156/");
		await(1);
		ShoutcastStats stats = (ShoutcastStats) calls.get(0);
		assertEquals("12 1 30 100 9 128 Band - Song, live", stats.currentListeners + " " + stats.status + " "
				+ stats.peakListeners + " " + stats.maxListeners + " " + stats.uniqueListeners + " "
				+ stats.bitrate + " " + stats.getSongTitle());
	}

	@Test
	public void lookupsOfAnAddressThatDoesNotAnswerFail() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once yields a port nobody listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String stream = "http://127.0.0.1:" + port + "/radio111156/";
		// run as the activities keep it: a plain TrackInfoTask executed with one String
		TrackInfoTask task = new StreamInfoTask(listener);
		task.execute(stream);
		// A failed stream lookup delivers onError first and then onResult with the shared
		// ShoutcastStats.empty() instance, hence assertSame.
		await(2);
		assertEquals(stream + " " + StreamInfoTask.ERROR_IO, calls.get(0));
		assertSame(ShoutcastStats.empty(), calls.get(1));
		new RemoteInfoTask(callback).execute(stream + "recorded.mp3");
		await(3);
		assertEquals("no info", calls.get(2));
	}

	@Test
	public void streamLookupTellsAnHttpErrorFromAPageWithoutFigures() throws Exception {
		String root = serve("/a/7.html", 404, page("not found"), null);
		new StreamInfoTask(listener).execute(root + "/a/");
		await(2);
		assertEquals(root + "/a/ " + StreamInfoTask.ERROR_HTTP, calls.get(0));
		// The first server is stopped here because the next serve call overwrites the field that
		// @After uses.
		server.stop(0);
		root = serve("/b/7.html", 200, page("not found"), null);
		new StreamInfoTask(listener).execute(root + "/b/");
		await(4);
		// An HTTP 404 gives ERROR_HTTP, while a 200 page without figures gives ERROR_PARSE. Each
		// is followed by the empty stats.
		assertEquals(root + "/b/ " + StreamInfoTask.ERROR_PARSE, calls.get(2));
		assertSame(ShoutcastStats.empty(), calls.get(3));
	}

	@Test
	public void cancelledLookupCallsNothing() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		String root = serve("/radio111156/7.html", 200, page("1,1,1,1,1,1,x"), hold);
		TrackInfoTask task = new StreamInfoTask(listener);
		task.execute(root + "/radio111156/");
		// The task is cancelled while the handler still waits on hold. Releasing hold afterwards
		// lets the request complete, so the task can reach FINISHED without delivering anything.
		task.cancel(true);
		hold.countDown();
		long end = System.currentTimeMillis() + 10000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(task.isCancelled() && task.getStatus() == AsyncTask.Status.FINISHED && calls.isEmpty());
	}

	@Test
	public void remoteFileLookupReturnsItsTags() throws Exception {
		String root = serve("/radio111156/recorded.mp3", 200, recorded(), null);
		new RemoteInfoTask(callback).execute(root + "/radio111156/recorded.mp3");
		await(1);
		assertTags(calls.get(0), "Recorded", "Artist", "Album", "2024");
	}

	@Test
	public void assetFileLookupReturnsItsTags() throws Exception {
		File file = File.createTempFile("asset", ".mp3");
		byte[] bytes = recorded();
		Files.write(file.toPath(), bytes);
		// The descriptor spans the whole temp file, from offset 0 for bytes.length, as an asset
		// descriptor would.
		AssetFileDescriptor descriptor = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
		new AssetInfoTask(callback).execute(descriptor);
		await(1);
		assertTags(calls.get(0), "Recorded", "Artist", "Album", "2024");
		file.delete();
	}

	@Test
	public void statusPageParsingRules() {
		// The last path segment, or nothing after a trailing slash, is replaced by 7.html.
		assertEquals("http://h:8000/a/7.html", StreamInfoTask.statusUrl("http://h:8000/a/stream"));
		assertEquals("http://h:8000/a/7.html", StreamInfoTask.statusUrl("http://h:8000/a/"));
		// Spaces around numbers are ignored, tags match regardless of case, and an empty title
		// reads as "".
		ShoutcastStats stats = ShoutcastStats.parse("<HTML><BODY> 3 ,0,5,50,2,64,</BODY></HTML>");
		assertEquals("3 0 64 ", stats.currentListeners + " " + stats.status + " " + stats.bitrate + " " + stats.getSongTitle());
		// Input is rejected when the body element is missing, when there are only six fields, or
		// when a figure is not a number.
		assertNull(ShoutcastStats.parse("3,0,5,50,2,64,title"));
		assertNull(ShoutcastStats.parse("<body>3,0,5,50,2,title</body>"));
		assertNull(ShoutcastStats.parse("<body>3,0,x,50,2,64,title</body>"));
	}

	/**
	 * Java's UTF_16 encoder prepends a big-endian byte-order mark, so the encoding-1 frame carries
	 * one.
	 */
	@Test
	public void tagParsingRules() throws IOException {
		// v2.2: three-letter ids
		assertTags(TrackInfo.read(new ByteArrayInputStream(tag(2, 0, frame("TT2", 0, latin("T")),
				frame("TP1", 0, latin("A")), frame("TYE", 0, latin("1999"))))), "T", "A", "", "1999");
		// v2.4: UTF-8 and UTF-16 text, a timestamp cut to its year, only the first of several strings
		assertTags(TrackInfo.read(new ByteArrayInputStream(tag(4, 0,
				frame("TIT2", 3, "Café\0Other".getBytes(StandardCharsets.UTF_8)),
				frame("TPE1", 1, "Zoë".getBytes(StandardCharsets.UTF_16)),
				frame("TDRC", 0, latin("2003-05-01"))))), "Café", "Zoë", "", "2003");
		// v2.3 unsynchronised: each 0xFF 0x00 stands for 0xFF
		byte[] unsynchronised = tag(3, 0x80, frame("TALB", 0, new byte[] { 'y', (byte) 0xff, 0 }));
		// Index 17 is the low size byte of the first frame: a 10-byte header, then a 4-byte id at
		// 10..13 and the size at 14..17. The frame holds 4 bytes (encoding, 'y', 0xFF, 0x00), but
		// after dropping the 0x00 it is 3. Flag 0x80 marks the tag as unsynchronised.
		unsynchronised[17] = 3; // the frame's size counts the bytes after resynchronisation
		assertTags(TrackInfo.read(new ByteArrayInputStream(unsynchronised)), "", "", "y\u00ff", "");
		// Bytes that start with an MPEG sync word and no "ID3" give null.
		assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[] { (byte) 0xff, (byte) 0xfb, 0, 0, 0, 0, 0, 0, 0, 0 })));
	}
}
