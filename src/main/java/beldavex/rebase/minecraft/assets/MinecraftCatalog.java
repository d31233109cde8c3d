package beldavex.rebase.minecraft.assets;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides catalogues of Minecraft game objects (items, blocks) built by
 * scanning the active assets directory of a {@link MinecraftAssetsManager}.
 *
 * <p>Results are cached per domain and category after the first scan.
 */
public final class MinecraftCatalog {

    private static final ConcurrentHashMap<String, List<String>> CACHE = new ConcurrentHashMap<>();

    private MinecraftCatalog() {}

    /**
     * Returns a sorted, immutable list of resource names (file names without
     * the {@code .json} extension) for the given category.
     *
     * @param manager  manager holding the active assets path
     * @param domain   the resource domain (e.g. {@code "minecraft"})
     * @param category {@code "item"}, {@code "block"}, {@code "items"}, or
     *                 {@code "blocks"}
     * @return         a sorted, immutable list; empty if there is no assets directory
     *                 or the category is unknown
     */
    public static List<String> getCatalog(MinecraftAssetsManager manager, String domain, String category) {
        String cacheKey = (domain + ":" + category).toLowerCase(Locale.ROOT);
        List<String> cached = CACHE.get(cacheKey);
        // A cached list is returned even if the manager's active directory has changed since the
        // scan. This lasts until invalidateCache runs.
        if (cached != null) return cached;

        Path assetsDir = manager != null ? manager.getActiveAssetsDir() : null;
        // This result is not cached, so a later call can still scan once a directory is available.
        if (assetsDir == null) return List.of();

        List<String> result = switch (category.toLowerCase(Locale.ROOT)) {
            case "item",  "items"  -> collectFromJsonFiles(assetsDir, domain, "items");
            case "block", "blocks" -> collectFromJsonFiles(assetsDir, domain, "blocks");
            // Unknown categories also cache their empty list.
            default                -> List.of();
        };

        // Two concurrent first calls may both scan; the last put wins.
        CACHE.put(cacheKey, result);
        return result;
    }

    /** Clears all cached catalogues. */
    public static void invalidateCache() {
        CACHE.clear();
    }

    /**
     * Scans {@code <assetsDir>/<domain>/<folder>/} for {@code .json} files and
     * collects their names.
     *
     * <p>If nothing is found there, {@code <assetsDir>/<domain>/models/<folder>/}
     * is scanned instead (the older layout).
     */
    private static List<String> collectFromJsonFiles(Path assetsDir, String domain, String folder) {
        List<String> ids = new ArrayList<>();

        // Try the directory directly first (newer layout: assets/<domain>/items/*.json)
        Path directDir = assetsDir.resolve(domain).resolve(folder);
        if (Files.isDirectory(directDir)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directDir, "*.json")) {
                for (Path p : stream) {
                    String fileName = p.getFileName().toString();
                    // The "*.json" glob guarantees a five-character suffix, so "stone.json" gives
                    // "stone".
                    String nameWithoutExt = fileName.substring(0, fileName.length() - 5);
                    ids.add(nameWithoutExt);
                }
            } catch (IOException ignored) {}
        }

        // Fallback: older layout under models/ (assets/<domain>/models/items/*.json)
        if (ids.isEmpty()) {
            Path modelsDir = assetsDir.resolve(domain).resolve("models").resolve(folder);
            if (Files.isDirectory(modelsDir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(modelsDir, "*.json")) {
                    for (Path p : stream) {
                        String fileName = p.getFileName().toString();
                        String nameWithoutExt = fileName.substring(0, fileName.length() - 5);
                        ids.add(nameWithoutExt);
                    }
                } catch (IOException ignored) {}
            }
        }

        // The sort is case-insensitive, and List.copyOf makes the result immutable.
        Collections.sort(ids, String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(ids);
    }
}
