package com.mivorio.dev241078.app226431.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the stations' stream host (a SHOUTcast v1 server), which cannot be reached from
 * here. A small HTTP server on {@link #HOST}:{@link #PORT}: every path but /7.html is a stream
 * mount that sends silent MP3 frames (made here, at {@link #BITRATE} kbit/s) in real time for as
 * long as the client reads; /7.html is the status page
 * {@code <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle</body></html>}, with the listener figures counted from its own stream
 * connections and the song title it is given (streamstatus is 1 while it has one).
 * Run: {@code java -cp target/classes com.mivorio.dev241078.app226431.host.StreamHost [title]}.
 */
public final class StreamHost {

    /** The one place the stations' host and port are set; station URLs point here. */
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8000;
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 32;

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono; an all-zero body decodes as silence. */
    private static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    private static final long FRAME_NANOS = 1152L * 1000000000L / 44100;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The address of each open stream connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile String songTitle;
    private volatile boolean running;

    /** Port 0 takes any free port (see {@link #getPort()}). */
    public StreamHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        StreamHost host = new StreamHost(PORT);
        host.setSongTitle(args.length > 0 ? args[0] : "Stand-in - Silence");
        host.start();
        System.out.println("Stream host stand-in on http://" + HOST + ":" + PORT + "/ (status: /7.html)");
    }

    public void start() {
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The title on air; null takes the source off the air. */
    public void setSongTitle(String title) {
        songTitle = title;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                stream(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String statusPage() {
        String title = songTitle;
        String text = title == null ? "" : title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><body>" + listeners.size() + "," + (title != null ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + new HashSet<>(listeners).size() + "," + BITRATE + "," + text
                + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // The reply here is a plain HTTP 200 with audio/mpeg, where a SHOUTcast v1 server
            // answers a stream request with an ICY 200 OK status line.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long next = System.nanoTime();
            // Icy-MetaData requests are ignored here, so the stream never carries in-band titles,
            // unlike a SHOUTcast v1 server, which interleaves them when asked.
            while (running) {
                out.write(FRAME);
                out.flush();
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the host stops
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }
}
