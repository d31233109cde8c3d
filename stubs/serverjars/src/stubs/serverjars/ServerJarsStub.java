// Stand-in for the MCJars server-jar API (https://mcjars.app/api), which cannot be reached here. It answers the
// requests beldavex.rebase.instance.InstanceFactory makes, from its Catalogue:
//   GET /v1/types, GET /v1/builds/{TYPE}, GET /v2/builds/{TYPE}/{mcVersion}
// and serves every build's jar, GET /download/{TYPE}/{mcVersion}/{build}/{file}.jar: the Minecraft server stand-in
// (stubs/minecraft-server) with a version.json naming the Minecraft version, as real server jars carry.
// Start: java -cp target/stubs/serverjars stubs.serverjars.ServerJarsStub [--port N] --jar target/stubs/minecraft-server.jar
// and point the program at the base URL it prints (system property remotely.serverJarsUrl or serverjars.url in config).
package stubs.serverjars;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ServerJarsStub {
    private final Path jar;

    private ServerJarsStub(Path jar) {
        this.jar = jar;
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        Path jar = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--jar")) jar = Paths.get(args[i + 1]);
        }
        if (jar == null || !Files.isRegularFile(jar)) {
            System.err.println("Usage: ServerJarsStub [--port N] --jar <minecraft-server.jar>");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ServerJarsStub(jar)::handle);
        server.start();
        System.out.println("Server-jar stand-in at http://127.0.0.1:" + server.getAddress().getPort()
                + " (set remotely.serverJarsUrl or serverjars.url to it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            String route = path.length + ":" + path[0] + (path.length > 1 ? "/" + path[1] : "");
            Catalogue.Type type = Catalogue.type(route.startsWith("5:download") ? path[1] : path.length > 2 ? path[2] : "");
            Catalogue.Version version = type == null || path.length < 4 ? null : type.version(path[route.startsWith("5:download") ? 2 : 3]);
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "application/json", "{\"success\":false,\"errors\":[\"Method not allowed\"]}");
            } else if (route.equals("2:v1/types")) {
                send(exchange, 200, "application/json", types());
            } else if (route.equals("3:v1/builds") && type != null) {
                send(exchange, 200, "application/json", versions(type));
            } else if (route.equals("4:v2/builds") && version != null) {
                send(exchange, 200, "application/json", builds(type, version, "http://" + exchange.getRequestHeaders().getFirst("Host")));
            } else if (route.startsWith("5:download") && version != null && version.builds.contains(path[3])) {
                send(exchange, 200, "application/java-archive", jarFor(version));
            } else {
                send(exchange, 404, "application/json", "{\"success\":false,\"errors\":[\"Not found\"]}");
            }
        } finally {
            exchange.close();
        }
    }

    private static String types() {
        List<String> types = new ArrayList<>();
        for (Catalogue.Type type : Catalogue.TYPES) {
            int builds = 0;
            for (Catalogue.Version version : type.versions) builds += version.builds.size();
            types.add(q(type.id) + ":{\"name\":" + q(type.name) + ",\"categories\":" + list(type.categories)
                    + ",\"compatibility\":" + list(type.compatibility) + ",\"builds\":" + builds + "}");
        }
        return "{\"success\":true,\"types\":{" + String.join(",", types) + "}}";
    }

    private static String versions(Catalogue.Type type) {
        List<String> versions = new ArrayList<>();
        for (Catalogue.Version version : type.versions) {
            versions.add(q(version.id) + ":{\"type\":\"RELEASE\",\"supported\":" + version.supported + ",\"java\":" + version.java
                    + ",\"builds\":" + version.builds.size() + ",\"created\":" + q(version.created)
                    + ",\"latest\":{\"buildNumber\":" + version.builds.get(0) + ",\"name\":" + q(buildName(type, version, version.builds.get(0))) + "}}");
        }
        return "{\"success\":true,\"builds\":{" + String.join(",", versions) + "}}";
    }

    private static String builds(Catalogue.Type type, Catalogue.Version version, String base) {
        List<String> builds = new ArrayList<>();
        for (String build : version.builds) {
            String file = type.id.toLowerCase(Locale.ROOT) + "-" + version.id + "-" + build + ".jar";
            builds.add("{\"type\":" + q(type.id) + ",\"versionId\":" + q(version.id) + ",\"buildNumber\":" + build
                    + ",\"name\":" + q(buildName(type, version, build)) + ",\"experimental\":false"
                    + ",\"jarUrl\":" + q(base + "/download/" + type.id + "/" + version.id + "/" + build + "/" + file) + ",\"zipUrl\":null}");
        }
        return "{\"success\":true,\"builds\":[" + String.join(",", builds) + "]}";
    }

    private static String buildName(Catalogue.Type type, Catalogue.Version version, String build) {
        return type.id.equals("VANILLA") ? version.id : "#" + build;
    }

    /** The stand-in server jar with a version.json for the version added. */
    private byte[] jarFor(Catalogue.Version version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("version.json")) continue;
                out.putNextEntry(new ZipEntry(entry.getName()));
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            out.putNextEntry(new ZipEntry("version.json"));
            out.write(("{\"id\":" + q(version.id) + ",\"name\":" + q(version.id) + ",\"java_version\":" + version.java
                    + ",\"stable\":true}").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String list(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String value : values) quoted.add(q(value));
        return "[" + String.join(",", quoted) + "]";
    }

    private static String q(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
