// Stand-in of the online server directory: serves the rows of a JSON file page by page over HTTP
// on 127.0.0.1.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Usage: DirectoryServer PORT FILE [--seconds N]. FILE maps each source name to an array of rows;
 * GET /SOURCE?page=N answers {"pages":P,"servers":[...]} with 10 rows a page, anything else 404.
 */
public final class DirectoryServer implements AutoCloseable {
    /**
     * Loads every source's rows once at start and answers each GET on loopback; with 10 rows a
     * page, 23 rows give pages = max(1, (23 + 9) / 10) = 3, so page 4, a missing page parameter or
     * an unknown source (0 pages) gets 404.
     */
    private final HttpServer server;

    private DirectoryServer(HttpServer server) { this.server = server; }

    public static DirectoryServer start(String... args) throws IOException {
        Map<String, JsonArray> sources = new HashMap<>();
        for (var e : JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject().entrySet()) sources.put(e.getKey(), e.getValue().getAsJsonArray());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String query = exchange.getRequestURI().getRawQuery(), source = exchange.getRequestURI().getPath().substring(1);
                JsonArray rows = sources.get(source);
                int page = 0, pages = rows == null ? 0 : Math.max(1, (rows.size() + 9) / 10);
                for (String p : query == null ? new String[0] : query.split("&")) if (p.matches("page=\\d{1,6}")) page = Integer.parseInt(p.substring(5));
                if (!exchange.getRequestMethod().equals("GET") || page < 1 || page > pages) { exchange.sendResponseHeaders(404, -1); return; }
                JsonObject body = new JsonObject();
                JsonArray servers = new JsonArray();
                for (int i = (page - 1) * 10; i < Math.min(rows.size(), page * 10); i++) servers.add(rows.get(i));
                body.addProperty("pages", pages);
                body.add("servers", servers);
                byte[] bytes = body.toString().getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
        // Started from a daemon thread so that the dispatcher thread it creates is a daemon too.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return new DirectoryServer(server);
    }

    public int port() { return server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        try (DirectoryServer server = start(args)) {
            System.out.println("DirectoryServer on http://127.0.0.1:" + server.port() + "/");
            Thread.sleep(Long.parseLong(GameServer.options(args, 2).getOrDefault("--seconds", "600")) * 1000);
        }
    }
}
