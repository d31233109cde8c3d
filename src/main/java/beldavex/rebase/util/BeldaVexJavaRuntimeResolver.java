/*
 * Maps a Minecraft version string to the Java major version it needs and appends that number to a
 * fixed image prefix. It also picks the highest plain release from a list of game versions. Both
 * paths parse versions into three-number arrays with parse and order them with compare.
 */
package beldavex.rebase.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** Picks the Java container image a hosted (Pterodactyl "yolks") server needs for a Minecraft version. */
public final class BeldaVexJavaRuntimeResolver {
    private static final String IMAGE_PREFIX = "ghcr.io/pterodactyl/yolks:java_";
    private static final Pattern RELEASE = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?$");
    /**
     * Anchored only at the start, so "1.20.6-rc1" still parses as 1.20.6, while RELEASE rejects
     * it.
     */
    private static final Pattern VERSION_PREFIX = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?");
    private static final Pattern SNAPSHOT = Pattern.compile("^(\\d+)w\\d+[a-z]$");

    private BeldaVexJavaRuntimeResolver() {
    }

    /** Unknown or unparsable versions get the Java 21 image. */
    public static String resolveJavaDockerImage(@Nullable String minecraftVersion) {
        return IMAGE_PREFIX + requiredJava(minecraftVersion);
    }

    static int requiredJava(@Nullable String minecraftVersion) {
        if (minecraftVersion == null || minecraftVersion.isBlank()) return 21;
        String version = minecraftVersion.trim();
        Matcher snapshot = SNAPSHOT.matcher(version);
        // The first group is the snapshot's two-digit year, so "26w05a" gives 25 and "24w14a"
        // gives 21.
        if (snapshot.matches()) return Integer.parseInt(snapshot.group(1)) >= 26 ? 25 : 21;
        int[] parts = parse(VERSION_PREFIX.matcher(version));
        if (parts == null) return 21;
        if (parts[0] >= 26) return 25; // year-based versions (26.1+) need Java 25
        if (parts[0] > 1) return 21;
        // For example, "1.20.4" parses to {1,20,4}, which is below {1,20,5}, so it falls through
        // to the 1.18 check and gets 17.
        if (compare(parts, new int[]{1, 20, 5}) >= 0) return 21;
        if (compare(parts, new int[]{1, 18, 0}) >= 0) return 17;
        if (compare(parts, new int[]{1, 17, 0}) >= 0) return 16;
        return 8;
    }

    /** The highest plain release ("1.21.4", "26.1") in the list, or null when it holds none. */
    public static @Nullable String resolveMinecraftVersion(@Nullable List<String> gameVersions) {
        if (gameVersions == null) return null;
        String best = null;
        int[] bestParts = null;
        for (String candidate : gameVersions) {
            if (candidate == null) continue;
            int[] parts = parse(RELEASE.matcher(candidate.trim()));
            // The strict comparison keeps the earlier of equal versions, so with "1.21" then
            // "1.21.0" (both {1,21,0}) the result is "1.21".
            if (parts != null && (bestParts == null || compare(parts, bestParts) > 0)) {
                best = candidate.trim();
                bestParts = parts;
            }
        }
        return best;
    }

    private static int[] parse(Matcher matcher) {
        if (!matcher.find()) return null;
        try {
            // A missing patch group counts as 0; digits too large for an int fall to the catch and
            // yield null.
            return new int[]{
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        }
        return 0;
    }
}
