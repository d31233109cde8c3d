/*
 * Checks how InstanceFactory reads the server-jar catalogue, using a local HttpServer that answers
 * fixed JSON bodies by request path. Before each test a fresh server starts on a free loopback
 * port, and the "remotely.serverJarsUrl" system property is pointed at it so the factory's
 * requests land there. After each test the property is put back to its earlier value. One test
 * checks the parsed types, versions and build lists; the other checks how getBuildInfo picks a
 * build and a download URL for an Instance.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceFactoryTest {
    /**
     * Fixed JSON bodies keyed by request path. They mix numeric and string build numbers, null
     * URLs, a build with no number and an unknown "extra" field, so the assertions can show how
     * the parser handles or drops each case.
     */
    private static final Map<String, String> ROUTES = Map.of(
            "/api/v1/types", """
                    {"types":{"PAPER":{"categories":["plugins"],"compatibility":["paper","spigot"],"extra":1},"VANILLA":{}}}""",
            "/api/v1/builds/PAPER", """
                    {"builds":{"1.21.4":{"supported":true,"latest":{"buildNumber":232},"created":"2024-12-03T10:00:00Z"},
                               "1.21.1":{"supported":true,"latest":{"buildNumber":"130"},"created":"2024-08-08T10:00:00Z"},
                               "1.22":{"supported":false,"created":"2025-01-01T10:00:00Z"}}}""",
            "/api/v2/builds/PAPER/1.21.4", """
                    {"builds":[{"buildNumber":233,"name":"#233 beta","jarUrl":"http://x/233.jar"},
                               {"buildNumber":232,"name":"#232","jarUrl":"http://x/232.jar","zipUrl":null},
                               {"buildNumber":"231","jarUrl":null,"zipUrl":"http://x/231.zip"},
                               {"name":"no number"}]}""");

    private HttpServer server;
    private String previousUrl;
    private final InstanceFactory factory = new InstanceFactory();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back with getAddress().getPort()
        // when the URL property is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = ROUTES.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Unknown paths get a 404 with length -1, which tells HttpServer that no body follows;
            // the write of the empty array then sends nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // setProperty returns the value it replaced, and stop() uses that value to restore the
        // property, so the URL does not leak into later test classes.
        previousUrl = System.setProperty("remotely.serverJarsUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    @AfterEach
    void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in flight.
        server.stop(0);
        if (previousUrl == null) System.clearProperty("remotely.serverJarsUrl");
        else System.setProperty("remotely.serverJarsUrl", previousUrl);
    }

    @Test
    void typesVersionsAndBuildsAreParsed() {
        var types = factory.getServerTypes().join();
        // The keys come back in the JSON's order, PAPER then VANILLA, so the returned map must
        // keep insertion order.
        assertEquals(List.of("PAPER", "VANILLA"), List.copyOf(types.keySet()));
        assertEquals(new InstanceFactory.ServerTypeDescriptor("PAPER", List.of("plugins"), List.of("paper", "spigot")), types.get("PAPER"));
        // VANILLA's empty object yields empty lists, not nulls, and the unknown "extra" field on
        // PAPER is ignored.
        assertEquals(new InstanceFactory.ServerTypeDescriptor("VANILLA", List.of(), List.of()), types.get("VANILLA"));

        var versions = factory.getServerVersions("PAPER").join();
        // The numeric buildNumber 232 becomes the string "232", and "130", already a string, stays
        // as it is.
        assertEquals(new InstanceFactory.ServerVersionDescriptor("1.21.4", true, "232", "2024-12-03T10:00:00Z"), versions.get("1.21.4"));
        assertEquals("130", versions.get("1.21.1").latestBuild());
        // A version with no "latest" object gets a null latest build, and its supported flag is
        // false.
        assertEquals(new InstanceFactory.ServerVersionDescriptor("1.22", false, null, "2025-01-01T10:00:00Z"), versions.get("1.22"));

        // The builds keep the response order, and the entry with no buildNumber is dropped. A
        // build with no name is named "#" plus its number, so "231" becomes "#231".
        assertEquals(List.of(new InstanceFactory.ServerBuildDescriptor("233", "#233 beta"),
                        new InstanceFactory.ServerBuildDescriptor("232", "#232"),
                        new InstanceFactory.ServerBuildDescriptor("231", "#231")),
                factory.getServerBuilds("PAPER", "1.21.4").join());
    }

    @Test
    void buildInfoPicksConfiguredBuildElseLatestOfTheVersion(@TempDir Path dir) {
        Instance instance = new Instance("test", "1.21.4", dir.toString());
        instance.setServerSoftwareType("paper");

        // With no build number set, the factory takes the latest build of the instance's version,
        // 232, and uses its jarUrl. The lower-case type "paper" comes back as "PAPER".
        InstanceFactory.BuildInfo latest = factory.getBuildInfo(instance).join();
        assertEquals("PAPER", latest.getServerType());
        assertEquals("232", latest.getServerVersion(), "BuildInfo's serverVersion holds the build number");
        assertEquals("http://x/232.jar", latest.getDownloadUrl());

        instance.setServerBuildNumber("231");
        assertEquals("http://x/231.zip", factory.getBuildInfo(instance).join().getDownloadUrl(), "zipUrl when no jarUrl");

        // "latest" for both version and build resolves to the newest supported version, 1.21.4,
        // skipping the unsupported 1.22, and then to that version's latest build, 232.
        instance.setVersionId("latest");
        instance.setServerBuildNumber("latest");
        assertEquals("232", factory.getBuildInfo(instance).join().getServerVersion(), "newest supported version");

        instance.setVersionId("1.21.4");
        instance.setServerBuildNumber("999");
        // A build number that is not in the list fails the future, and join wraps that failure in
        // a CompletionException.
        assertThrows(CompletionException.class, () -> factory.getBuildInfo(instance).join());
    }
}
