/*
 * Starts the built server-list stub as a separate JVM and reads the URL it prints on its first
 * output line. It then points `InstanceFactory` at that URL through the `remotely.serverJarsUrl`
 * system property before constructing the factory. The test checks the order of server types, a
 * version lookup, a build lookup and the build info for a paper instance. It finally downloads
 * that jar and reads `version.json` from it. The `finally` block restores the previous property
 * value and destroys the child process, so a failed assertion does not leave either behind.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rescreen.util.HttpUtils;

/** The stand-ins of stubs/ as the build leaves them in target/stubs, run as their own processes. */
@Timeout(60)
class StandInServersTest {
    /**
     * Made absolute because `java()` starts the child in the temp folder; a relative classpath or
     * jar path would then resolve against that folder instead of the project.
     */
    private static final Path STUBS = Path.of("target", "stubs").toAbsolutePath();
    private static final Path SERVER_JAR = STUBS.resolve("minecraft-server.jar");

    @BeforeEach
    void needsTheBuiltStandIns() {
        // `assumeTrue` skips instead of failing when the jar is absent, as when tests run without
        // the Maven build having produced `target/stubs`.
        assumeTrue(Files.isRegularFile(SERVER_JAR), "the stand-ins are built by the Maven build into " + STUBS);
    }

    @Test
    void instanceFactoryResolvesAndDownloadsFromTheServerJarsStandIn(@TempDir Path dir) throws Exception {
        // Port 0 lets the stub take any free port, so the real address is only known from what the
        // process prints.
        Process stub = java(dir, "-cp", STUBS.resolve("serverjars").toString(), "stubs.serverjars.ServerJarsStub",
                "--port", "0", "--jar", SERVER_JAR.toString());
        // Saved so the `finally` block can put back whatever value existed before, or clear it if
        // there was none.
        String previous = System.getProperty("remotely.serverJarsUrl");
        try {
            // Blocks until the stub writes its first line; stderr is merged into it, so that line
            // must carry the URL or `find` fails, and a `null` from an exited process makes
            // `matcher` throw.
            Matcher url = Pattern.compile("http://\\S+").matcher(stub.inputReader().readLine());
            assertTrue(url.find());
            System.setProperty("remotely.serverJarsUrl", url.group());
            // Created only after the property is set, since the lookups below are expected to hit
            // the stub.
            InstanceFactory factory = new InstanceFactory();
            // `List.copyOf` keeps the map's iteration order, so this checks the order of the types
            // as well as which ones are present.
            assertEquals(List.of("VANILLA", "PAPER", "FABRIC", "QUILT", "FORGE", "NEOFORGE", "VELOCITY"), List.copyOf(factory.getServerTypes().join().keySet()));
            assertEquals("232", factory.getServerVersions("PAPER").join().get("1.21.4").latestBuild());
            assertEquals(List.of("1.21.1"), factory.getServerBuilds("VANILLA", "1.21.1").join().stream()
                    .map(InstanceFactory.ServerBuildDescriptor::displayName).toList());

            Instance instance = new Instance("paper", "1.21.1", dir.toString());
            instance.setServerSoftwareType("paper");
            InstanceFactory.BuildInfo info = factory.getBuildInfo(instance).join();
            // Build 132 belongs to 1.21.1, distinct from the 232 checked above as the latest build
            // of 1.21.4.
            assertEquals("132", info.getServerVersion());
            Path jar = HttpUtils.downloadFile(info.getDownloadUrl(), dir.resolve("server.jar")).join();
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                String version = new String(zip.getInputStream(zip.getEntry("version.json")).readAllBytes(), StandardCharsets.UTF_8);
                // The version name inside the downloaded jar shows the file is the server jar
                // handed to the stub with `--jar`.
                assertTrue(version.contains("\"name\":\"1.21.1\""), version);
            }
        } finally {
            if (previous == null) System.clearProperty("remotely.serverJarsUrl");
            else System.setProperty("remotely.serverJarsUrl", previous);
            stub.destroy();
        }
    }

    /**
     * Uses the `java` binary of the JDK running the tests, found under `java.home`, and runs it in
     * `dir`.
     */
    private static Process java(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one reader see everything and keeps the child from
        // blocking on a full, unread stderr pipe.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }
}
