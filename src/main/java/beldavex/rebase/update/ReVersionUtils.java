/*
 * Orders version strings in a semantic-version style. A leading v is dropped, dot-separated
 * numbers compare numerically with missing parts counted as zero, and build metadata after + is
 * ignored. A suffix after the first hyphen is a pre-release and ranks below the plain release.
 * isNewer uses this ordering to decide whether a remote version beats the current one.
 */
package beldavex.rebase.update;

import java.util.Comparator;

public class ReVersionUtils {

    public static final Comparator<String> VERSION_COMPARATOR = (v1, v2) -> {
        // Null sorts before any non-null version, and two nulls are equal.
        if (v1 == null || v2 == null) return (v1 == null && v2 == null) ? 0 : (v1 == null ? -1 : 1);

        // Strip leading 'v' if present
        v1 = v1.toLowerCase().startsWith("v") ? v1.substring(1) : v1;
        v2 = v2.toLowerCase().startsWith("v") ? v2.substring(1) : v2;

        // Split pre-release and build metadata
        String[] v1Parts = v1.split("-", 2);
        String[] v2Parts = v2.split("-", 2);

        String main1 = v1Parts[0].split("\\+")[0];
        String main2 = v2Parts[0].split("\\+")[0];

        String pre1 = v1Parts.length > 1 ? v1Parts[1] : null;
        String pre2 = v2Parts.length > 1 ? v2Parts[1] : null;

        try {
            String[] parts1 = main1.split("\\.");
            String[] parts2 = main2.split("\\.");

            int length = Math.max(parts1.length, parts2.length);
            for (int i = 0; i < length; i++) {
                // Example: 1.2 against 1.2.0 compares 1 with 1, 2 with 2, then a missing 0 with 0,
                // so they are equal. A part that is not numeric or too large for int throws, which
                // falls back to plain string order of the two stripped versions.
                int p1 = i < parts1.length && !parts1[i].isEmpty() ? Integer.parseInt(parts1[i].trim()) : 0;
                int p2 = i < parts2.length && !parts2[i].isEmpty() ? Integer.parseInt(parts2[i].trim()) : 0;
                if (p1 < p2) return -1;
                if (p1 > p2) return 1;
            }

            // If main parts are equal, check pre-release
            if (pre1 == null && pre2 != null) return 1;
            if (pre1 != null && pre2 == null) return -1;
            if (pre1 != null) return comparePreRelease(pre1, pre2);

            return 0;
        } catch (NumberFormatException e) {
            return v1.compareTo(v2);
        }
    };

    /**
     * Splits at digit/non-digit boundaries so runs of digits compare as numbers of any size:
     * beta.10 becomes [beta., 10] and beats beta.9. When all shared tokens match, the one with
     * fewer tokens is older, so rc ranks below rc1.
     */
    private static int comparePreRelease(String a, String b) {
        String split = "(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)";
        String[] t1 = a.split(split);
        String[] t2 = b.split(split);
        int n = Math.min(t1.length, t2.length);
        for (int i = 0; i < n; i++) {
            int c;
            if (t1[i].matches("\\d+") && t2[i].matches("\\d+")) {
                c = new java.math.BigInteger(t1[i]).compareTo(new java.math.BigInteger(t2[i]));
            } else {
                c = t1[i].compareTo(t2[i]);
            }
            if (c != 0) return c;
        }
        return Integer.compare(t1.length, t2.length);
    }

    public static boolean isNewer(String remoteVersion, String currentVersion) {
        // A missing version never counts as newer.
        if (remoteVersion == null || currentVersion == null) return false;
        return VERSION_COMPARATOR.compare(remoteVersion, currentVersion) > 0;
    }
}
