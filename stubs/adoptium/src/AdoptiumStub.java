// Stand-in for the Adoptium API (https://api.adoptium.net), which cannot be reached here. It answers the asset query
// beldavex.rebase.java.JavaManager makes to install a Java runtime,
//   GET /v3/assets/latest/{feature version}/hotspot?vendor=eclipse&os=..&architecture=..&image_type=jdk&...
// with one asset in the API's shape: [{"binary":{"package":{"link","name","checksum","size"},"os","architecture",...},
// "release_name","vendor","version":{"major","minor","security","build","semver","openjdk_version"}}], and serves the
// archive that asset links to, GET /download/{feature version}/{os}/{architecture}/{name}: a small JDK-shaped .tar.gz
// built on the fly (jdk-<version>/release, and jdk-<version>/bin/java, a shell script that answers -version on stderr
// as that Temurin JDK does and runs anything else with the JVM this stand-in runs on). It knows the versions the
// program offers (8, 11, 16, 17, 21, 22, 25); any other answers 404, as the API does.
//
// Run (JDK only):  java stubs/adoptium/src/AdoptiumStub.java [--port N]   (default 0 = a free port)
// It prints its base URL; point Remotely at it with  -Dremotely.adoptium.url=<that URL>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class AdoptiumStub {
    /** Feature version → {minor, security, build} of its latest release, and that release's date. */
    private static final Map<Integer, int[]> RELEASES = Map.of(
            8, new int[]{0, 432, 6}, 11, new int[]{0, 25, 9}, 16, new int[]{0, 2, 7}, 17, new int[]{0, 13, 11},
            21, new int[]{0, 5, 11}, 22, new int[]{0, 2, 9}, 25, new int[]{0, 1, 8});
    /**
     * The release table above and these dates are fixed, whereas the real API reports whichever
     * release is newest at the time of the request.
     */
    private static final Map<Integer, String> DATES = Map.of(8, "2024-10-15", 11, "2024-10-15", 16, "2021-07-20",
            17, "2024-10-15", 21, "2024-10-15", 22, "2024-07-16", 25, "2025-10-21");
    private static final long MTIME = 1729000000L;

    public static void main(String[] args) throws IOException {
        int port = args.length >= 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AdoptiumStub::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "  (Adoptium stand-in; -Dremotely.adoptium.url=<this>)");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+", "").split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.length == 5 && path[0].equals("v3") && path[1].equals("assets") && path[2].equals("latest") && path[4].equals("hotspot")) {
                int major = Integer.parseInt(path[3]);
                // Here a missing os or architecture defaults to linux and x64, and any value given
                // is copied into the asset unchecked, while the real API answers only for
                // platforms it has builds for. The vendor and other filter parameters are ignored.
                String os = query.getOrDefault("os", "linux");
                String arch = query.getOrDefault("architecture", "x64");
                // Only jdk images are served here; the real API also offers other image types such
                // as jre.
                if (!RELEASES.containsKey(major) || !"jdk".equals(query.getOrDefault("image_type", "jdk"))) {
                    send(exchange, 404, "application/json", "{\"errorMessage\":\"No releases match the request\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "application/json", asset(major, os, arch, "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 5 && path[0].equals("download") && RELEASES.containsKey(Integer.parseInt(path[1]))) {
                send(exchange, 200, "application/gzip", archive(Integer.parseInt(path[1])));
            } else {
                send(exchange, 404, "application/json", "{\"errorMessage\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            send(exchange, 400, "application/json", "{\"errorMessage\":\"Bad version\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String asset(int major, String os, String arch, String base) throws IOException {
        int[] r = RELEASES.get(major);
        String semver = major + "." + r[0] + "." + r[1] + "+" + r[2];
        String name = "OpenJDK" + major + "U-jdk_" + arch + "_" + os + "_hotspot_"
                + (major == 8 ? "8u" + r[1] + "b0" + r[2] : javaVersion(major) + "_" + r[2]) + ".tar.gz";
        // The checksum and size describe this small generated archive, not a real JDK download.
        byte[] archive = archive(major);
        return "[{\"binary\":{\"architecture\":\"" + arch + "\",\"os\":\"" + os + "\",\"image_type\":\"jdk\",\"jvm_impl\":\"hotspot\","
                + "\"heap_size\":\"normal\",\"project\":\"jdk\",\"package\":{\"name\":\"" + name + "\",\"link\":\"" + base + "/download/"
                + major + "/" + os + "/" + arch + "/" + name + "\",\"checksum\":\"" + sha256(archive) + "\",\"size\":" + archive.length + "}},"
                + "\"release_name\":\"" + releaseName(major) + "\",\"vendor\":\"eclipse\",\"version\":{\"major\":" + major + ",\"minor\":" + r[0]
                + ",\"security\":" + r[1] + ",\"build\":" + r[2] + ",\"semver\":\"" + semver + "\",\"openjdk_version\":\""
                + (major == 8 ? "1.8.0_" + r[1] + "-b0" + r[2] : javaVersion(major) + "+" + r[2]) + "\"}}]";
    }

    private static String javaVersion(int major) {
        int[] r = RELEASES.get(major);
        return major == 8 ? "1.8.0_" + r[1] : major + "." + r[0] + "." + r[1];
    }

    private static String releaseName(int major) {
        int[] r = RELEASES.get(major);
        return major == 8 ? "jdk8u" + r[1] + "-b0" + r[2] : "jdk-" + javaVersion(major) + "+" + r[2];
    }

    /** jdk-<version>/release and jdk-<version>/bin/java, as a .tar.gz whose bytes depend on the version only. */
    private static byte[] archive(int major) throws IOException {
        int[] r = RELEASES.get(major);
        String build = major == 8 ? "1.8.0_" + r[1] + "-b0" + r[2] : javaVersion(major) + "+" + r[2];
        String[] version = major == 8
                ? new String[]{"openjdk version \"" + javaVersion(major) + "\"",
                        "OpenJDK Runtime Environment (Temurin)(build " + build + ")",
                        "OpenJDK 64-Bit Server VM (Temurin)(build 25." + r[1] + "-b0" + r[2] + ", mixed mode)"}
                : new String[]{"openjdk version \"" + javaVersion(major) + "\" " + DATES.get(major),
                        "OpenJDK Runtime Environment Temurin-" + build + " (build " + build + ")",
                        "OpenJDK 64-Bit Server VM Temurin-" + build + " (build " + build + ", mixed mode, sharing)"};
        String java = "#!/bin/sh\n"
                + "# The java of the Adoptium stand-in's JDK " + javaVersion(major) + ": -version as that JDK answers it, anything else run by\n"
                + "# the JVM the stand-in ran on.\n"
                + "case \"$1\" in\n  -version|--version|-showversion)\n"
                + "    echo '" + version[0] + "' >&2\n    echo '" + version[1] + "' >&2\n    echo '" + version[2] + "' >&2\n"
                + "    exit 0 ;;\nesac\n"
                + "exec '" + Path.of(System.getProperty("java.home"), "bin", "java") + "' \"$@\"\n";
        String release = "IMPLEMENTOR=\"Eclipse Adoptium\"\nJAVA_RUNTIME_VERSION=\"" + build + "\"\nJAVA_VERSION=\"" + javaVersion(major)
                + "\"\nJAVA_VERSION_DATE=\"" + DATES.get(major) + "\"\nIMAGE_TYPE=\"JDK\"\n";
        String root = releaseName(major) + "/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            tarEntry(gzip, root, 0755, null);
            tarEntry(gzip, root + "bin/", 0755, null);
            tarEntry(gzip, root + "bin/java", 0755, java.getBytes(StandardCharsets.UTF_8));
            tarEntry(gzip, root + "release", 0644, release.getBytes(StandardCharsets.UTF_8));
            gzip.write(new byte[1024]);
        }
        return bytes.toByteArray();
    }

    /** One ustar entry: a directory when data is null. */
    private static void tarEntry(OutputStream out, String name, int mode, byte[] data) throws IOException {
        byte[] header = new byte[512];
        put(header, 0, name);
        put(header, 100, String.format("%07o", mode));
        put(header, 108, "0000000");
        put(header, 116, "0000000");
        put(header, 124, String.format("%011o", data == null ? 0 : data.length));
        put(header, 136, String.format("%011o", MTIME));
        header[156] = (byte) (data == null ? '5' : '0');
        put(header, 257, "ustar");
        put(header, 263, "00");
        put(header, 148, "        ");
        int sum = 0;
        for (byte b : header) sum += b & 0xff;
        put(header, 148, String.format("%06o", sum) + "\0 ");
        out.write(header);
        if (data == null) return;
        out.write(data);
        out.write(new byte[(512 - data.length % 512) % 512]);
    }

    private static void put(byte[] header, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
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
