package beldavex.rebase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a single-file stand-in under stubs/ as a process on a free port (its first argument "0"), for tests. Its address
 * is the URL of the line "… stand-in on <url>" it prints; the rest of its output is drained. {@code libraries} are
 * classes of the program's libraries the stand-in uses: their jars form its class path.
 */
public final class StubProcess implements AutoCloseable {
    private final Process process;
    public final String url;

    public StubProcess(String source, List<Class<?>> libraries, String... args) throws Exception {
        Path file = Path.of("stubs").resolve(source).toAbsolutePath();
        if (!Files.exists(file)) throw new IllegalStateException("Run the tests from the project folder: " + file + " is missing");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        if (!libraries.isEmpty()) {
            List<String> jars = new ArrayList<>();
            // Each library contributes the jar or folder its class was loaded from.
            for (Class<?> type : libraries) jars.add(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
            command.addAll(List.of("-cp", String.join(File.pathSeparator, jars)));
        }
        command.addAll(List.of(file.toString(), "0"));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Output is echoed until the ready line appears. get throws TimeoutException if that takes
        // over 90 seconds.
        String line = CompletableFuture.supplyAsync(() -> {
            try {
                String read;
                while ((read = out.readLine()) != null && !read.contains("stand-in on ")) {
                    System.out.println(source + ": " + read);
                }
                return read;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(90, TimeUnit.SECONDS);
        if (line == null) {
            process.destroy();
            throw new IllegalStateException(source + " did not start");
        }
        // The URL is the last space-separated word of the ready line.
        url = line.substring(line.lastIndexOf(' ') + 1).trim();
        Thread drain = new Thread(() -> out.lines().forEach(l -> System.out.println(source + ": " + l)), "stub-output");
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
