/*
 * Runs CurseForgeProvider against the data ResourceHostsStandIn serves, covering search filters
 * and paging, project details, versions with dependencies and server packs, downloads, and hash
 * and fingerprint lookups. It also covers a file whose project refuses third-party downloads, and
 * what happens when the API key system property is missing. One host and one provider are shared
 * by every test. The tests read projects by CurseForge's numeric ids given as strings.
 */
package beldavex.rebase.resource.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.resource.ResourceHostsStandIn;
import beldavex.rebase.resource.ResourceType;

/** CurseForgeProvider speaking the CurseForge Core API to its stand-in. */
class CurseForgeProviderTest {
    private static ResourceHostsStandIn standIn;
    private static CurseForgeProvider provider;

    @BeforeAll
    static void start() throws Exception {
        standIn = new ResourceHostsStandIn();
        provider = new CurseForgeProvider();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /**
     * Searches sorted by "downloads" with the last flag false and keeps only the titles, so each
     * assertion compares result order directly.
     */
    private static List<String> titles(String query, ResourceType type, String category, String loader, String version, int offset, int limit) {
        return provider.search(query, type, "downloads", category, loader, version, offset, limit, false).join()
                .stream().map(r -> r.title).toList();
    }

    @Test
    void searchFiltersByClassQueryLoaderVersionCategoryAndPages() {
        // With every filter at "any", all three mods come back in download order; the later
        // filtered searches take subsets of this list.
        assertEquals(List.of("Loom Core", "Lumen Lights", "Ore Compass"), titles("", ResourceType.MOD, "any", "any", "any", 0, 21));
        assertEquals(List.of("Loom Core", "Lumen Lights"), titles("", ResourceType.MOD, "any", "fabric", "any", 0, 21));
        // "||" joins alternatives: fabric or forge, on 1.20.6 or 1.19.2; of the two fabric mods
        // only Loom Core has a matching version.
        assertEquals(List.of("Loom Core"), titles("", ResourceType.MOD, "any", "fabric||forge", "1.20.6||1.19.2", 0, 21));
        assertEquals(List.of("Ore Compass"), titles("compass", ResourceType.MOD, "any", "any", "any", 0, 21));
        assertEquals(List.of("Lumen Lights"), titles("", ResourceType.MOD, "Cosmetic", "any", "any", 0, 21));
        assertEquals(List.of("Loom Core"), titles("", ResourceType.MOD, "any", "any", "1.20.6", 0, 21));
        assertEquals(List.of("Lumen Lights"), titles("", ResourceType.MOD, "any", "any", "any", 1, 1));
        // The resource type picks the class: PLUGIN and MODPACK each give their own single
        // project.
        assertEquals(List.of("Trade Ledger"), titles("", ResourceType.PLUGIN, "any", "any", "any", 0, 21));
        assertEquals(List.of("Skyward Pack"), titles("", ResourceType.MODPACK, "any", "fabric", "any", 0, 21));
    }

    @Test
    void detailsDescriptionVersionsDependenciesAndServerPacks() {
        OnlineResource details = provider.getResourceDetails("900002").join();
        assertEquals("Lumen Lights", details.title);
        assertTrue(details.body.startsWith("<h2>Lumen Lights</h2>"));
        // authorIds maps each author's name to that author's numeric CurseForge id.
        assertEquals(Map.of("ada", "71001"), details.authorIds);
        assertEquals(List.of("1.21.1", "1.21.4"), details.supportedMcVersions);
        assertEquals(List.of("fabric"), details.loaders);
        assertEquals("Lumen Lights 1.2.0", details.displayVersion);
        assertTrue(details.projectUrl.endsWith("/minecraft/mc-mods/lumen-lights"));

        // Filtering by loader fabric and game version 1.21.4 leaves exactly one file version.
        List<OnlineResourceVersion> versions = provider.getResourceVersions("900002", List.of("fabric"), List.of("1.21.4"), ResourceType.MOD).join();
        assertEquals(1, versions.size());
        // Dependencies point at other projects by numeric id; this one is a required dependency on
        // 900001.
        assertEquals("900001", versions.getFirst().dependencies.getFirst().projectId);
        assertEquals("required", versions.getFirst().dependencies.getFirst().dependencyType);
        // An empty game-version list puts no limit on versions, yet the loader forge alone matches
        // nothing.
        assertTrue(provider.getResourceVersions("900002", List.of("forge"), List.of(), ResourceType.MOD).join().isEmpty());
        // Fetching that version by its id must yield the same version.
        assertEquals(versions.getFirst().id, provider.getResourceVersion(versions.getFirst().id).join().id);

        OnlineResourceVersion pack = provider.getResourceVersions("900005", List.of(), List.of(), ResourceType.MODPACK).join().getFirst();
        // The modpack's version carries two files: the primary client pack first, then the server
        // pack, which is not primary.
        assertEquals(2, pack.files.size());
        assertTrue(pack.files.get(0).primary && !pack.files.get(0).isServerPack);
        assertTrue(!pack.files.get(1).primary && pack.files.get(1).isServerPack);
    }

    @Test
    void downloadHashesAndFingerprints(@TempDir Path dir) throws Exception {
        OnlineResourceVersion version = provider.getResourceVersions("900001", List.of(), List.of("1.21.4"), ResourceType.MOD).join().getFirst();
        Path jar = dir.resolve(version.files.getFirst().filename);
        provider.download(version, jar, null).join();
        byte[] bytes = Files.readAllBytes(jar);
        assertEquals(version.files.getFirst().hashes.get("sha1"), Hashes.hex("SHA-1", bytes));
        assertEquals(version.files.getFirst().hashes.get("md5"), Hashes.hex("MD5", bytes));

        // The fingerprint is computed locally from the downloaded bytes; 12345 stands for an
        // unknown fingerprint and must not appear among the results.
        long fingerprint = Hashes.murmur2(bytes);
        Map<String, OnlineResourceVersion> matches = provider.searchByFingerprints(List.of(fingerprint, 12345L)).join();
        // Matches are keyed by the lower-cased file name, and the unknown fingerprint adds no key.
        assertEquals(List.of(jar.getFileName().toString().toLowerCase()), List.copyOf(matches.keySet()));
        assertEquals("900001", matches.values().iterator().next().projectId);
        // searchByHash takes the fingerprint as a decimal string; a SHA-1 hex string finds nothing
        // and yields null rather than failing.
        assertEquals(version.id, provider.searchByHash(String.valueOf(fingerprint)).join().id);
        assertNull(provider.searchByHash(Hashes.hex("SHA-1", bytes)).join(), "a SHA-1 cannot be looked up at CurseForge");
    }

    @Test
    void refusedThirdPartyDownloadLeavesTheBrowserPage(@TempDir Path dir) throws Exception {
        OnlineResource details = provider.getResourceDetails("900003").join();
        OnlineResourceVersion version = provider.getResourceVersions("900003", List.of(), List.of(), ResourceType.MOD).join().getFirst();
        // For project 900003 the file has no download URL, and asking for one returns null.
        assertNull(version.files.getFirst().url);
        assertNull(provider.getFileDownloadUrl("900003", version.id).join());
        Path jar = dir.resolve(version.files.getFirst().filename);
        // Downloading that file fails; the failure arrives wrapped in CompletionException by join,
        // with the reason in the cause.
        CompletionException refused = assertThrows(CompletionException.class, () -> provider.download(version, jar, null).join());
        assertTrue(refused.getCause().getMessage().contains("does not allow third-party downloads"));
        // A refused download must not leave a partial file behind.
        assertFalse(Files.exists(jar));

        // What the browser fallback opens: the project page's download of that file
        HttpResponse<byte[]> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(details.projectUrl + "/download/" + version.id)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, page.statusCode());
        assertEquals(version.files.getFirst().hashes.get("sha1"), Hashes.hex("SHA-1", page.body()));
    }

    @Test
    void categoriesGameVersionsAndTheApiKey() {
        // Categories come back in alphabetical order, while game versions come back newest first.
        assertEquals(List.of("Adventure and RPG", "API and Library", "Cosmetic", "Map and Information"), provider.getCategories(ResourceType.MOD).join());
        assertEquals(List.of("1.21.4", "1.21.1", "1.20.6"), provider.getGameVersions().join());

        // With the key property removed, a search must fail with a message that points the user at
        // the API key.
        System.clearProperty("remotely.curseforge.apiKey");
        try {
            CompletionException refused = assertThrows(CompletionException.class,
                    () -> provider.search("", ResourceType.PLUGIN, "downloads", "any", "any", "any", 0, 5, false).join());
            assertTrue(refused.getCause().getMessage().contains("check the CurseForge API key"));
        } finally {
            // Done in finally so the key is set again even if the assertion fails, leaving later
            // requests in this JVM with a key.
            System.setProperty("remotely.curseforge.apiKey", "test-key");
        }
    }
}
