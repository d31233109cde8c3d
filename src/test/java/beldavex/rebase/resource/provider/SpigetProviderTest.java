/*
 * Runs SpigetProvider against the data ResourceHostsStandIn serves. The tests cover name and
 * category search and offset-based paging mapped onto pages that start at 1, then resource
 * details, the version list, a download of the older version, the category list and an author
 * lookup. Resources and authors are addressed by numeric ids given as strings.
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

/** SpigetProvider's requests and their mapping, against the Spiget stand-in. */
class SpigetProviderTest {
    private static ResourceHostsStandIn standIn;
    private static SpigetProvider provider;

    @BeforeAll
    static void start() throws Exception {
        standIn = new ResourceHostsStandIn();
        provider = new SpigetProvider();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /**
     * Searches PLUGIN by "downloads" with loader and version left at "any", since only query,
     * category and paging vary here.
     */
    private static List<String> titles(String query, String category, int offset, int limit) {
        return provider.search(query, ResourceType.PLUGIN, "downloads", category, "any", "any", offset, limit, true).join()
                .stream().map(r -> r.title).toList();
    }

    @Test
    void searchFiltersByNameCategoryAndPages() {
        // Without filters all three resources come back, ordered by downloads.
        assertEquals(List.of("HomeKeeper", "Shop Signs", "Lucky Crates"), titles("", "any", 0, 21));
        // A query with a space in it matches the whole resource name.
        assertEquals(List.of("Shop Signs"), titles("shop signs", "any", 0, 21));
        assertEquals(List.of("Lucky Crates"), titles("", "Fun", 0, 21));
        // Spiget's pages start at 1: the second page of one is the second resource
        assertEquals(List.of("HomeKeeper"), titles("", "any", 0, 1));
        // Offset 1 with limit 1 asks for page 2 of size 1, which is the second resource, Shop
        // Signs.
        assertEquals(List.of("Shop Signs"), titles("", "any", 1, 1));
    }

    @Test
    void detailsVersionsAndDownloadOfAnOlderVersion(@TempDir Path dir) throws Exception {
        OnlineResource details = provider.getResourceDetails("2001").join();
        assertEquals("HomeKeeper", details.title);
        assertEquals(List.of("borin"), details.authors);
        assertEquals(List.of("Tools and Utilities"), details.categories);
        // The description body is HTML.
        assertTrue(details.body.contains("<b>HomeKeeper</b>"));
        assertEquals(1, details.gallery.size());

        List<OnlineResourceVersion> versions = provider.getResourceVersions("2001", List.of(), List.of(), ResourceType.PLUGIN).join();
        // Versions come back newest first, so index 1 is the older 3.0.
        assertEquals(List.of("3.1", "3.0"), versions.stream().map(v -> v.versionNumber).toList());
        OnlineResourceVersion older = versions.get(1);
        // Each version carries the resource's id, which the download needs.
        assertEquals("2001", older.projectId);
        assertEquals("homekeeper-3.0.jar", older.files.getFirst().filename);

        Path jar = dir.resolve(older.files.getFirst().filename);
        provider.download(older, jar, null).join();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // plugin.yml reading version 3.0 proves that the older version's file was downloaded,
            // not the latest.
            assertTrue(new String(zip.getInputStream(zip.getEntry("plugin.yml")).readAllBytes()).contains("version: 3.0"));
        }
    }

    @Test
    void categoriesAndAuthor() {
        // Categories come back in alphabetical order.
        assertEquals(List.of("Bungee - Spigot", "Economy", "Fun", "Spigot", "Tools and Utilities"), provider.getCategories(ResourceType.PLUGIN).join());
        Author author = provider.getAuthor("borin").join();
        // The author is found by name, and the numeric id "501" comes back with their resources.
        assertEquals("501", author.id);
        assertEquals(List.of("HomeKeeper", "Shop Signs"), author.projects.stream().map(p -> p.title).toList());
    }
}
