package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.api.unified.internal.StandardOutputStateParser;
import beldavex.rescreen.util.HttpUtils;

/** The stand-ins of stubs/ as the build leaves them in target/stubs, run as their own processes. */
@Timeout(60)
class StandInServersTest {
    private static final Path STUBS = Path.of("target", "stubs").toAbsolutePath();
    private static final Path SERVER_JAR = STUBS.resolve("minecraft-server.jar");

    @BeforeEach
    void needsTheBuiltStandIns() {
        assumeTrue(Files.isRegularFile(SERVER_JAR), "the stand-ins are built by the Maven build into " + STUBS);
    }

    @Test
    void serverStandInStartsAnswersItsConsoleAndStops(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("eula.txt"), "eula=true\n");
        Files.writeString(dir.resolve("server.properties"), "server-port=0\nmax-players=5\n");
        Instance instance = new Instance("stand-in", "1.21.4", dir.toString());
        StandardOutputStateParser parser = new StandardOutputStateParser(instance);
        Process server = java(dir, "-jar", SERVER_JAR.toString(), "nogui");
        List<String> lines = new ArrayList<>();
        try (BufferedReader out = server.inputReader(StandardCharsets.UTF_8); Writer in = server.outputWriter(StandardCharsets.UTF_8)) {
            for (String line; (line = out.readLine()) != null; ) {
                parser.accept(lines.size(), line);
                lines.add(line);
                if (line.contains("]: Done (")) {
                    assertEquals(InstanceState.RUNNING, instance.getState());
                    in.write("say hi\nlist\nop alice\nstop\n");
                    in.flush();
                }
            }
            assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        } finally {
            server.destroyForcibly();
        }
        String log = String.join("\n", lines);
        assertEquals(0, server.exitValue(), log);
        for (String expected : List.of("Starting minecraft server version 1.21.4", "[Server] hi",
                "There are 0 of a max of 5 players online: ", "Made alice a server operator", "Stopping the server")) {
            assertTrue(log.contains("[Server thread/INFO]: " + expected), expected + " in\n" + log);
        }
        JsonObject op = JsonParser.parseString(Files.readString(dir.resolve("ops.json"))).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("alice", op.get("name").getAsString());
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8)).toString(), op.get("uuid").getAsString());
        assertEquals(4, op.get("level").getAsInt());
    }

    @Test
    void serverStandInRefusesToRunBeforeTheEulaIsAgreed(@TempDir Path dir) throws Exception {
        Process server = java(dir, "-jar", SERVER_JAR.toString(), "nogui");
        String out = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertTrue(out.contains("You need to agree to the EULA"), out);
        assertTrue(Files.readString(dir.resolve("eula.txt")).contains("eula=false"));
        assertTrue(Files.readString(dir.resolve("server.properties")).contains("server-port=25565"), "defaults written");
    }

    @Test
    void instanceFactoryResolvesAndDownloadsFromTheServerJarsStandIn(@TempDir Path dir) throws Exception {
        Process stub = java(dir, "-cp", STUBS.resolve("serverjars").toString(), "stubs.serverjars.ServerJarsStub",
                "--port", "0", "--jar", SERVER_JAR.toString());
        String previous = System.getProperty("remotely.serverJarsUrl");
        try {
            Matcher url = Pattern.compile("http://\\S+").matcher(stub.inputReader().readLine());
            assertTrue(url.find());
            System.setProperty("remotely.serverJarsUrl", url.group());
            InstanceFactory factory = new InstanceFactory();
            assertEquals(List.of("VANILLA", "PAPER", "FABRIC", "QUILT", "FORGE", "NEOFORGE", "VELOCITY"), List.copyOf(factory.getServerTypes().join().keySet()));
            assertEquals("232", factory.getServerVersions("PAPER").join().get("1.21.4").latestBuild());
            assertEquals(List.of("1.21.1"), factory.getServerBuilds("VANILLA", "1.21.1").join().stream()
                    .map(InstanceFactory.ServerBuildDescriptor::displayName).toList());

            Instance instance = new Instance("paper", "1.21.1", dir.toString());
            instance.setServerSoftwareType("paper");
            InstanceFactory.BuildInfo info = factory.getBuildInfo(instance).join();
            assertEquals("132", info.getServerVersion());
            Path jar = HttpUtils.downloadFile(info.getDownloadUrl(), dir.resolve("server.jar")).join();
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                String version = new String(zip.getInputStream(zip.getEntry("version.json")).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(version.contains("\"name\":\"1.21.1\""), version);
            }
        } finally {
            if (previous == null) System.clearProperty("remotely.serverJarsUrl");
            else System.setProperty("remotely.serverJarsUrl", previous);
            stub.destroy();
        }
    }

    private static Process java(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    }
}
