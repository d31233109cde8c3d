/*
 * Starts the release server script as a separate Java process that serves an old and a new jar,
 * and points the update URL property at it. Each test then builds a fresh Rebase on a temp folder
 * and checks three things: the manager finds 1.2.0 and downloads it verified into app/temp, it
 * discards a file that no longer matches its checksum, and it does not offer an ignored version.
 */
package beldavex.rebase.update;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;

/** The update check and download of the About settings, against the release server stand-in (stubs/release-server). */
@Timeout(60)
class ApplicationUpdateManagerTest {
    private static final Path STAND_IN = Path.of("stubs", "release-server", "src", "ReleaseServerStub.java").toAbsolutePath();

    @TempDir
    Path appDir;
    private Path releaseFile;
    private Process releases;
    private ApplicationUpdateManager updates;

    @BeforeEach
    void standIn() throws Exception {
        // Without this check the script path resolves against another working directory, so the
        // tests are skipped instead of failing.
        assumeTrue(Files.isRegularFile(STAND_IN), "run from the project folder");
        Path old = Files.writeString(appDir.resolve("Remotely-0.0.1.jar"), "old build");
        releaseFile = Files.writeString(appDir.resolve("Remotely-1.2.0.jar"), "new build");
        releases = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), STAND_IN.toString(),
                "0.0.1", old.toString(), "1.2.0", releaseFile.toString()).redirectErrorStream(true).start();
        // Blocks until the child prints its first line, which must contain the server URL; the
        // class timeout of 60 seconds bounds this wait.
        Matcher url = Pattern.compile("http://\\S+").matcher(releases.inputReader().readLine());
        assertTrue(url.find());
        // Set before Rebase is constructed and cleared again in stop, so the address does not leak
        // into other tests.
        System.setProperty("remotely.updates.url", url.group());
        // Rebase.get() on the next line returns this instance; its app folder is appDir/app, so
        // downloads land in appDir/app/temp.
        new Rebase("Remotely", true, appDir.resolve("app"));
        updates = Rebase.get().getApplicationUpdateManager();
    }

    @AfterEach
    void stop() {
        // Null when the assumption skipped the test before the process started; the cleanup still
        // runs.
        if (releases != null) releases.destroy();
        System.clearProperty("remotely.updates.url");
    }

    @Test
    void checkFindsTheNewerReleaseAndDownloadsItVerified() throws Exception {
        // Run from classes, the current version is 0.0.0, so 1.2.0 counts as newer.
        assertEquals("0.0.0", updates.getCurrentVersion(), "run from classes, the program has no version");
        ReleaseInfo release = updates.checkForUpdates().join().orElseThrow();
        assertEquals("1.2.0", release.getVersion());
        assertEquals("Remotely-1.2.0.jar", release.getFileName());
        // the check's own comparison: a higher numbered pre-release is newer, not ranked by text
        assertTrue(ReVersionUtils.isNewer("1.0.0-beta.10", "1.0.0-beta.9"));

        Path downloaded = updates.downloadUpdate(release).join();
        assertEquals(appDir.resolve("app").resolve("temp").resolve("Remotely-1.2.0.jar"), downloaded);
        assertEquals("new build", Files.readString(downloaded));
    }

    @Test
    void aFileThatDoesNotMatchItsChecksumIsDiscarded() throws Exception {
        ReleaseInfo release = updates.checkForUpdates().join().orElseThrow();
        // Overwrites the file after the check returned its release info, so the downloaded bytes
        // no longer match the checksum announced by that check.
        Files.writeString(releaseFile, "tampered build");

        assertNull(updates.downloadUpdate(release).join());
        assertFalse(Files.exists(appDir.resolve("app").resolve("temp").resolve("Remotely-1.2.0.jar")));
    }

    @Test
    void anIgnoredVersionIsNotOffered() {
        updates.ignoreVersion("1.2.0");
        assertTrue(updates.checkForUpdates().join().isEmpty());
    }
}
