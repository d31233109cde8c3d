/*
 * Starts one loader-hosts stub for the whole class and points four system properties at its Quilt
 * and NeoForge metadata and maven paths. Each test then builds a fresh `Rebase` in its own temp
 * folder. The tests check the version lists per game version, successful installs that write
 * launcher profiles, and failing installs for unknown loader versions. The properties are set in
 * `@BeforeAll` and cleared in `@AfterAll`, so they cover every test here but not later classes.
 */
package beldavex.rebase.instance.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import beldavex.rebase.Rebase;
import beldavex.rebase.StubProcess;

/** Quilt and NeoForge versions and installs through the program's handlers, against the loader hosts stand-in. */
class ModLoaderInstallTest {
    private static StubProcess hosts;
    private static Map<String, String> settings;

    @BeforeAll
    static void startHosts() throws Exception {
        hosts = new StubProcess("mod-loaders/ModLoadersStub.java", List.of());
        // Each path starts with a slash and is appended straight to `hosts.url`.
        settings = Map.of("remotely.quilt.metaUrl", hosts.url + "/quilt-meta/v3/versions",
                "remotely.quilt.mavenUrl", hosts.url + "/quilt-maven/repository/release/",
                "remotely.neoforge.metaUrl", hosts.url + "/neoforge-meta/v1/net.neoforged/index.json",
                "remotely.neoforge.mavenUrl", hosts.url + "/neoforge-maven/");
        // Set before any test's `Rebase` exists, so the handlers it creates see the stub
        // addresses.
        settings.forEach(System::setProperty);
    }

    @AfterAll
    static void stopHosts() {
        hosts.close();
        // Cleared after the stub stops, so later test classes do not keep addressing a port nobody
        // listens on.
        settings.keySet().forEach(System::clearProperty);
    }

    private static List<String> versions(Rebase rebase, ModLoader loader, String mc) {
        // Compares display names, which for NeoForge carry a ` (recommended)` marker on the
        // recommended build.
        return rebase.getModLoaderVersions(loader, mc).stream().map(ModLoaderVersion::getDisplayName).toList();
    }

    @Test
    void versionsAreThoseOfTheMinecraftVersion(@TempDir Path dir) {
        Rebase rebase = new Rebase("Remotely", true, dir);
        // Expected newest first and including a beta, all for game version 1.20.1.
        assertEquals(List.of("0.26.4", "0.26.3", "0.26.1-beta.1", "0.25.0"), versions(rebase, ModLoader.QUILT, "1.20.1"));
        // An unsupported game version yields an empty list, not an error.
        assertEquals(List.of(), versions(rebase, ModLoader.QUILT, "1.8.9"), "Quilt does not support 1.8.9");
        assertEquals(List.of("21.1.77 (recommended)", "21.1.72"), versions(rebase, ModLoader.NEOFORGE, "1.21.1"));
        // `PAPER` has no loader versions from these hosts, so its list is empty too.
        assertEquals(List.of(), versions(rebase, ModLoader.PAPER, "1.21.1"));
    }

    @Test
    void quiltAndNeoForgeInstallTheirLauncherProfiles(@TempDir Path dir) throws Exception {
        Rebase rebase = new Rebase("Remotely", true, dir);
        ModLoaderHandler quilt = rebase.getModLoaderHandler(ModLoader.QUILT);
        List<Integer> progress = new ArrayList<>();
        // `join` waits for the install future; each reported percentage is recorded, and the last
        // must be 100.
        quilt.install("1.20.1", "0.26.4", (status, percent) -> progress.add(percent)).join();

        String quiltId = quilt.getVersionId("1.20.1", "0.26.4");
        // The profile is written under `versions/<id>/<id>.json` in the `Rebase` folder, with the
        // id taken from `getVersionId`.
        JsonObject profile = JsonParser.parseString(Files.readString(dir.resolve("versions/" + quiltId + "/" + quiltId + ".json"))).getAsJsonObject();
        assertEquals("quilt-loader-0.26.4-1.20.1", profile.get("id").getAsString());
        // `inheritsFrom` links the loader profile to the plain game version it extends.
        assertEquals("1.20.1", profile.get("inheritsFrom").getAsString());
        // The installer jar is kept under `cache/`.
        assertTrue(Files.isRegularFile(dir.resolve("cache/quilt-installer.jar")));
        assertEquals(100, progress.getLast());

        ModLoaderHandler neoForge = rebase.getModLoaderHandler(ModLoader.NEOFORGE);
        // A `null` progress callback is accepted.
        neoForge.install("1.21.1", "21.1.77", null).join();
        String neoId = neoForge.getVersionId("1.21.1", "21.1.77");
        assertTrue(Files.readString(dir.resolve("versions/" + neoId + "/" + neoId + ".json")).contains("\"inheritsFrom\":\"1.21.1\""));
        assertTrue(Files.isRegularFile(dir.resolve("libraries/net/neoforged/neoforge/21.1.77/neoforge-21.1.77-universal.jar")));
    }

    @Test
    void unknownVersionsAreNotInstalled(@TempDir Path dir) {
        Rebase rebase = new Rebase("Remotely", true, dir);
        CompletionException quilt = assertThrows(CompletionException.class,
                () -> rebase.getModLoaderHandler(ModLoader.QUILT).install("1.20.1", "9.9.9", null).join());
        // `join` wraps the failure in `CompletionException`; its message carries the installer's
        // exit code and output.
        assertTrue(quilt.getMessage().contains("installer exited with code 1: Unknown Quilt Loader version 9.9.9"), quilt.getMessage());
        CompletionException neoForge = assertThrows(CompletionException.class,
                () -> rebase.getModLoaderHandler(ModLoader.NEOFORGE).install("1.21.1", "20.4.237", null).join());
        assertTrue(neoForge.getMessage().contains("installer for 20.4.237 (Minecraft 1.21.1)"), neoForge.getMessage());
        // Neither failure leaves a `versions` folder behind.
        assertTrue(Files.notExists(dir.resolve("versions")));
    }
}
