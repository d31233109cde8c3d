// Stand-in for the release server of the program's self-update (beldavex.rebase.update.ApplicationUpdateManager, base
// URL https://updates.example/api), which cannot be reached here. It holds the releases given on its command line,
// oldest first, each a version and the file served for it, and answers the routes UpdateHttpClient uses:
//   GET /api/releases/latest?projectId=..&channel=..&platform=..  → the newest release (the last one given):
//       {"id","projectId","version","channel","platform","fileName","fileSize","checksum","changelog","createdAt"},
//       the checksum being the SHA-256 (hex) of the file as it was when the stand-in started; 404 when it holds none
//   GET /api/releases/{id}/download-url  → {"url": "<base>/files/{id}/{fileName}"}
//   GET /api/files/{id}/{fileName}  → the file, as it is when asked
// Any project, channel and platform gets the same releases.
//
// Run (JDK only):  java stubs/release-server/src/ReleaseServerStub.java [--port N] <version> <file> [<version> <file> ...]
// It prints its base URL (…/api); point Remotely at it with  -Dremotely.updates.url=<that URL>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class ReleaseServerStub {
    private record Release(String id, String version, Path file, String checksum, Instant createdAt) {
    }

    private static final List<Release> RELEASES = new ArrayList<>();

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        int port = 0;
        int first = 0;
        if (args.length >= 2 && args[0].equals("--port")) {
            port = Integer.parseInt(args[1]);
            first = 2;
        }
        if ((args.length - first) % 2 != 0) {
            System.err.println("usage: java ReleaseServerStub.java [--port N] <version> <file> [<version> <file> ...]");
            System.exit(2);
        }
        for (int i = first; i < args.length; i += 2) {
            Path file = Path.of(args[i + 1]).toAbsolutePath();
            String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
            RELEASES.add(new Release("release-" + (RELEASES.size() + 1), args[i], file, checksum, Instant.now()));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", ReleaseServerStub::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/api  (release server stand-in; -Dremotely.updates.url=<this>)");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/api/+", "").split("/");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Release release = path.length >= 2 ? find(path[1]) : null;
        if (path.length == 2 && path[0].equals("releases") && path[1].equals("latest") && !RELEASES.isEmpty()) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Release latest = RELEASES.getLast();
            send(exchange, 200, "application/json", ("{\"id\":\"" + latest.id + "\",\"projectId\":\"" + query.getOrDefault("projectId", "")
                    + "\",\"version\":\"" + latest.version + "\",\"channel\":\"" + query.getOrDefault("channel", "stable")
                    + "\",\"platform\":\"" + query.getOrDefault("platform", "universal") + "\",\"fileName\":\"" + latest.file.getFileName()
                    + "\",\"fileSize\":" + Files.size(latest.file) + ",\"checksum\":\"" + latest.checksum + "\",\"changelog\":\"Release "
                    + latest.version + " (served by the release server stand-in).\",\"createdAt\":\"" + latest.createdAt + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && path[0].equals("releases") && path[2].equals("download-url") && release != null) {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/files/" + release.id + "/" + release.file.getFileName();
            send(exchange, 200, "application/json", ("{\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && path[0].equals("files") && release != null && path[2].equals(release.file.getFileName().toString())) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(release.file));
        } else {
            send(exchange, 404, "application/json", "{\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Release find(String id) {
        for (Release release : RELEASES) if (release.id.equals(id)) return release;
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
