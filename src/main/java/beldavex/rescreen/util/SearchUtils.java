/*
 * Lowercases and trims both strings, then tries match tiers from strictest to loosest and returns
 * at the first one that applies. Null or blank input scores 0.
 */
package beldavex.rescreen.util;

import java.util.Locale;

/**
 * Fuzzy matching for search boxes. Scores are in [0, 1]: higher is better, 0 means no match.
 * Exact > prefix > word prefix > substring > all words present > subsequence.
 */
public class SearchUtils {

    public static double getMatchScore(String text, String query) {
        if (text == null || query == null) return 0;
        String t = text.toLowerCase(Locale.ROOT).trim();
        String q = query.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty() || t.isEmpty()) return 0;

        if (t.equals(q)) return 1.0;
        // A prefix adds up to 0.05 for coverage: "set" in "settings" gives 0.9 + 0.05 × 3/8 =
        // 0.91875.
        if (t.startsWith(q)) return 0.9 + 0.05 * q.length() / t.length();
        int index = t.indexOf(q);
        // An index of 0 was already caught as a prefix. For example, "sound" in "ui sound" (index
        // 3, after a space) gives 0.8 + 0.05 × 5/8 - 0.05 × 3/8 = 0.8125.
        if (index > 0) {
            boolean wordStart = !Character.isLetterOrDigit(t.charAt(index - 1));
            double coverage = (double) q.length() / t.length();
            return (wordStart ? 0.8 : 0.7) + 0.05 * coverage - 0.05 * ((double) index / t.length());
        }

        String[] words = q.split("\\s+");
        if (words.length > 1) {
            boolean all = true;
            for (String word : words) {
                if (!t.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) return 0.6;
        }

        // Subsequence: every query character in order; tighter spans score higher
        String compact = q.replaceAll("\\s+", "");
        int first = -1;
        int ti = 0;
        for (int qi = 0; qi < compact.length(); qi++) {
            char c = compact.charAt(qi);
            while (ti < t.length() && t.charAt(ti) != c) ti++;
            if (ti >= t.length()) return 0;
            if (first < 0) first = ti;
            ti++;
        }
        // The span runs from the first matched character to just past the last. "st" in "settings"
        // gives span 3 and a score of 0.25 + 0.3 × 2/3 = 0.45.
        int span = ti - first;
        return 0.25 + 0.3 * compact.length() / span;
    }
}
