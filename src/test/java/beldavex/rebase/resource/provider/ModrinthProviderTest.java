/*
 * Runs ModrinthProvider against the data ResourceHostsStandIn serves, covering search filters,
 * paging and result mapping. It also covers project details, version filtering with dependencies,
 * a download checked by its hashes and jar contents, single and batch hash lookups, tags, and an
 * author's projects and download total. Projects are addressed by slug for details and by the
 * returned id afterwards.
 */
package beldavex.rebase.resource.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.resource.ResourceHostsStandIn;
import beldavex.rebase.resource.ResourceType;

/** ModrinthProvider's requests and their mapping, against the Modrinth stand-in. */
class ModrinthProviderTest {
    private static ResourceHostsStandIn standIn;
    private static ModrinthProvider provider;

    @BeforeAll
    static void start() throws Exception {
        standIn = new ResourceHostsStandIn();
        provider = new ModrinthProvider();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /**
     * Searches sorted by "downloads" with the last flag false, keeping only the titles in result
     * order.
     */
    private static List<String> titles(String query, ResourceType type, String category, String loader, String version, int offset, int limit) {
        return provider.search(query, type, "downloads", category, loader, version, offset, limit, false).join()
                .stream().map(r -> r.title).toList();
    }

    @Test
    void searchFiltersByQueryTypeLoaderVersionCategoryAndPages() {
        assertEquals(List.of("Loom Core", "Lumen Lights", "Ore Compass"), titles("", ResourceType.MOD, "any", "any", "any", 0, 21));
        assertEquals(List.of("Lumen Lights"), titles("lumen", ResourceType.MOD, "any", "any", "any", 0, 21));
        // Loader and game version combine: both fabric mods have a 1.21.4 version, but only Loom
        // Core has one for 1.20.6.
        assertEquals(List.of("Loom Core", "Lumen Lights"), titles("", ResourceType.MOD, "any", "fabric", "1.21.4", 0, 21));
        assertEquals(List.of("Loom Core"), titles("", ResourceType.MOD, "any", "fabric", "1.20.6", 0, 21));
        assertEquals(List.of("Ore Compass"), titles("", ResourceType.MOD, "any", "neoforge", "any", 0, 21));
        // The category filter "utility" keeps the two mods tagged with it.
        assertEquals(List.of("Lumen Lights", "Ore Compass"), titles("", ResourceType.MOD, "utility", "any", "any", 0, 21));
        // Offset 1 with limit 1 is the second entry of the unfiltered list, so it gives Lumen
        // Lights.
        assertEquals(List.of("Lumen Lights"), titles("", ResourceType.MOD, "any", "any", "any", 1, 1));
        // "||" joins alternative loaders, so paper or spigot matches the plugin.
        assertEquals(List.of("Trade Ledger"), titles("", ResourceType.PLUGIN, "any", "paper||spigot", "any", 0, 21));
        assertEquals(List.of("Skyward Pack"), titles("sky", ResourceType.MODPACK, "any", "fabric", "any", 0, 21));

        // Sorted by relevance with the last flag true, the hit must carry authors, loaders, both
        // gallery images and the /mod/<slug> project URL.
        OnlineResource hit = provider.search("lumen", ResourceType.MOD, "relevance", "any", "any", "any", 0, 21, true).join().getFirst();
        assertEquals(List.of("ada"), hit.authors);
        assertTrue(hit.loaders.contains("fabric"));
        assertEquals(2, hit.gallery.size());
        assertTrue(hit.projectUrl.endsWith("/mod/lumen-lights"));
    }

    @Test
    void detailsVersionsDownloadAndHashes(@TempDir Path dir) throws Exception {
        // Looked up by slug; details.id is what the version calls below pass.
        OnlineResource details = provider.getResourceDetails("lumen-lights").join();
        assertEquals("Lumen Lights", details.title);
        assertEquals(List.of("ada"), details.authors);
        assertEquals("1.2.0", details.displayVersion);
        assertTrue(details.body.startsWith("# Lumen Lights"));
        // The banner URL refers to the first gallery shot of the project.
        assertTrue(details.bannerUrl.contains("lumen-lights-shot-1"));

        // For 1.21.1 both fabric versions come back newest first; for 1.21.4 only one does, and
        // the later jar check shows it is 1.2.0.
        assertEquals(List.of("1.2.0", "1.1.0"), provider.getResourceVersions(details.id, List.of("fabric"), List.of("1.21.1"), ResourceType.MOD)
                .join().stream().map(v -> v.versionNumber).toList());
        List<OnlineResourceVersion> versions = provider.getResourceVersions(details.id, List.of("fabric"), List.of("1.21.4"), ResourceType.MOD).join();
        assertEquals(1, versions.size());
        OnlineResourceVersion version = versions.getFirst();
        // The version requires L00mC0re, named by its project id.
        assertEquals("L00mC0re", version.dependencies.getFirst().projectId);
        assertEquals("required", version.dependencies.getFirst().dependencyType);
        // An empty game-version list does not limit versions, yet forge alone still matches no
        // version.
        assertTrue(provider.getResourceVersions(details.id, List.of("forge"), List.of(), ResourceType.MOD).join().isEmpty());

        Path jar = dir.resolve(version.files.getFirst().filename);
        provider.download(version, jar, null).join();
        byte[] bytes = Files.readAllBytes(jar);
        // Both listed hashes, sha1 and sha512, must equal digests of the bytes actually written.
        assertEquals(version.files.getFirst().hashes.get("sha1"), Hashes.hex("SHA-1", bytes));
        assertEquals(version.files.getFirst().hashes.get("sha512"), Hashes.hex("SHA-512", bytes));
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("fabric.mod.json")).readAllBytes()).contains("\"version\":\"1.2.0\""));
        }

        String sha1 = Hashes.hex("SHA-1", bytes);
        assertEquals(version.id, provider.searchByHash(sha1).join().id);
        // A SHA-1 of forty zeros matches no file, so the lookup yields null rather than failing.
        assertNull(provider.searchByHash("0".repeat(40)).join());
        Map<String, OnlineResourceVersion> found = provider.searchByHashes(List.of(sha1, "1".repeat(40))).join();
        // In the batch lookup, the unknown hash is left out of the result map instead of mapping
        // to null.
        assertEquals(List.of(sha1), List.copyOf(found.keySet()));
        assertEquals(details.id, found.get(sha1).projectId);
    }

    @Test
    void tagsAndAuthor() {
        assertTrue(provider.getCategories(ResourceType.MOD).join().containsAll(List.of("library", "decoration", "utility")));
        assertTrue(provider.getLoaders().join().containsAll(List.of("fabric", "forge", "paper")));
        // Game versions come back newest first.
        assertEquals(List.of("1.21.4", "1.21.1", "1.20.6"), provider.getGameVersions().join());

        Author author = provider.getAuthor("ada").join();
        assertNotNull(author);
        assertEquals("Ada Lovel", author.getDisplayName());
        // The author's projects include the modpack along with the two mods.
        assertEquals(List.of("Loom Core", "Lumen Lights", "Skyward Pack"), author.projects.stream().map(p -> p.title).toList());
        // The user's projects are project objects: their dates and author come through as well
        assertTrue(author.projects.stream().allMatch(p -> p.dateCreated != null && p.dateUpdated != null && p.authors.equals(List.of("ada"))));
        // totalDownloads is the sum of the download counts of those three projects.
        assertEquals(182_000 + 64_500 + 4_100, author.totalDownloads);
    }
}
