// Stand-in for the Maven repositories Remotely downloads Minecraft libraries from, which cannot be reached here:
// Mojang's library server (https://libraries.minecraft.net/) and its fallbacks Maven Central
// (https://repo1.maven.org/maven2/) and Forge's maven (https://maven.minecraftforge.net/).
// It serves the files of a folder in Maven layout: GET /<group path>/<artifact>/<version>/<file> gives the file, and
// GET /<…>/<file>.sha1 its SHA-1 in hex, computed on the fly when the folder has no such file; anything else is a 404.
//
// Run (JDK only):  java stubs/maven-repo/MavenRepoStub.java <folder> [port]   (default 8795, 0 = a free port)
// The first line printed is "Maven repository stand-in on http://127.0.0.1:<port>/"; point Remotely at it with
//   -Dremotely.libraries.url=http://127.0.0.1:<port>/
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
import java.util.HexFormat;

public class MavenRepoStub {
    public static void main(String[] args) throws Exception {
        Path folder = null;
        int port = 8795;
        for (String arg : args) {
            if (arg.matches("\\d+")) port = Integer.parseInt(arg);
            else folder = Path.of(arg).toAbsolutePath().normalize();
        }
        if (folder == null || !Files.isDirectory(folder)) {
            System.err.println("Usage: java stubs/maven-repo/MavenRepoStub.java <folder> [port]");
            System.exit(2);
        }
        Path root = folder;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(root, exchange);
            } catch (Exception e) {
                System.out.println("Error for " + exchange.getRequestURI() + ": " + e);
            }
        });
        server.start();
        System.out.println("Maven repository stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.println("Serving " + root);
    }

    private static void serve(Path root, HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        byte[] body = null;
        if (!file.startsWith(root) || !(method.equals("GET") || method.equals("HEAD"))) {
            body = null;
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else if (path.endsWith(".sha1")) {
            Path artifact = file.resolveSibling(file.getFileName().toString().replaceFirst("\\.sha1$", ""));
            if (Files.isRegularFile(artifact)) {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(artifact));
                body = HexFormat.of().formatHex(digest).getBytes(StandardCharsets.US_ASCII);
            }
        }
        System.out.println(method + " " + path + " -> " + (body != null ? 200 : 404));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".sha1") ? "text/plain" : "application/java-archive");
        exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : body.length);
        if (!method.equals("HEAD")) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
