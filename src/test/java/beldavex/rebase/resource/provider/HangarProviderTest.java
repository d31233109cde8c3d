/*
 * Runs HangarProvider against the data ResourceHostsStandIn serves. The tests cover search by
 * query, platform, category, game version and page, then project details, version filtering, a
 * download opened as a jar, categories, game versions and an author's projects. Only PLUGIN
 * searches return anything here. Projects are looked up by name, and the numeric id that comes
 * back is used for the version calls.
 */
package beldavex.rebase.resource.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.resource.ResourceHostsStandIn;
import beldavex.rebase.resource.ResourceType;

/** HangarProvider's requests and their mapping, against the Hangar stand-in. */
class HangarProviderTest {
    private static ResourceHostsStandIn standIn;
    private static HangarProvider provider;

    @BeforeAll
    static void start() throws Exception {
        standIn = new ResourceHostsStandIn();
        provider = new HangarProvider();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /**
     * Always searches PLUGIN sorted by "downloads" with the last flag true, keeping only the
     * titles in result order.
     */
    private static List<String> titles(String query, String category, String loader, String version, int offset, int limit) {
        return provider.search(query, ResourceType.PLUGIN, "downloads", category, loader, version, offset, limit, true).join()
                .stream().map(r -> r.title).toList();
    }

    @Test
    void searchFiltersByQueryPlatformCategoryVersionAndPages() {
        // The loader argument selects a Hangar platform: ChatRelay supports both Paper and
        // Velocity, so it appears in both lists.
        assertEquals(List.of("ChatRelay", "WarpStones"), titles("", "any", "paper", "any", 0, 21));
        assertEquals(List.of("ChatRelay", "ProxyPing"), titles("", "any", "velocity", "any", 0, 21));
        assertEquals(List.of("WarpStones"), titles("warp", "any", "any", "any", 0, 21));
        assertEquals(List.of("ChatRelay"), titles("", "chat", "any", "any", 0, 21));
        // Adding game version 1.20.6 to the Paper filter leaves only ChatRelay.
        assertEquals(List.of("ChatRelay"), titles("", "any", "paper", "1.20.6", 0, 21));
        assertEquals(List.of("WarpStones"), titles("", "any", "paper", "any", 1, 1));
        // A MOD search returns an empty list rather than failing.
        assertTrue(provider.search("", ResourceType.MOD, "downloads", "any", "any", "any", 0, 21, true).join().isEmpty());
    }

    @Test
    void detailsVersionsAndDownload(@TempDir Path dir) throws Exception {
        // Looked up by project name; details.id comes back as the numeric id "101", which the
        // version calls below take.
        OnlineResource details = provider.getResourceDetails("ChatRelay").join();
        assertEquals("101", details.id);
        assertEquals(List.of("ada"), details.authors);
        assertTrue(details.body.startsWith("# ChatRelay"));
        // Loaders are the platform names as given, capitalised.
        assertEquals(List.of("Paper", "Velocity"), details.loaders);
        assertTrue(details.issuesUrl.endsWith("/issues"));

        // Without a game-version filter both Paper versions come back, newest first; adding 1.20.6
        // on the next line leaves only 1.0.0.
        assertEquals(List.of("1.1.0", "1.0.0"), provider.getResourceVersions(details.id, List.of("paper"), List.of(), ResourceType.PLUGIN)
                .join().stream().map(v -> v.versionNumber).toList());
        List<OnlineResourceVersion> versions = provider.getResourceVersions(details.id, List.of("paper"), List.of("1.20.6"), ResourceType.PLUGIN).join();
        assertEquals(List.of("1.0.0"), versions.stream().map(v -> v.versionNumber).toList());
        assertEquals("Release", versions.getFirst().versionType);

        Path jar = dir.resolve(versions.getFirst().files.getFirst().filename);
        provider.download(versions.getFirst(), jar, null).join();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // Reading plugin.yml from the downloaded jar proves that the file for the chosen
            // version, 1.0.0, was fetched.
            assertTrue(new String(zip.getInputStream(zip.getEntry("plugin.yml")).readAllBytes()).contains("version: 1.0.0"));
        }
    }

    @Test
    void categoriesVersionsAndAuthor() {
        assertEquals(List.of("chat", "gameplay"), provider.getCategories(ResourceType.PLUGIN).join());
        // Game versions come back in ascending string order, with "3.3" sorting after the 1.x
        // entries.
        assertEquals(List.of("1.20.6", "1.21.1", "1.21.4", "3.3"), provider.getGameVersions().join());
        // Authors are looked up by user name, and their projects come back as project objects with
        // titles.
        Author author = provider.getAuthor("borin").join();
        assertEquals("borin", author.username);
        assertEquals(List.of("WarpStones"), author.projects.stream().map(p -> p.title).toList());
    }
}
