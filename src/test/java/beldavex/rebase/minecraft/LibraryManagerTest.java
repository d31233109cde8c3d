/*
 * Writes jars into a temp repository and serves it with the maven-repo stub. It sets
 * `remotely.libraries.url` to two bases, of which the first is an empty path, then writes a
 * version JSON and downloads its libraries through `LibraryManager` into `root/libraries`. The
 * tests cover a library with an explicit artifact path and sha1 and one given only by name. A
 * library absent from every repository makes the result false while the others still land.
 * `candidateUrls` is checked directly for how it maps URLs onto the configured repositories.
 */
package beldavex.rebase.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.StubProcess;
import beldavex.rebase.instance.loaders.ModLoader;

class LibraryManagerTest {
    /**
     * Repository path of the ASM jar, used both as the file served and as the expected
     * destination.
     */
    private static final String ASM = "org/ow2/asm/asm/9.8/asm-9.8.jar";
    private static final String GSON = "com/google/code/gson/gson/2.11.0/gson-2.11.0.jar";

    /**
     * `repo` is served by the stub; `root` is the game folder where versions and libraries go.
     */
    @TempDir Path repo;
    @TempDir Path root;
    private StubProcess maven;

    @AfterEach
    void stop() {
        // `maven` stays `null` in tests that never call `download`.
        if (maven != null) maven.close();
        System.clearProperty("remotely.libraries.url");
    }

    /** Generates the jars in the stand-in's folder, writes a version JSON naming them, and downloads its libraries. */
    private boolean download(Map<String, String> jarsInRepo, String... versionLibraries) throws Exception {
        // Only the map's keys are used; each jar's bytes depend on its path alone.
        for (String path : jarsInRepo.keySet()) writeJar(repo.resolve(path), path);
        maven = new StubProcess("maven-repo/MavenRepoStub.java", List.of(), repo.toString());
        // the first repository of the setting lacks everything: each library then comes from the second
        System.setProperty("remotely.libraries.url", maven.url + "empty/," + maven.url);

        Path versionDir = Files.createDirectories(root.resolve("versions/1.21.1"));
        Files.writeString(versionDir.resolve("1.21.1.json"),
                "{\"id\":\"1.21.1\",\"libraries\":[" + String.join(",", versionLibraries) + "]}");
        // `GameVersion` reads the libraries from the JSON written into `versionDir` just above.
        GameVersion version = new GameVersion("1.21.1", "release", "1.21.1", ModLoader.VANILLA, "", versionDir);
        // `get()` waits for the whole download; the result is false if any library could not be
        // fetched.
        return new LibraryManager(root).downloadLibraries(version.getLibraries(), null).get();
    }

    @Test
    void librariesOfAVersionLandInMavenLayoutWithTheirSha1() throws Exception {
        // The repo jar is made by the same deterministic `jarBytes`, so this hash matches what the
        // stub will serve.
        String asmSha1 = sha1(jarBytes(ASM));
        boolean done = download(Map.of(ASM, "", GSON, ""),
                "{\"name\":\"org.ow2.asm:asm:9.8\",\"downloads\":{\"artifact\":{\"path\":\"" + ASM
                        + "\",\"url\":\"https://libraries.minecraft.net/" + ASM + "\",\"sha1\":\"" + asmSha1 + "\"}}}",
                "{\"name\":\"com.google.code.gson:gson:2.11.0\"}");

        assertTrue(done);
        assertEquals(asmSha1, sha1(Files.readAllBytes(root.resolve("libraries").resolve(ASM))));
        // No sha1 is given for this entry, so it is compared against the served file instead.
        assertEquals(sha1(Files.readAllBytes(repo.resolve(GSON))), sha1(Files.readAllBytes(root.resolve("libraries").resolve(GSON))));
    }

    @Test
    void aLibraryNoRepositoryHasFailsTheDownloadButNotTheOthers() throws Exception {
        // Only ASM is put in the repository; GSON is in neither base.
        boolean done = download(Map.of(ASM, ""),
                "{\"name\":\"org.ow2.asm:asm:9.8\"}", "{\"name\":\"com.google.code.gson:gson:2.11.0\"}");

        assertFalse(done);
        assertTrue(Files.isRegularFile(root.resolve("libraries").resolve(ASM)));
        // The missing library leaves no file behind.
        assertFalse(Files.exists(root.resolve("libraries").resolve(GSON)));
    }

    @Test
    void onlyUrlsOnMojangsLibraryServerGoToTheRepositoriesOfTheSetting() {
        System.setProperty("remotely.libraries.url", "http://a/maven, http://b/");
        assertEquals(List.of("http://a/maven/" + ASM, "http://b/" + ASM), LibraryManager.candidateUrls("https://libraries.minecraft.net/" + ASM));
        // URLs on other hosts are returned unchanged as the only candidate.
        assertEquals(List.of("https://maven.quiltmc.org/" + ASM), LibraryManager.candidateUrls("https://maven.quiltmc.org/" + ASM));
        System.clearProperty("remotely.libraries.url");
        // Without the setting, the original URL comes first, followed by Maven Central and the
        // Forge maven.
        assertEquals(List.of("https://libraries.minecraft.net/" + ASM, "https://repo1.maven.org/maven2/" + ASM,
                "https://maven.minecraftforge.net/" + ASM), LibraryManager.candidateUrls("https://libraries.minecraft.net/" + ASM));
    }

    private static void writeJar(Path file, String path) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, jarBytes(path));
    }

    /** A small jar whose content depends on its path only, so that the same bytes can be made twice. */
    private static byte[] jarBytes(String path) throws Exception {
        var bytes = new java.io.ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("library.txt");
            // A fixed entry time keeps the jar bytes, and so the sha1, the same across calls.
            entry.setTime(0);
            jar.putNextEntry(entry);
            jar.write(("made for " + path).getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }
}
