package beldavex.rebase.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class VersionUtil {

    /**
     * This is only compared against old-style snapshot ids. Numbered versions use the "1.21"
     * cutoff.
     */
    private static final String MSMP_MIN_VERSION = "25w35a";
    /**
     * The comparator holds no state, so one instance is shared.
     */
    private static final VersionComparator COMPARATOR = new VersionComparator();

    /**
     * Checks if a given Minecraft version is compatible with the Minecraft Server Management Protocol (MSMP).
     *
     * <p>This method considers any numeric version greater than or equal to 1.21 as compatible, this includes
     * pre-releases and release candidates as well. Additionally, this method considers the "latest" version
     * compatible. Same goes for new-style snapshot versions based on 1.21 or later.
     *
     * <p>Old-style snapshots are compatible from {@link #MSMP_MIN_VERSION} onwards.
     *
     * @param versionId The version string of the server to check (e.g., "1.20.6", "25w35a", "latest").
     * @return {@code true} if the version supports MSMP, {@code false} otherwise.
     * @see #MSMP_MIN_VERSION
     * @see VersionComparator
     */
    public static boolean isMSMPCompatible(String versionId) {
        if (versionId == null || versionId.isBlank()) {
            return false;
        }

        if ("latest".equalsIgnoreCase(versionId)) {
            return true;
        }

        // Old-style snapshots rank below "1.21" here, so only the check below can accept them.
        if (COMPARATOR.compare(versionId, "1.21") >= 0) {
            return true;
        }

        // This is matched on the untrimmed id, so an old-style snapshot carrying a suffix is
        // rejected.
        return VersionComparator.OLD_SNAPSHOT_PATTERN.matcher(versionId).matches()
                && COMPARATOR.compare(versionId, MSMP_MIN_VERSION) >= 0;
    }

    /**
     * Formats a raw Minecraft version constraint to a simplified string.
     *
     * <li>If the constraint is '1.20.*' then it will be simplified to '1.20.x'.</li>
     * <li>If the constraint is '*' then it will be simplified to 'Any'.</li>
     * <li>Otherwise the matching versions are listed, collapsing full major.minor groups to 'x.y.x' and
     * consecutive runs to 'first - last'.</li>
     *
     * @param versionConstraint The raw version constraint.
     * @param allReleases A list of all Minecraft versions.
     * @return A formatted string.
     */
    public static String formatMcVersion(String versionConstraint, List<String> allReleases) {
        if (versionConstraint == null || versionConstraint.isBlank()) return "N/A";

        final String constraint = versionConstraint.trim();

        // Super-basic cases first
        if (constraint.equals("*")) {
            return "Any";
        }
        // e.g., "1.20.*" becomes "1.20.x"
        if (constraint.endsWith(".*")) {
            return constraint.substring(0, constraint.length() - 1) + "x";
        }

        // Now for the hard ones
        try {
            List<String> matchingVersions = getMatchingVersions(constraint, allReleases);

            return formatVersionList(matchingVersions, constraint, allReleases);

        } catch (Exception e) {
            return constraint; // Return unparsable string on error
        }
    }

    private static List<String> getMatchingVersions(String constraint, List<String> allReleases) {
        String[] orParts = constraint.split("\\|\\|"); // Split by '||' separators
        // The set drops versions matched by more than one OR part.
        Set<String> totalMatches = new HashSet<>();

        for (String orPart : orParts) {
            // Each OR part is a space-separated list of AND conditions; collect the union of all OR parts
            totalMatches.addAll(allReleases.stream()
                    .filter(v -> matchesAndConditions(v, orPart.trim()))
                    .toList());
        }

        // Return a sorted list of unique version as per the comparator
        ArrayList<String> sortedList = new ArrayList<>(totalMatches);
        sortedList.sort(new VersionComparator());
        return sortedList;
    }

    private static boolean matchesAndConditions(String version, String constraint) {
        // e.g. ">=1.20 <=1.20.5"
        String[] andParts = constraint.trim().split("\\s+");
        for (String condition : andParts) {
            if (condition.isEmpty()) continue;
            if (!checkCondition(version, condition)) {
                return false; // If any condition fails, the version does not match
            }
        }
        // An empty condition list is true, so an empty OR part, such as the one before a leading
        // "||", matches every release.
        return true;
    }

    /**
     * Plain conditions compare through VersionComparator, so "1.20" also matches "1.20.0" and
     * "1.20-pre1".
     */
    private static boolean checkCondition(String version, String condition) {
        VersionComparator cmp = new VersionComparator();
        try {
            // ">=" and "<=" must be tested before ">" and "<", or ">=1.20" would be read as ">"
            // against "=1.20".
            if (condition.startsWith(">=")) {
                return cmp.compare(version, condition.substring(2)) >= 0;
            } else if (condition.startsWith(">")) {
                return cmp.compare(version, condition.substring(1)) > 0;
            } else if (condition.startsWith("<=")) {
                return cmp.compare(version, condition.substring(2)) <= 0;
            } else if (condition.startsWith("<")) {
                return cmp.compare(version, condition.substring(1)) < 0;
            } else if (condition.startsWith("~")) {
                // For ~ operator
                String baseVersion = condition.substring(1);
                String[] vParts = baseVersion.split("\\.");
                if (vParts.length < 2) return cmp.compare(version, baseVersion) == 0;
                
                // parseInt throws on a non-numeric major or minor, which turns the whole check
                // into an exact string comparison.
                int major = Integer.parseInt(vParts[0]);
                int minor = Integer.parseInt(vParts[1]);

                // "~1.20.1" accepts versions from 1.20.1 up to, but not including, 1.21.0. The
                // patch part of the base only sets the lower bound.
                String upperBound = major + "." + (minor + 1) + ".0";
                return cmp.compare(version, baseVersion) >= 0 && cmp.compare(version, upperBound) < 0;
            } else if (condition.startsWith("^")) {
                // For ^ operator
                String baseVersion = condition.substring(1);
                String[] vParts = baseVersion.split("\\.");
                // A base with major 0 is limited to an exact comparator match.
                if (vParts.length == 0 || "0".equals(vParts[0])) {
                    return cmp.compare(version, baseVersion) == 0;
                }
                
                int major = Integer.parseInt(vParts[0]);
                // "^1.20" accepts versions from 1.20 up to, but not including, 2.0.0.
                String upperBound = (major + 1) + ".0.0";
                return cmp.compare(version, baseVersion) >= 0 && cmp.compare(version, upperBound) < 0;
            } else if (condition.endsWith(".x") || condition.endsWith(".*")) {
                // For wildcard versions like "1.20.x"
                String prefix = condition.substring(0, condition.length() - 1);
                return version.startsWith(prefix);
            } else {
                // Exact match
                return cmp.compare(version, condition) == 0;
            }
        } catch (NumberFormatException e) {
            // Fallback for non-numeric parts: exact string match
            return version.equals(condition);
        }
    }

    private static String formatVersionList(List<String> matchingVersions, String originalConstraint, List<String> allReleases) {
        if (matchingVersions.isEmpty()) {
            // Return the original constraint if no released versions match
            return originalConstraint;
        }

        // LinkedHashMap keeps the groups in the sorted order of matchingVersions.
        final Map<String, List<String>> groupedByMajorMinor = matchingVersions.stream()
                .collect(Collectors.groupingBy(v -> {
                    // The key is the major.minor of the part before "-": "1.20.4" and "1.20-pre1"
                    // both go under "1.20". A single-part id such as "25w35a" is its own key.
                    final String[] parts = v.split("-")[0].split("\\.");
                    return (parts.length > 1) ? parts[0] + "." + parts[1] : v;
                }, LinkedHashMap::new, Collectors.toList()));

        List<String> formattedParts = new ArrayList<>();
        Set<String> handledVersions = new HashSet<>();

        for (Map.Entry<String, List<String>> entry : groupedByMajorMinor.entrySet()) {
            String prefix = entry.getKey();
            List<String> groupVersions = entry.getValue();

            // Check if all versions for this major.minor are present in our matches
            List<String> allInMajorMinor = allReleases.stream()
                    .filter(v -> v.equals(prefix) || v.startsWith(prefix + "."))
                    .toList();

            // A group collapses to "x.y.x" only when it holds every release under that prefix. For
            // example, all of 1.20 through 1.20.6 give "1.20.x".
            if (!allInMajorMinor.isEmpty() && new HashSet<>(allInMajorMinor).equals(new HashSet<>(groupVersions))) {
                formattedParts.add(prefix + ".x");
                handledVersions.addAll(groupVersions);
            }
        }

        // Handle the rest
        List<String> remainingVersions = new ArrayList<>(matchingVersions);
        remainingVersions.removeAll(handledVersions);

        if (!remainingVersions.isEmpty()) {
            List<String> allMcVersionsSorted = new ArrayList<>(allReleases);
            allMcVersionsSorted.sort(new VersionComparator()); // Sort ascending

            List<List<String>> ranges = new ArrayList<>();

            List<String> currentRange = new ArrayList<>();
            // getFirst cannot throw here because the list was checked non-empty above.
            currentRange.add(remainingVersions.getFirst());
            ranges.add(currentRange);

            for (int i = 1; i < remainingVersions.size(); i++) {
                String prev = remainingVersions.get(i - 1);
                String curr = remainingVersions.get(i);

                // Adjacency is by position in the sorted full list, so versions next to each other
                // there join one run even if their numbers skip.
                int prevIndex = allMcVersionsSorted.indexOf(prev);
                int currIndex = allMcVersionsSorted.indexOf(curr);

                if (prevIndex != -1 && currIndex == prevIndex + 1) {
                    currentRange.add(curr);
                } else {
                    currentRange = new ArrayList<>();
                    currentRange.add(curr);
                    ranges.add(currentRange);
                }
            }

            for (List<String> range : ranges) {
                if (range.size() > 2) {
                    // Collapse runs of three or more into a span
                    formattedParts.add(range.getFirst() + " - " + range.getLast());
                } else {
                    // Runs of one or two stay as separate entries, e.g. "1.19, 1.19.1".
                    formattedParts.addAll(range);
                }
            }
        }

        formattedParts.sort(new VersionComparatorForFormattedStrings());

        return String.join(", ", formattedParts);
    }

    public static class VersionComparator implements Comparator<String> {
        private static final Pattern OLD_SNAPSHOT_PATTERN = Pattern.compile("(\\d{2})w(\\d{2})([a-z])"); // pattern for "17w42a"
        private static final Pattern NEW_SNAPSHOT_PATTERN = Pattern.compile("(\\d+\\.\\d+)-snapshot-(\\d+)"); // 1.21-snapshot-1

        @Override
        public int compare(String v1, String v2) {
            // Handle "latest" as the highest possible value.
            if ("latest".equalsIgnoreCase(v1)) {
                return "latest".equalsIgnoreCase(v2) ? 0 : 1;
            }
            if ("latest".equalsIgnoreCase(v2)) {
                return -1;
            }

            // Everything after the first "-" or "+" is dropped, so "1.20.1-pre2" and
            // "1.20.1+build" rank equal to "1.20.1".
            String cleanV1 = v1.split("-")[0].split("\\+")[0];
            String cleanV2 = v2.split("-")[0].split("\\+")[0];

            // New-style snapshots are matched on the raw string because cleaning would cut them
            // down to their base version.
            boolean v1IsNewSnapshot = NEW_SNAPSHOT_PATTERN.matcher(v1).matches();
            boolean v2IsNewSnapshot = NEW_SNAPSHOT_PATTERN.matcher(v2).matches();
            boolean v1IsOldSnapshot = OLD_SNAPSHOT_PATTERN.matcher(cleanV1).matches();
            boolean v2IsOldSnapshot = OLD_SNAPSHOT_PATTERN.matcher(cleanV2).matches();

            if (v1IsNewSnapshot && v2IsNewSnapshot) {
                return compareNewSnapshots(v1, v2);
            }
            if (v1IsOldSnapshot && v2IsOldSnapshot) {
                return compareOldSnapshots(cleanV1, cleanV2);
            }
            // A new-style snapshot ranks equal to its base release: "1.21-snapshot-3" against
            // "1.21" gives 0, and it ranks below "1.21.1".
            if (v1IsNewSnapshot && !v2IsNewSnapshot) {
                return compareNewSnapshotToBase(v1, cleanV2);
            }
            if (!v1IsNewSnapshot && v2IsNewSnapshot) {
                return -compareNewSnapshotToBase(v2, cleanV1);
            }
            // An old-style snapshot ranks below every numbered version, whatever its year.
            if (v1IsOldSnapshot && !v2IsOldSnapshot) {
                return -1;
            }
            if (!v1IsOldSnapshot && v2IsOldSnapshot) {
                return 1;
            }

            return compareVersionNumbers(cleanV1, cleanV2);
        }

        /**
         * Compares two version parts numerically.
         */
        private int compareVersionNumbers(String v1, String v2) {
            try {
                String[] parts1 = v1.split("\\.");
                String[] parts2 = v2.split("\\.");
                int length = Math.max(parts1.length, parts2.length);
                for (int i = 0; i < length; i++) {
                    // Non-digits are stripped from each part ("20a" reads as 20), and missing
                    // parts count as 0, so "1.20" equals "1.20.0". A part with no digits, or with
                    // too many for an int, throws, and the whole pair then falls back to plain
                    // string order.
                    int p1 = (i < parts1.length) ? Integer.parseInt(parts1[i].replaceAll("[^0-9]", "")) : 0;
                    int p2 = (i < parts2.length) ? Integer.parseInt(parts2[i].replaceAll("[^0-9]", "")) : 0;
                    if (p1 < p2) return -1;
                    if (p1 > p2) return 1;
                }
                return 0;
            } catch (NumberFormatException e) {
                return v1.compareTo(v2);
            }
        }

        /**
         * Compares two new-style snapshot versions by base version, then by snapshot number.
         */
        private int compareNewSnapshots(String v1, String v2) {
            String[] parts1 = v1.split("-");
            String[] parts2 = v2.split("-");

            // First, compare the base version (e.g., 1.21 vs 1.21)
            int baseCompare = compareVersionNumbers(parts1[0], parts2[0]);
            if (baseCompare != 0) {
                return baseCompare;
            }

            // If base versions are the same, compare the snapshot number (e.g., snapshot-1 vs snapshot-2)
            int snapshotNum1 = Integer.parseInt(parts1[2]);
            int snapshotNum2 = Integer.parseInt(parts2[2]);
            return Integer.compare(snapshotNum1, snapshotNum2);
        }

        /**
         * Compares two old Mojang snapshot strings by chronology.
         */
        private int compareOldSnapshots(String v1, String v2) {
            Matcher m1 = OLD_SNAPSHOT_PATTERN.matcher(v1);
            Matcher m2 = OLD_SNAPSHOT_PATTERN.matcher(v2);

            if (m1.matches() && m2.matches()) {
                // The fixed-width groups give chronological order by year, then week, then letter:
                // "25w35a" < "25w35b" < "25w36a".
                int year1 = Integer.parseInt(m1.group(1));
                int year2 = Integer.parseInt(m2.group(1));
                if (year1 != year2) return Integer.compare(year1, year2);

                int week1 = Integer.parseInt(m1.group(2));
                int week2 = Integer.parseInt(m2.group(2));
                if (week1 != week2) return Integer.compare(week1, week2);

                char letter1 = m1.group(3).charAt(0);
                char letter2 = m2.group(3).charAt(0);
                return Character.compare(letter1, letter2);
            }
            return v1.compareTo(v2); // Should not happen if logic is correct
        }

        /**
         * Compares a new snapshot (e.g., 1.21-snapshot-1) to a base version (e.g., 1.21).
         */
        private int compareNewSnapshotToBase(String snapshot, String base) {
            String snapshotBase = snapshot.split("-")[0];
            return compareVersionNumbers(snapshotBase, base);
        }
    }

    private static class VersionComparatorForFormattedStrings implements Comparator<String> {
        private final VersionComparator baseComparator = new VersionComparator();

        @Override
        public int compare(String s1, String s2) {
            // Entries are ordered by their first version: "1.20.x" ranks as "1.20.0", and "1.19.2
            // - 1.19.4" ranks as "1.19.2".
            String v1 = s1.replace(".x", ".0").split(" - ")[0];
            String v2 = s2.replace(".x", ".0").split(" - ")[0];
            return baseComparator.compare(v1, v2);
        }
    }
}
