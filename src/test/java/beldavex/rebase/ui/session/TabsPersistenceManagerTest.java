/*
 * Checks that TabsPersistenceManager stores tab lists by key in data/editor/tabs.json under
 * Config.applicationDir and reads them back after the directory changes. The test points
 * applicationDir at a temporary directory, and restore() puts back the value captured when the
 * test instance was built.
 */
package beldavex.rebase.ui.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import beldavex.rescreen.config.Config;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabsPersistenceManagerTest {
    /**
     * Captured when each test instance is created and put back after each test.
     */
    private final Path previousAppDir = Config.applicationDir;

    @AfterEach
    void restore() {
        Config.applicationDir = previousAppDir;
    }

    /**
     * Every tab gets the same host and one extra entry, so the round trip covers each field
     * besides path and type.
     */
    private static TabsPersistenceManager.TabDescriptor tab(String path, String apiType) {
        TabsPersistenceManager.TabDescriptor td = new TabsPersistenceManager.TabDescriptor();
        td.path = path;
        td.apiType = apiType;
        td.apiHost = "host";
        td.extras.put("line", "7");
        return td;
    }

    @Test
    void savedTabsSurviveReloadFromTheFile(@TempDir Path appDir, @TempDir Path otherDir) {
        Config.applicationDir = appDir;
        TabsPersistenceManager.save("editor:a", List.of(tab("/srv/a.yml", "LOCAL"), tab("/srv/b.yml", "SSH")), 1);
        // Both keys share one file. Index 5 is out of range for a one-tab list.
        TabsPersistenceManager.save("editor:b", List.of(tab("/x", "LOCAL")), 5);
        assertTrue(Files.isRegularFile(appDir.resolve("data/editor/tabs.json")));

        Config.applicationDir = otherDir; // forces a re-read when switching back
        // The other directory has no file, so the key reads as having no active tab.
        assertEquals(-1, TabsPersistenceManager.load("editor:a").activeIndex());
        Config.applicationDir = appDir;

        TabsPersistenceManager.LoadedState a = TabsPersistenceManager.load("editor:a");
        assertEquals(2, a.tabs().size());
        assertEquals(1, a.activeIndex());
        assertEquals("/srv/b.yml", a.tabs().get(1).path);
        assertEquals("SSH", a.tabs().get(1).apiType);
        assertEquals("host", a.tabs().get(0).apiHost);
        assertEquals(Map.of("line", "7"), a.tabs().get(0).extras);

        // The one-tab list saved with index 5 comes back with -1.
        assertEquals(-1, TabsPersistenceManager.load("editor:b").activeIndex(), "out-of-range index is dropped");
        // An unknown key gives an empty list and -1 rather than failing.
        TabsPersistenceManager.LoadedState missing = TabsPersistenceManager.load("nothing");
        assertTrue(missing.tabs().isEmpty());
        assertEquals(-1, missing.activeIndex());
    }
}
