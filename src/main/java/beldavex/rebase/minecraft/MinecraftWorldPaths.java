/*
 * Maps a server instance folder and its world settings to file-system locations for worlds, region
 * files and per-player data. The world folder name comes from the level-name property, and falls
 * back to "world" when properties are absent or the value is blank. Region lookups normalize a
 * dimension name into a namespace and path, build an ordered candidate list with the dimensions/
 * layout first and older layouts after, then pick the first that exists. Player lookups likewise
 * prefer players/<leaf> over the older top-level folder. The class holds no state, but each
 * existence check reads the disk.
 */
package beldavex.rebase.minecraft;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class MinecraftWorldPaths {
    private MinecraftWorldPaths() {
    }

    /**
     * A null Properties, a missing key or a blank value all yield "world"; otherwise the value is
     * trimmed, so "  survival " becomes "survival".
     */
    public static String levelName(Properties properties) {
        if (properties == null) {
            return "world";
        }
        String value = properties.getProperty("level-name", "world");
        return value == null || value.isBlank() ? "world" : value.trim();
    }

    public static Path worldRoot(Path instanceRoot, Properties properties) {
        return worldRoot(instanceRoot, levelName(properties));
    }

    /**
     * Applies the same null-or-blank fallback as levelName, so both overloads resolve the same
     * folder for equivalent input.
     */
    public static Path worldRoot(Path instanceRoot, String levelName) {
        String name = levelName == null || levelName.isBlank() ? "world" : levelName.trim();
        return instanceRoot.resolve(name);
    }

    public static Path overworldRegionFile(Path worldRoot, int regionX, int regionZ) {
        return regionFile(worldRoot, "minecraft:overworld", regionX, regionZ);
    }

    /**
     * Returns the first candidate that exists; when none does it returns the dimensions/ path,
     * which is always the first candidate.
     */
    public static Path regionFile(Path worldRoot, String dimensionName, int regionX, int regionZ) {
        List<Path> candidates = regionFileCandidates(worldRoot, dimensionName, regionX, regionZ);
        for (Path candidate : candidates) {
            if (Files.exists(candidate)) {
                return candidate;
            }
        }
        return candidates.getFirst();
    }

    /**
     * Yields one or two paths: for nether region (-1, 2) that is
     * dimensions/minecraft/the_nether/region/r.-1.2.mca, then DIM-1/region/r.-1.2.mca, while a
     * non-vanilla dimension gets only the first entry.
     */
    public static List<Path> regionFileCandidates(Path worldRoot, String dimensionName, int regionX, int regionZ) {
        String fileName = regionFileName(regionX, regionZ);
        DimensionPath dimension = normalizeDimensionName(dimensionName);
        List<Path> candidates = new ArrayList<>();
        // Storage under dimensions/<namespace>/<path>/region comes first;
        // the legacy DIM-1/DIM1 and root region/ locations follow as fallbacks.
        candidates.add(worldRoot.resolve("dimensions")
                .resolve(dimension.namespace())
                .resolve(dimension.path())
                .resolve("region")
                .resolve(fileName));
        // Switches on the normalized id, so inputs such as "nether" or "-1" also reach the nether
        // case.
        switch (dimension.id()) {
            case "minecraft:the_nether" -> candidates.add(worldRoot.resolve("DIM-1").resolve("region").resolve(fileName));
            case "minecraft:the_end" -> candidates.add(worldRoot.resolve("DIM1").resolve("region").resolve(fileName));
            case "minecraft:overworld" -> candidates.add(worldRoot.resolve("region").resolve(fileName));
            default -> {
            }
        }
        return candidates;
    }

    /**
     * When the level-name world already has a dimensions/ folder and worldName names a vanilla
     * dimension or is "world", the level-name world wins: level-name "survival" with
     * survival/dimensions present and worldName "world_nether" returns survival.
     */
    public static Path localWorldRoot(Path instanceRoot, Properties properties, String worldName) {
        Path selectedRoot = worldRoot(instanceRoot, worldName);
        Path mainRoot = worldRoot(instanceRoot, properties);
        if (Files.exists(mainRoot.resolve("dimensions")) && isVanillaDimensionWorldName(worldName)) {
            return mainRoot;
        }
        return selectedRoot;
    }

    /**
     * Falls back to playerdata whenever players/data is absent, even if playerdata is absent too.
     */
    public static Path playerDataDir(Path worldRoot) {
        return firstExisting(worldRoot.resolve("players").resolve("data"), worldRoot.resolve("playerdata"));
    }

    public static Path statsDir(Path worldRoot) {
        return firstExisting(worldRoot.resolve("players").resolve("stats"), worldRoot.resolve("stats"));
    }

    public static Path advancementsDir(Path worldRoot) {
        return firstExisting(worldRoot.resolve("players").resolve("advancements"), worldRoot.resolve("advancements"));
    }

    /**
     * Returns both folders, putting players/data first only when it exists; otherwise playerdata
     * leads.
     */
    public static List<Path> playerDataDirs(Path worldRoot) {
        return existingFirst(worldRoot.resolve("players").resolve("data"), worldRoot.resolve("playerdata"));
    }

    public static List<Path> statsDirs(Path worldRoot) {
        return existingFirst(worldRoot.resolve("players").resolve("stats"), worldRoot.resolve("stats"));
    }

    /**
     * Paths are relative, modern first: a null or blank level gives world/players/data, then
     * world/playerdata.
     */
    public static List<Path> playerDataRoots(String levelName) {
        return relativePlayerRoots(levelName, "data", "playerdata");
    }

    public static List<Path> statsRoots(String levelName) {
        return relativePlayerRoots(levelName, "stats", "stats");
    }

    public static List<Path> advancementsRoots(String levelName) {
        return relativePlayerRoots(levelName, "advancements", "advancements");
    }

    private static Path dimensionRoot(Path worldRoot, String dimensionName) {
        DimensionPath dimension = normalizeDimensionName(dimensionName);
        return worldRoot.resolve("dimensions")
                .resolve(dimension.namespace())
                .resolve(dimension.path());
    }

    // Accepts namespaced ids as well as legacy names such as "nether", "the_end", "-1" or "1".
    private static DimensionPath normalizeDimensionName(String dimensionName) {
        // A null name becomes empty and ends in the overworld default.
        String lower = dimensionName == null ? "" : dimensionName.toLowerCase().trim();
        if (lower.contains(":")) {
            // The split limit of 2 keeps further colons in the path; ":the_end" becomes
            // minecraft:the_end and "mod:" becomes mod:overworld.
            String[] parts = lower.split(":", 2);
            String namespace = parts[0].isBlank() ? "minecraft" : parts[0];
            String path = parts.length > 1 && !parts[1].isBlank() ? parts[1] : "overworld";
            return new DimensionPath(namespace, path);
        }
        // Substring match, so "world_nether" maps here; it runs before the end check.
        if (lower.contains("nether") || "-1".equals(lower)) {
            return new DimensionPath("minecraft", "the_nether");
        }
        // Any name ending in "end", such as "world_the_end", or exactly "1" maps to the end.
        if (lower.contains("the_end") || lower.contains(":end") || lower.endsWith("end") || "1".equals(lower)) {
            return new DimensionPath("minecraft", "the_end");
        }
        // Every other name, including an empty one, is treated as the overworld.
        return new DimensionPath("minecraft", "overworld");
    }

    /**
     * Matches "world" exactly, plus names such as "world_nether", "world_the_end" or "my_end".
     */
    private static boolean isVanillaDimensionWorldName(String worldName) {
        String lower = worldName == null ? "" : worldName.toLowerCase();
        return lower.contains("nether")
                || lower.contains("the_end")
                || lower.endsWith("_end")
                || lower.contains("overworld")
                || "world".equals(lower);
    }

    /**
     * Region (-3, 5) gives "r.-3.5.mca".
     */
    private static String regionFileName(int regionX, int regionZ) {
        return "r." + regionX + "." + regionZ + ".mca";
    }

    private static Path firstExisting(Path modern, Path legacy) {
        if (Files.exists(modern)) return modern;
        return legacy;
    }

    private static List<Path> existingFirst(Path modern, Path legacy) {
        if (Files.exists(modern)) {
            return List.of(modern, legacy);
        }
        return List.of(legacy, modern);
    }

    private static List<Path> relativePlayerRoots(String levelName, String modernLeaf, String legacyLeaf) {
        String name = levelName == null || levelName.isBlank() ? "world" : levelName.trim();
        List<Path> roots = new ArrayList<>();
        roots.add(Path.of(name, "players", modernLeaf));
        roots.add(Path.of(name, legacyLeaf));
        return roots;
    }

    /**
     * id() rejoins the parts as namespace:path, the form compared in regionFileCandidates.
     */
    private record DimensionPath(String namespace, String path) {
        private String id() {
            return namespace + ":" + path;
        }
    }
}
