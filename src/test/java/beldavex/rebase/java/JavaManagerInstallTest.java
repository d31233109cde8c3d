/*
 * Runs AdoptiumStub.java as a separate java process, points remotely.adoptium.url at the URL it
 * prints, constructs the product on a temporary folder, and checks what JavaManager installs from
 * that server. Each test gets its own process and folder; the process is destroyed and the
 * property cleared after it, and the whole class times out after 120 seconds.
 */
package beldavex.rebase.java;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;

/** Installing a runtime from the Adoptium stand-in (stubs/adoptium), as the Java settings tab does. */
@Timeout(120)
class JavaManagerInstallTest {
    private static final Path STAND_IN = Path.of("stubs", "adoptium", "src", "AdoptiumStub.java").toAbsolutePath();

    @TempDir
    Path appDir;
    private Process adoptium;

    @BeforeEach
    void standIn() throws Exception {
        // The path is relative, so the test is skipped unless it runs from the project folder.
        assumeTrue(Files.isRegularFile(STAND_IN), "run from the project folder");
        // Launches the source file with the java binary of the running JDK; errors go to stdout as
        // well.
        adoptium = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), STAND_IN.toString(), "--port", "0")
                .redirectErrorStream(true).start();
        // readLine blocks until the process prints its first line, which must hold the URL.
        Matcher url = Pattern.compile("http://\\S+").matcher(adoptium.inputReader().readLine());
        assertTrue(url.find());
        System.setProperty("remotely.adoptium.url", url.group());
        // The property is set before the product is constructed, so its JavaManager uses that
        // server.
        new Rebase("Remotely", true, appDir);
    }

    @AfterEach
    void stop() {
        if (adoptium != null) adoptium.destroy();
        System.clearProperty("remotely.adoptium.url");
    }

    @Test
    void installedRuntimeIsListedAsManaged() {
        JavaManager java = Rebase.get().getJavaManager();
        java.installJavaRuntime(21).join();

        List<JavaRuntime> managed = java.getRuntimes().stream().filter(JavaRuntime::isManaged).toList();
        assertEquals(1, managed.size(), managed.toString());
        assertEquals(21, managed.getFirst().getMajorVersion());
        // A runtime for 21 is installed under java-runtimes in the app folder, in a folder named
        // after its release.
        assertEquals(appDir.resolve("java-runtimes").resolve("jdk-21.0.5+11").toString(), managed.getFirst().getPath());
        assertEquals("jdk-21.0.5+11 - 21.0.5", managed.getFirst().getName());
        assertEquals(managed.getFirst(), java.getBestRuntimeForVersion("1.21.4").orElseThrow(), "a managed runtime comes first");
        // A 24w14a snapshot resolves to the same Java 21 runtime as 1.21.4.
        assertEquals(managed.getFirst(), java.getBestRuntimeForVersion("24w14a").orElseThrow(), "a 24w14a snapshot runs on Java 21");
    }

    @Test
    void aVersionAdoptiumDoesNotHaveFailsAndInstallsNothing() {
        JavaManager java = Rebase.get().getJavaManager();
        // The failure surfaces from join wrapped in a CompletionException, and no managed runtime
        // may be left behind.
        assertThrows(CompletionException.class, () -> java.installJavaRuntime(9).join());
        assertTrue(java.getManagedRuntimes().isEmpty());
    }
}
