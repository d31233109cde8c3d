// Stand-in for the hosts Remotely installs mod loaders from, which cannot be reached here:
//  - Quilt meta     GET /quilt-meta/v3/versions/loader[/<minecraft version>]     (all loader versions / those for a game
//                                                                              version: [] when Quilt does not support it)
//  - Quilt maven    GET /quilt-maven/repository/release/org/quiltmc/quilt-installer/latest/quilt-installer-latest.jar
//  - NeoForge meta  GET /neoforge-meta/v1/net.neoforged/index.json            (a MultiMC/Prism meta index)
//  - NeoForge maven GET /neoforge-maven/releases/net/neoforged/neoforge/<v>/neoforge-<v>-installer.jar
// The installers are outside programs; the jars served here are tiny Java 8 programs compiled on the fly that take the
// real installers' command lines and write what they leave in a launcher folder:
//  - quilt:    install client <mc> <loader> --install-dir=<dir>  ->  versions/quilt-loader-<loader>-<mc>/<id>.json + <id>.jar
//  - neoforge: --installClient <dir>                             ->  versions/neoforge-<v>/neoforge-<v>.json (the jar's
//              version.json) + libraries/net/neoforged/neoforge/<v>/neoforge-<v>-universal.jar
// Both refuse a folder without launcher_profiles.json and unknown versions (exit code 1), as the real ones do.
//
// Run (JDK only):  java stubs/mod-loaders/ModLoadersStub.java [port]   (default 8792, 0 = a free port)
// The first line printed is "Mod loader hosts stand-in on http://127.0.0.1:<port>"; point Remotely at it with
//   -Dremotely.quilt.metaUrl=<base>/quilt-meta/v3/versions   -Dremotely.quilt.mavenUrl=<base>/quilt-maven/repository/release/
//   -Dremotely.neoforge.metaUrl=<base>/neoforge-meta/v1/net.neoforged/index.json -Dremotely.neoforge.mavenUrl=<base>/neoforge-maven/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

/**
 * Answers from fixed lists held in memory rather than the live catalogues, so Quilt meta only ever
 * lists four loader versions for three game versions and the NeoForge index only four versions for
 * two game versions. Each installer jar is built once per kind or per NeoForge version, then
 * served again from the jars cache. Unlike the real installers, the served jars download nothing;
 * they only check their arguments and write files taken from the properties and version.json
 * packed into them.
 */
public class ModLoadersStub {
    static final List<String> QUILT_LOADERS = List.of("0.26.4", "0.26.3", "0.26.1-beta.1", "0.25.0");
    static final List<String> QUILT_GAMES = List.of("1.20.1", "1.20.4", "1.21.1");
    /** NeoForge versions by Minecraft version, newest first; the first of each is recommended. */
    static final Map<String, List<String>> NEOFORGE = new LinkedHashMap<>();
    static final Map<String, byte[]> jars = new ConcurrentHashMap<>();
    static String base;
    static byte[] installerClass;

