/*
 * Stand-in for the usage server that MainActivity.syncWithServer posts to (not to be had here),
 * at the URL that R.string.sttr13 holds. It gives each new device (did) an ID and keeps it, keeps
 * what each reported (st: tries/successes), and answers JSON with ID, H ("1" for a device it was
 * told to block) and ad.
 * Start: java -cp target/classes standin.UsageServer [BLOCKED_DID,... [AD]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsageServer {
    public static final int PORT = 18095;
    private final List<String> blocked;
    private final String ad;
    private final Map<String, String> ids = new ConcurrentHashMap<>();
    /** What each device reported last, by did. */
    public final Map<String, String> reports = new ConcurrentHashMap<>();

    public UsageServer(List<String> blocked, String ad) {
        this.blocked = blocked;
        this.ad = ad;
    }

    public static void main(String[] args) throws IOException {
        new UsageServer(args.length > 0 ? Arrays.asList(args[0].split(",")) : List.of(), args.length > 1 ? args[1] : "").start();
    }

    public HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/stat", this::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String did = query.getOrDefault("did", "");
        String id = ids.computeIfAbsent(did, d -> String.valueOf(ids.size() + 1));
        reports.put(did, query.getOrDefault("st", ""));
        byte[] body = ("{\"ID\":\"" + id + "\",\"H\":\"" + (blocked.contains(did) ? "1" : "") + "\",\"ad\":\"" + ad + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
