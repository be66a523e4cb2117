/*
 * Stand-in for the remote media host the app talks to (an internet radio / podcast host):
 * serves files from a folder, a Shoutcast v1 style endless live stream with its /7.html
 * status page, and M3U playlists that list this server's own file URLs.
 * A small test fixture built on the JDK's com.sun.net.httpserver, not a real server product.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a folder over HTTP on the loopback address only, routing each request by path in one
 * handler that closes the exchange afterwards. Whole files are sent at once, while /stream loops
 * one source file, paced to the byte rate read from a WAV "fmt " chunk (or a default for other
 * formats), until the client leaves or stop() clears running. Stream requests update listener
 * counts, a peak and a set of client addresses under the object's lock, and the status page reads
 * these. Playlists list every audio file except live.wav, with URLs built from the request's Host
 * header.
 */
public class MediaServer {
    public static final int MAX_LISTENERS = 32;
    public static final String STREAM_SOURCE = "live.wav";
    private static final int DEFAULT_BYTE_RATE = 16000;

    private final File folder;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    // listener statistics for /7.html, guarded by "this"
    private int listeners, peak;
    private final Set<String> uniqueAddresses = new HashSet<>();

    public MediaServer(File folder, int port) {
        this.folder = folder;
        this.requestedPort = port;
    }

    public MediaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
        return this;
    }

    public void stop() {
        running = false;
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/media");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        MediaServer ms = new MediaServer(folder, port).start();
        System.out.println(ms.getBaseUrl());
        Thread.currentThread().join(); // run until killed
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) serveFile(ex, path.substring("/files/".length()));
            else if (path.equals("/stream")) serveStream(ex);
            else if (path.equals("/7.html")) serveStatus(ex);
            else if (path.matches("/[^/]+\\.m3u")) servePlaylist(ex);
            else notFound(ex);
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File(folder, name).getCanonicalFile();
        if (name.isEmpty() || !file.isFile() || !folder.getCanonicalFile().equals(file.getParentFile())) {
            notFound(ex);
            return;
        }
        send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange ex) throws IOException {
        File source = streamSource();
        if (source == null) {
            notFound(ex);
            return;
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (!head && !addListener(ex.getRemoteAddress().getAddress().getHostAddress())) {
            send(ex, 503, "text/plain", "Listener limit reached\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int byteRate = byteRate(source);
        // Only Content-Type, icy-name and icy-br are sent, and an Icy-MetaData request header is
        // ignored, so no icy-metaint header or in-stream title metadata appears, unlike a
        // Shoutcast server, which interleaves metadata when a client asks for it.
        ex.getResponseHeaders().set("Content-Type", contentType(source.getName()));
        ex.getResponseHeaders().set("icy-name", title(source));
        ex.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
        if (head) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        try {
            byte[] data = Files.readAllBytes(source.toPath());
            ex.sendResponseHeaders(200, 0); // chunked, endless
            OutputStream out = ex.getResponseBody();
            int chunk = Math.max(1, byteRate / 10); // ~100 ms of audio per write
            long started = System.nanoTime(), sent = 0;
            int pos = 0;
            while (running && data.length > 0) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length; // loop the file forever
                sent += n;
                long dueMillis = sent * 1000 / byteRate - (System.nanoTime() - started) / 1_000_000;
                if (dueMillis > 0) Thread.sleep(dueMillis);
            }
        } catch (IOException | InterruptedException e) {
            // client went away or server stopping: this listener ends
        } finally {
            removeListener();
        }
    }

    private void serveStatus(HttpExchange ex) throws IOException {
        File source = streamSource();
        int kbps = source == null ? 0 : byteRate(source) * 8 / 1000;
        String title = source == null ? "" : title(source).replace(',', ' ');
        String fields;
        synchronized (this) {
            fields = listeners + "," + (source != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                    + uniqueAddresses.size() + "," + kbps + "," + title;
        }
        send(ex, 200, "text/html", ("<html><body>" + fields + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void servePlaylist(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "localhost:" + getPort();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (File f : audioFiles()) {
            if (f.getName().equals(STREAM_SOURCE)) continue;
            String url = "http://" + host + "/files/"
                    + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            m3u.append("#EXTINF:-1,").append(title(f).replace('_', ' ')).append('\n').append(url).append('\n');
        }
        send(ex, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private synchronized boolean addListener(String address) {
        if (listeners >= MAX_LISTENERS) return false;
        listeners++;
        peak = Math.max(peak, listeners);
        uniqueAddresses.add(address);
        return true;
    }

    private synchronized void removeListener() {
        listeners--;
    }

    /** The folder's audio files (.mp3, .ogg, .wav), sorted by name. */
    private File[] audioFiles() {
        File[] files = folder.listFiles((dir, name) -> name.matches("(?i).+\\.(mp3|ogg|wav)"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** live.wav if present, else the first audio file, else null. */
    private File streamSource() {
        File live = new File(folder, STREAM_SOURCE);
        if (live.isFile()) return live;
        File[] files = audioFiles();
        return files.length > 0 ? files[0] : null;
    }

    /** Bytes per second: the byteRate field of a WAV "fmt " chunk, else DEFAULT_BYTE_RATE. */
    private static int byteRate(File file) {
        if (!file.getName().toLowerCase().endsWith(".wav")) return DEFAULT_BYTE_RATE;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            raf.seek(12); // skip "RIFF" <size> "WAVE"
            while (raf.getFilePointer() + 8 <= raf.length()) {
                raf.readFully(id);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
                if (new String(id, StandardCharsets.US_ASCII).equals("fmt ")) {
                    raf.skipBytes(8); // audioFormat, channels, sampleRate
                    int rate = Integer.reverseBytes(raf.readInt());
                    return rate > 0 ? rate : DEFAULT_BYTE_RATE;
                }
                raf.seek(raf.getFilePointer() + size + (size & 1));
            }
        } catch (IOException e) {
            // unreadable header: fall through to the default
        }
        return DEFAULT_BYTE_RATE;
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        return "application/octet-stream";
    }
}