    static final String INSTALLER_SOURCE = """
            import java.io.*;
            import java.nio.file.*;
            import java.util.*;

            public class Main {
                public static void main(String[] args) throws Exception {
                    Properties p = new Properties();
                    try (InputStream in = Main.class.getResourceAsStream("/stand-in-installer.properties")) { p.load(in); }
                    if ("quilt".equals(p.getProperty("kind"))) quilt(p, args); else neoforge(p, args);
                }

                static void quilt(Properties p, String[] args) throws Exception {
                    if (args.length < 4 || !args[0].equals("install") || !args[1].equals("client"))
                        fail("Usage: install client <minecraft-version> <loader-version> --install-dir=<dir>");
                    String mc = args[2], loader = args[3];
                    Path dir = Paths.get(".");
                    for (String a : args) if (a.startsWith("--install-dir=")) dir = Paths.get(a.substring(14));
                    if (!Arrays.asList(p.getProperty("games").split(",")).contains(mc)) fail("Minecraft " + mc + " is not supported by Quilt");
                    if (!Arrays.asList(p.getProperty("loaders").split(",")).contains(loader)) fail("Unknown Quilt Loader version " + loader);
                    requireProfiles(dir);
                    String id = "quilt-loader-" + loader + "-" + mc, maven = p.getProperty("maven");
                    System.out.println("Installing Quilt Loader " + loader + " for Minecraft " + mc);
                    String json = "{\\"id\\":\\"" + id + "\\",\\"inheritsFrom\\":\\"" + mc + "\\",\\"type\\":\\"release\\","
                            + "\\"mainClass\\":\\"org.quiltmc.loader.impl.launch.knot.KnotClient\\",\\"arguments\\":{\\"game\\":[],\\"jvm\\":[]},"
                            + "\\"libraries\\":[{\\"name\\":\\"org.quiltmc:quilt-loader:" + loader + "\\",\\"url\\":\\"" + maven + "\\"},"
                            + "{\\"name\\":\\"org.quiltmc:hashed:" + mc + "\\",\\"url\\":\\"" + maven + "\\"}]}";
                    write(dir.resolve("versions/" + id + "/" + id + ".json"), json.getBytes("UTF-8"));
                    write(dir.resolve("versions/" + id + "/" + id + ".jar"), new byte[0]);
                    System.out.println("Created launcher profile " + id);
                }

                static void neoforge(Properties p, String[] args) throws Exception {
                    int flag = Arrays.asList(args).indexOf("--installClient");
                    if (flag < 0) fail("Usage: --installClient <dir>");
                    Path dir = flag + 1 < args.length ? Paths.get(args[flag + 1]) : Paths.get(".");
                    requireProfiles(dir);
                    String version = p.getProperty("version"), id = "neoforge-" + version;
                    System.out.println("Installing NeoForge " + version + " for Minecraft " + p.getProperty("minecraft"));
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    try (InputStream in = Main.class.getResourceAsStream("/version.json")) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) json.write(buf, 0, n);
                    }
                    write(dir.resolve("versions/" + id + "/" + id + ".json"), json.toByteArray());
                    write(dir.resolve("libraries/net/neoforged/neoforge/" + version + "/neoforge-" + version + "-universal.jar"),
                            ("NeoForge " + version).getBytes("UTF-8"));
                    System.out.println("Successfully installed client profile " + id);
                }

                static void requireProfiles(Path dir) {
                    if (!Files.isRegularFile(dir.resolve("launcher_profiles.json")))
                        fail("There is no minecraft launcher profile in " + dir.toAbsolutePath() + ", you need to run the launcher first!");
                }

                static void write(Path file, byte[] data) throws IOException {
                    Files.createDirectories(file.getParent());
                    Files.write(file, data);
                }

                static void fail(String message) {
                    System.out.println(message);
                    System.exit(1);
                }
            }
            """;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8792;
        NEOFORGE.put("1.20.4", List.of("20.4.237", "20.4.236"));
        NEOFORGE.put("1.21.1", List.of("21.1.77", "21.1.72"));
        installerClass = compileInstaller();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ModLoadersStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Mod loader hosts stand-in on " + base);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String quiltInstaller = "/quilt-maven/repository/release/org/quiltmc/quilt-installer/latest/quilt-installer-latest.jar";
            String neoMaven = "/neoforge-maven/releases/net/neoforged/neoforge/";
            if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, "text/plain", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/quilt-meta/v3/versions/loader")) {
                json(ex, QUILT_LOADERS.stream().map(ModLoadersStub::quiltLoader).collect(Collectors.joining(",", "[", "]")));
            } else if (path.startsWith("/quilt-meta/v3/versions/loader/") && path.indexOf('/', 31) < 0) {
                String mc = path.substring(31);
                json(ex, !QUILT_GAMES.contains(mc) ? "[]" : QUILT_LOADERS.stream().map(l -> "{\"loader\":" + quiltLoader(l)
                        + ",\"hashed\":{\"maven\":\"org.quiltmc:hashed:" + mc + "\",\"version\":\"" + mc + "\"}"
                        + ",\"intermediary\":{\"maven\":\"net.fabricmc:intermediary:" + mc + "\",\"version\":\"" + mc + "\"}"
                        + ",\"launcherMeta\":{\"version\":1,\"mainClass\":{\"client\":\"org.quiltmc.loader.impl.launch.knot.KnotClient\"}}}")
                        .collect(Collectors.joining(",", "[", "]")));
            } else if (path.equals(quiltInstaller)) {
                send(ex, 200, "application/java-archive", jars.computeIfAbsent("quilt", k -> installerJar(Map.of("kind", "quilt",
                        "games", String.join(",", QUILT_GAMES), "loaders", String.join(",", QUILT_LOADERS),
                        "maven", base + "/quilt-maven/repository/release/"), null)));
            } else if (path.equals("/neoforge-meta/v1/net.neoforged/index.json")) {
                json(ex, neoForgeIndex());
            } else if (path.startsWith(neoMaven) && minecraftOf(version(path, neoMaven)) != null
                    && path.equals(neoMaven + version(path, neoMaven) + "/neoforge-" + version(path, neoMaven) + "-installer.jar")) {
                String v = version(path, neoMaven);
                String mc = minecraftOf(v);
                // The only library in this version.json has an empty download url, and the
                // universal jar the installer writes holds just a short line of text rather than a
                // NeoForge jar, so no installed profile can start the game; the real installer
                // downloads the libraries the profile needs.
                String versionJson = "{\"id\":\"neoforge-" + v + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                        + "\"mainClass\":\"cpw.mods.bootstraplauncher.BootstrapLauncher\",\"arguments\":{\"game\":[\"--fml.neoForgeVersion\",\"" + v
                        + "\",\"--fml.mcVersion\",\"" + mc + "\",\"--launchTarget\",\"forgeclient\"],\"jvm\":[]},\"libraries\":[{\"name\":"
                        + "\"net.neoforged:neoforge:" + v + ":universal\",\"downloads\":{\"artifact\":{\"path\":\"net/neoforged/neoforge/" + v
                        + "/neoforge-" + v + "-universal.jar\",\"url\":\"\"}}}]}";
                send(ex, 200, "application/java-archive", jars.computeIfAbsent("neoforge-" + v, k -> installerJar(
                        Map.of("kind", "neoforge", "version", v, "minecraft", mc), versionJson)));
            } else {
                send(ex, 404, "text/plain", ("Not Found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static String quiltLoader(String version) {
        return "{\"separator\":\".\",\"build\":" + version.replaceAll("^\\d+\\.(\\d+).*$", "$1") + ",\"maven\":\"org.quiltmc:quilt-loader:"
                + version + "\",\"version\":\"" + version + "\"}";
    }

    static String neoForgeIndex() {
        StringBuilder sb = new StringBuilder("{\"formatVersion\":1,\"name\":\"NeoForge\",\"uid\":\"net.neoforged\",\"versions\":[");
        boolean first = true;
        for (Map.Entry<String, List<String>> e : NEOFORGE.entrySet()) {
            for (String v : e.getValue()) {
                // Every entry gets the same fixed releaseTime and a single net.minecraft
                // requirement, whereas the real NeoForge index gives each version its own release
                // time.
                sb.append(first ? "" : ",").append("{\"recommended\":").append(v.equals(e.getValue().get(0)))
                        .append(",\"releaseTime\":\"2024-06-01T00:00:00+00:00\",\"requires\":[{\"equals\":\"").append(e.getKey())
                        .append("\",\"uid\":\"net.minecraft\"}],\"version\":\"").append(v).append("\"}");
                first = false;
            }
        }
        return sb.append("]}").toString();
    }

    static String version(String path, String prefix) {
        return path.substring(prefix.length()).split("/")[0];
    }

    static String minecraftOf(String neoForgeVersion) {
        return NEOFORGE.entrySet().stream().filter(e -> e.getValue().contains(neoForgeVersion)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** Compiles the installer's Main for Java 8 with the JDK's compiler; answers its class file. */
    static byte[] compileInstaller() throws IOException {
        Path dir = Files.createTempDirectory("mod-loaders-stub-");
        Path source = Files.writeString(dir.resolve("Main.java"), INSTALLER_SOURCE);
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, System.err,
                "--release", "8", "-nowarn", "-Xlint:-options", "-d", dir.toString(), source.toString());
        if (rc != 0) throw new IllegalStateException("Could not compile the installer stand-in");
        return Files.readAllBytes(dir.resolve("Main.class"));
    }

    static byte[] installerJar(Map<String, String> properties, String versionJson) {
        try {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Main");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
                entry(jar, "Main.class", installerClass);
                StringBuilder props = new StringBuilder();
                properties.forEach((k, v) -> props.append(k).append('=').append(v.replace(":", "\\:")).append('\n'));
                entry(jar, "stand-in-installer.properties", props.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (versionJson != null) entry(jar, "version.json", versionJson.getBytes(StandardCharsets.UTF_8));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void entry(JarOutputStream jar, String name, byte[] data) throws IOException {
        jar.putNextEntry(new JarEntry(name));
        jar.write(data);
        jar.closeEntry();
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
