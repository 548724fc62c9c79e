/*
 * Stand-in for the stations' internet-radio (Shoutcast-style) stream servers, which cannot be
 * reached from here. Not part of the app: a small working replacement that serves, on 127.0.0.1
 * only, what the app fetches from those servers, for stations radio111155 .. radio111205:
 *
 *   /radio1111NN/              the live stream: endless MPEG-1 Layer I audio (48 kHz, mono, 64 kbps)
 *                              of a tone made here, with icy-name, icy-br and icy-genre headers;
 *   /radio1111NN/7.html        its Shoutcast v1 status page, computed from this server's state:
 *                              <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                              UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *   /radio1111NN/recorded.mp3  a recorded tone with an ID3v2.3 tag (TIT2, TPE1, TALB, TYER), then
 *                              MPEG audio frames, served with Content-Length (GET and HEAD).
 *
 * Start: java stubs/StreamServer.java   (port from env STREAM_PORT or -Dstream.port, default 8086;
 * the listener maximum of each stream from env STREAM_MAX_LISTENERS, default 32).
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamServer {
    static final int SAMPLE_RATE = 48000;
    static final int BITRATE_KBPS = 64;
    static final int FRAME_BYTES = 12 * BITRATE_KBPS * 1000 / SAMPLE_RATE * 4; // Layer I: 64 bytes
    static final int FRAMES_PER_SECOND = SAMPLE_RATE / 384;                    // 125
    static final int[] TONES_HZ = {220, 330, 440, 550};
    static final long TITLE_MILLIS = 30_000;                                   // the title changes every 30 s
    static final Pattern PATH = Pattern.compile("/radio(1111(5[5-9]|[6-9]\\d)|1112(0[0-5]))/(7\\.html|recorded\\.mp3)?");

    /** What one station's stream knows about its listeners. */
    static final class Station {
        final String id;
        int current;
        int peak;
        final Set<String> addresses = ConcurrentHashMap.newKeySet();

        Station(String id) { this.id = id; }

        /** The tone sent now; it changes with the time slot, and so does the title. */
        int toneHz() {
            long slot = System.currentTimeMillis() / TITLE_MILLIS + Integer.parseInt(id);
            return TONES_HZ[(int) (slot % TONES_HZ.length)];
        }

        String title() { return "Radio " + id + " - Test tone " + toneHz() + " Hz"; }

        synchronized boolean join(String address) {
            if (current >= maxListeners) return false;
            current++;
            peak = Math.max(peak, current);
            addresses.add(address);
            return true;
        }

        synchronized void leave() { current--; }

        synchronized String statusLine() {
            return current + ",1," + peak + "," + maxListeners + "," + addresses.size() + ","
                    + BITRATE_KBPS + "," + title();
        }
    }

    static final Map<String, Station> STATIONS = new ConcurrentHashMap<>();
    static int maxListeners;

    public static void main(String[] args) throws IOException {
        String port = System.getenv().getOrDefault("STREAM_PORT", System.getProperty("stream.port", "8086"));
        maxListeners = Integer.parseInt(System.getenv().getOrDefault("STREAM_MAX_LISTENERS", "32"));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("StreamServer listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
            if (request == null) return;
            String[] parts = request.split(" ");
            OutputStream out = socket.getOutputStream();
            String method = parts[0];
            String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*", "") : "";
            Matcher matcher = PATH.matcher(path);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                respond(out, "405 Method Not Allowed", "text/plain", new byte[0], true);
            } else if (!matcher.matches()) {
                respond(out, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.US_ASCII), method.equals("GET"));
            } else {
                Station station = STATIONS.computeIfAbsent(matcher.group(1), Station::new);
                String file = matcher.group(4);
                if (file == null) {
                    stream(socket, out, station, method.equals("GET"));
                } else if (file.equals("7.html")) {
                    byte[] body = ("<html><body>" + station.statusLine() + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
                    respond(out, "200 OK", "text/html", body, method.equals("GET"));
                } else {
                    respond(out, "200 OK", "audio/mpeg", recording(station.id), method.equals("GET"));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or sent nothing: nothing to do
        }
    }

    static void respond(OutputStream out, String status, String type, byte[] body, boolean withBody) throws IOException {
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) out.write(body);
        out.flush();
    }

    /** Sends the endless tone at its real rate while the client reads; counts the client as a listener meanwhile. */
    static void stream(Socket socket, OutputStream out, Station station, boolean withBody) throws IOException, InterruptedException {
        if (withBody && !station.join(socket.getInetAddress().getHostAddress())) {
            respond(out, "503 Server Full", "text/plain", "Server full\n".getBytes(StandardCharsets.US_ASCII), true);
            return;
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Radio " + station.id
                    + " (stand-in)\r\nicy-genre: Test tone\r\nicy-br: " + BITRATE_KBPS + "\r\nicy-pub: 0\r\n"
                    + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            if (!withBody) return;
            Tone tone = new Tone();
            long start = System.nanoTime();
            for (long sent = 0; ; ) {
                for (int i = 0; i < FRAMES_PER_SECOND / 5; i++, sent++) out.write(tone.frame(station.toneHz()));
                out.flush();
                long due = start + sent * 1_000_000_000L / FRAMES_PER_SECOND;
                long wait = (due - System.nanoTime()) / 1_000_000 - 1000; // keep about one second ahead
                if (wait > 0) Thread.sleep(wait);
            }
        } finally {
            if (withBody) station.leave();
        }
    }

    /** The recorded file: an ID3v2.3 tag, then five seconds of a 440 Hz tone. */
    static byte[] recording(String id) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", "Recorded tone " + id);
        frame(frames, "TPE1", "Radio " + id);
        frame(frames, "TALB", "Radio " + id + " recordings");
        frame(frames, "TYER", "2024");
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        file.writeBytes(frames.toByteArray());
        Tone tone = new Tone();
        for (int i = 0; i < 5 * FRAMES_PER_SECOND; i++) file.writeBytes(tone.frame(440));
        return file.toByteArray();
    }

    /** One ID3v2.3 text frame, ISO-8859-1. */
    static void frame(ByteArrayOutputStream out, String frameId, String text) {
        int size = text.length() + 1;
        out.writeBytes(frameId.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Makes MPEG-1 Layer I frames (48 kHz, mono, 64 kbps, no CRC) of a sine tone: the tone lies in
     * subband 0 (0..750 Hz), whose 12 samples a frame carry at 1500 Hz; the other subbands are silent.
     */
    static final class Tone {
        static final int BITS = 15;      // bit allocation 14: 15-bit samples
        double phase;

        byte[] frame(int hz) {
            byte[] frame = new byte[FRAME_BYTES];
            int[] pos = {0};
            put(frame, pos, 0xFFFF, 16);  // sync, MPEG-1, Layer I, no CRC
            put(frame, pos, 0x24, 8);     // bitrate index 2 (64 kbps), 48 kHz, no padding
            put(frame, pos, 0xC0, 8);     // single channel
            put(frame, pos, BITS - 1, 4); // subband 0: 15 bits a sample
            put(frame, pos, 0, 4 * 31);   // subbands 1..31: none
            put(frame, pos, 3, 6);        // scale factor 1.0
            for (int s = 0; s < 12; s++) {
                double x = 0.5 * Math.sin(phase);
                phase = (phase + 2 * Math.PI * hz / (SAMPLE_RATE / 32.0)) % (2 * Math.PI);
                long code = Math.round(x * ((1 << BITS) - 1) / 2 + (1 << (BITS - 1)) - 1);
                put(frame, pos, code, BITS);
            }
            return frame; // the rest of the frame stays zero (ancillary data)
        }

        static void put(byte[] buffer, int[] pos, long value, int bits) {
            for (int i = bits - 1; i >= 0; i--, pos[0]++) {
                if (i < 64 && (value >> i & 1) != 0) buffer[pos[0] >> 3] |= (byte) (0x80 >> (pos[0] & 7));
            }
        }
    }
}
