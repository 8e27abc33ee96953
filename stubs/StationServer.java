/*
 * Stand-in for a radio station's server (a stub, not the real thing): the stations' own servers
 * can't be had here. It serves an endless stream of silence on any path and a SHOUTcast-style
 * status page, /7.html, holding one line of seven comma-separated fields: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate and song title. The listener
 * figures are counted from its own open stream connections; the song title, bitrate and listener
 * limit (max listeners) are the ones it is started with, and the title can be changed.
 *
 * Alone: java stubs/StationServer.java [port] [title] [bitrate] [limit]
 * Each line typed on its input becomes the song title; it runs until it is stopped.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StationServer {
    private final HttpServer server;
    private final int bitrate;
    private final int limit;
    private volatile String songTitle;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    public StationServer(int port, String songTitle, int bitrate, int limit) throws IOException {
        this.songTitle = songTitle;
        this.bitrate = bitrate;
        this.limit = limit;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("/7.html".equals(exchange.getRequestURI().getPath())) {
            String line;
            synchronized (this) {
                line = listeners + ",1," + peakListeners + "," + limit + "," + uniqueListeners.size() + ","
                        + bitrate + "," + songTitle;
            }
            byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            return;
        }
        synchronized (this) {
            if (listeners >= limit) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            byte[] quarterSecond = new byte[bitrate * 1000 / 8 / 4];
            while (true) {
                out.write(quarterSecond);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StationServer station = new StationServer(port, args.length > 1 ? args[1] : "Station song",
                args.length > 2 ? Integer.parseInt(args[2]) : 128, args.length > 3 ? Integer.parseInt(args[3]) : 50).start();
        System.out.println("Station server on http://127.0.0.1:" + port + "/ (status page /7.html)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            station.setSongTitle(line);
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
