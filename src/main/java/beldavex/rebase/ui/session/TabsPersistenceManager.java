/*
 * Keeps one JSON object in memory that maps each key to a saved tab list, reads it from disk on
 * first use and rewrites the whole file when it changes. save builds an entry, compares it with
 * the cached one and writes only on a difference. load turns the cached entry back into
 * descriptors and drops unreadable data. states() reloads the cache whenever the resolved file
 * path differs from the one it was read from, so a change of Config.applicationDir switches files.
 * Both public methods synchronize on the class, which guards the static cache.
 */
package beldavex.rebase.ui.session;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.config.Config;

/**
 * Remembers lists of open tabs under string keys, all in one JSON file:
 * {@code <app dir>/data/editor/tabs.json}, the folder EditorStateManager keeps its unsaved buffers in.
 */
public final class TabsPersistenceManager {
    private static final Gson GSON = new Gson();
    /**
     * Root object of the whole file, shared by save and load; save mutates it in place before
     * writing it out.
     */
    private static JsonObject states;
    /**
     * Path the cache was read from; null when no application dir was set, which still counts as a
     * match on the next call.
     */
    private static Path loadedFrom;

    private TabsPersistenceManager() {
    }

    public static class TabDescriptor {
        public String path;
        public String apiType;
        public String apiHost;
        public Map<String, String> extras = new HashMap<>();
    }

    public record LoadedState(List<TabDescriptor> tabs, int activeIndex) {
    }

    /** Stores the tabs under the key; the file is rewritten only when the stored state changes. */
    public static synchronized void save(String key, List<TabDescriptor> tabs, int activeIndex) {
        JsonObject entry = new JsonObject();
        // A null tab list is stored as an empty array, so load always finds an array under "tabs".
        entry.add("tabs", GSON.toJsonTree(tabs == null ? List.of() : tabs));
        entry.addProperty("activeIndex", activeIndex);
        JsonObject all = states();
        // JsonObject.equals compares structure, so saving the same two tabs with activeIndex 1 a
        // second time skips the disk write.
        if (entry.equals(all.get(key))) return;
        all.add(key, entry);
        // With no application dir, write returns at once, but the entry stays in the cache and
        // load still returns it for the rest of the session.
        write(all);
    }

    /** The tabs stored under the key; an empty state with index -1 when there are none. */
    public static synchronized LoadedState load(String key) {
        List<TabDescriptor> tabs = new ArrayList<>();
        int active = -1;
        try {
            // A missing key or a non-object value leaves the empty list and -1.
            if (states().get(key) instanceof JsonObject entry) {
                if (entry.get("tabs") instanceof JsonArray array) {
                    for (JsonElement element : array) {
                        // A JSON null element yields a null descriptor and is skipped; an explicit
                        // null "extras" is replaced below so callers can use the map directly.
                        TabDescriptor td = GSON.fromJson(element, TabDescriptor.class);
                        if (td == null) continue;
                        if (td.extras == null) td.extras = new HashMap<>();
                        tabs.add(td);
                    }
                }
                // getAsInt throws on a non-numeric value; the catch below handles it.
                if (entry.has("activeIndex")) active = entry.get("activeIndex").getAsInt();
            }
        } catch (RuntimeException e) {
            RebaseLogger.log("Ignoring unreadable saved tabs for " + key + ": " + e.getMessage());
            return new LoadedState(new ArrayList<>(), -1);
        }
        // The index must point into the tabs actually loaded: with 3 tabs a stored 3 becomes -1.
        return new LoadedState(tabs, active >= 0 && active < tabs.size() ? active : -1);
    }

    private static JsonObject states() {
        Path file = file();
        // Reloads on first use and whenever file() resolves to another path than the cached one.
        if (states == null || !Objects.equals(file, loadedFrom)) {
            states = read(file);
            loadedFrom = file;
        }
        return states;
    }

    private static Path file() {
        Path appDir = Config.applicationDir;
        // A null path makes read return an empty object and write do nothing.
        return appDir == null ? null : appDir.resolve("data").resolve("editor").resolve("tabs.json");
    }

    private static JsonObject read(Path file) {
        if (file == null || !Files.isRegularFile(file)) return new JsonObject();
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file));
            // A root that is not an object, such as an array, is treated as empty and is replaced
            // on the next save.
            return root instanceof JsonObject object ? object : new JsonObject();
        } catch (IOException | RuntimeException e) {
            RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
            return new JsonObject();
        }
    }

    private static void write(JsonObject all) {
        Path file = file();
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file and then moving it atomically means the real file
            // holds either the old or the new content. If the move fails, the IOException is
            // logged and tabs.json keeps its old content.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(all));
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            RebaseLogger.log("Could not save open tabs to " + file + ": " + e.getMessage());
        }
    }
}
