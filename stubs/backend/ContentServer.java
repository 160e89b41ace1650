package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the app's content backend and report collector: a loopback HTTP server over a data
 * folder (default stubs/backend/data).
 * GET /api/emoji/groups: groups.json; GET /api/emoji/res?group_id=N: res_N.json; GET /files/NAME:
 * files/NAME. "{server}" in a JSON file is replaced by this server's address.
 * POST /report/c/bmoji/android/normal and .../uu: the Base64 body is decoded, printed and kept in
 * {@link #reports} as "normal JSON" or "uu JSON".
 * Start: java stubs/backend/ContentServer.java [dataDir] [port]   (port 18765 by default, as in
 * the app's setting server_url).
 */
public class ContentServer {
    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final File dataDir;
    private final HttpServer server;
    private final String address;

    public ContentServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        byte[] body = null;
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/report/c/bmoji/android/")) {
            String kind = path.substring(path.lastIndexOf('/') + 1);
            String json = new String(Base64.getDecoder().decode(readAll(exchange.getRequestBody()).trim()),
                    StandardCharsets.UTF_8);
            System.out.println("[report " + kind + "] " + json);
            reports.add(kind + " " + json);
            body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/api/emoji/groups")) {
            body = json(new File(dataDir, "groups.json"));
        } else if (path.equals("/api/emoji/res") && query.matches("(.*&)?group_id=\\d+(&.*)?")) {
            body = json(new File(dataDir, "res_" + query.replaceAll(".*group_id=(\\d+).*", "$1") + ".json"));
        } else if (path.startsWith("/files/") && !path.contains("..")) {
            File file = new File(dataDir, path.substring(1));
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        System.out.println(exchange.getRequestMethod() + " " + uri + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private byte[] json(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.replace("{server}", address).getBytes(StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/backend/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18765;
        new ContentServer(dataDir, port);
        System.out.println("Content backend on http://127.0.0.1:" + port + " serving " + dataDir.getAbsolutePath());
    }
}
