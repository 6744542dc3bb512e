/*
 * Stand-in for the karaoke TV app that this remote controls (another program, not built here).
 * It answers what the phone asks of a TV: GET /api/info, GET /api/state, and POST /api/play,
 * which fetches the handed song in full over its link and then "plays" it for a set time.
 * Run: java stubs/TvStandIn.java [port, default 8080] [playing seconds, default 60]
 */
package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvStandIn {
    private final HttpServer server;
    private final long playMs;
    private volatile String playingId, playingTitle;
    private volatile long playingUntil;

    public TvStandIn(int port, long playMs) throws IOException {
        this.playMs = playMs;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/info", x -> {
            String host = x.getRequestHeaders().getFirst("Host");
            if (host == null) host = x.getLocalAddress().getAddress().getHostAddress() + ":" + port;
            send(x, 200, "{\"name\":\"TV stand-in\",\"url\":\"http://" + host + "/\"}");
        });
        server.createContext("/api/state", x -> {
            boolean on = playingId != null && System.currentTimeMillis() < playingUntil;
            send(x, 200, on ? "{\"playing\":{\"id\":" + quote(playingId) + ",\"title\":" + quote(playingTitle) + "}}"
                            : "{\"playing\":null}");
        });
        server.createContext("/api/play", this::play);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    /** Fetches the song as a player would, answers with its byte count or the error met, then plays it. */
    private void play(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod())) { send(x, 405, "{\"error\":\"POST only\"}"); return; }
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String url = field(body, "url"), id = field(body, "id");
        if (url == null || url.isEmpty() || id == null) { send(x, 400, "{\"error\":\"no url or id\"}"); return; }
        long bytes = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(10000);
            if (c.getResponseCode() != 200) { send(x, 502, "{\"error\":\"song answered " + c.getResponseCode() + "\"}"); return; }
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) bytes += n;
            }
        } catch (IOException e) {
            send(x, 502, "{\"error\":" + quote(String.valueOf(e)) + "}"); return;
        }
        playingId = id; playingTitle = field(body, "title");
        playingUntil = System.currentTimeMillis() + playMs;
        System.out.println("TV plays " + id + " (" + bytes + " bytes) from " + url);
        send(x, 200, "{\"ok\":true,\"bytes\":" + bytes + "}");
    }

    private static void send(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** A string field of a flat JSON object, unescaped; null when absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char e = s.charAt(++i);
            if (e == 'u' && i + 4 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
        }
        return b.toString();
    }

    private static String quote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long sec = args.length > 1 ? Long.parseLong(args[1]) : 60;
        TvStandIn tv = new TvStandIn(port, sec * 1000);
        System.out.println("TV stand-in listening on port " + tv.port());
    }
}
