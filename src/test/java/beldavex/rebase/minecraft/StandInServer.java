package beldavex.rebase.minecraft;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The Minecraft server stand-in as the build leaves it (target/stubs/minecraft-server.jar), run in a folder as its own
 * process with its console; tests that need it are skipped when it was not built.
 */
public final class StandInServer implements AutoCloseable {
    private static final Path JAR = Path.of("target", "stubs", "minecraft-server.jar").toAbsolutePath();

    private final Process process;
    private final Writer console;
    /**
     * The reader thread appends while the test thread reads, so the list must allow both at once.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Read and written only on the test thread, by await.
     */
    private int seen;

    private StandInServer(Path dir) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Stderr is merged so the one reader gets every line.
        process = new ProcessBuilder(java, "-jar", JAR.toString(), "nogui").directory(dir.toFile()).redirectErrorStream(true).start();
        console = process.outputWriter(StandardCharsets.UTF_8);
        // Draining the output keeps the process from blocking on a full pipe and records every
        // line for await and find.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = process.inputReader(StandardCharsets.UTF_8)) {
                for (String line; (line = out.readLine()) != null; ) log.add(line);
            } catch (IOException ignored) {
                // The process ended
            }
        }, "stand-in output");
        // A daemon thread does not keep the JVM alive if the process outlives the test.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the stand-in in {@code dir} (EULA agreed, any game port, plus these server.properties lines) and waits until it is done starting. */
    public static StandInServer start(Path dir, String properties) throws Exception {
        // A missing jar skips the test instead of failing it.
        assumeTrue(Files.isRegularFile(JAR), "the stand-in is built by the Maven build into " + JAR);
        Files.writeString(dir.resolve("eula.txt"), "eula=true\n");
        // Game port 0 lets the server pick any free port.
        Files.writeString(dir.resolve("server.properties"), "server-port=0\n" + properties);
        StandInServer server = new StandInServer(dir);
        // This line is printed once startup has finished.
        server.await("]: Done (");
        return server;
    }

    /**
     * The socket closes on return, so the port is only known to be free at that moment.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Types a command at the server's console. */
    public void command(String command) throws IOException {
        console.write(command + "\n");
        console.flush();
    }

    /** Waits (up to 10 s) for the next line, after those awaited before, that holds the text, and returns it. */
    public String await(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // The search starts after the last match, so a line is never returned twice and
            // repeated waits for the same text match successive lines.
            for (int i = seen; i < log.size(); i++) {
                if (log.get(i).contains(text)) {
                    // Unmatched lines before the match are passed over for later awaits too.
                    seen = i + 1;
                    return log.get(i);
                }
            }
            Thread.sleep(20);
        }
        // The whole log goes into the message to show what the server did print.
        throw new AssertionError("No line with \"" + text + "\" in\n" + String.join("\n", log));
    }

    /** The first line printed so far that holds the text, or null. */
    public String find(String text) {
        // This ignores what await has already passed over and searches the whole log.
        return log.stream().filter(line -> line.contains(text)).findFirst().orElse(null);
    }

    @Override
    public void close() throws Exception {
        try {
            // stop lets the server shut down on its own for up to 10 s. destroyForcibly then runs
            // in every case and ends it if it has not stopped.
            if (process.isAlive()) command("stop");
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (IOException ignored) {
            // Its console is closed: it ended already
        } finally {
            process.destroyForcibly();
        }
    }
}
