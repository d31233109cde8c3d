/*
 * Converts text to emoji in two passes: a trie built from the remappings resource replaces literal
 * character sequences by longest match, then :name: tokens in that output are replaced from the
 * shortcodes resource. Both tables are static and are filled by load, which translate calls on
 * first use so that later calls reuse them.
 */
package beldavex.rescreen.text;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldavex.rescreen.util.SimpleJsonParser;

public class EmojiManager {
    /**
     * Keys are whole tokens including both colons, because translate looks up the full match,
     * group 0.
     */
    private static final Map<String, String> shortcodes = new HashMap<>();
    private static final TrieNode rootSequenceNode = new TrieNode();
    /**
     * Set only after both loaders finish without an escaping exception; until then each translate
     * call retries load.
     */
    private static boolean loaded = false;

    private static final Pattern SHORTCODE_PATTERN = Pattern.compile(":([a-zA-Z0-9_+-]+):");

    public static void load() {
        if (loaded) return;
        try {
            loadShortcodes();
            loadRemappings();
            loaded = true;
        } catch (Exception e) {
            System.err.println("Failed to load emoji maps");
            e.printStackTrace();
        }
    }

    private static void loadShortcodes() {
        Map<String, Object> map = loadJson("/assets/emoji_shortcodes/lang/en_us.json");
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Entries whose value is not a string are skipped, here and in the remapping
                // loader.
                if (entry.getValue() instanceof String val) {
                    shortcodes.put(entry.getKey(), val);
                }
            }
        }
    }

    private static void loadRemappings() {
        Map<String, Object> map = loadJson("/assets/emoji_remappings/lang/en_us.json");
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() instanceof String val) {
                    insertSequence(entry.getKey(), val);
                }
            }
        }
    }

    private static Map<String, Object> loadJson(String path) {
        try (InputStream stream = EmojiManager.class.getResourceAsStream(path)) {
            // A missing resource yields null, which both loaders treat as an empty table.
            if (stream == null) return null;
            // The \A delimiter makes the first token the whole stream; an empty stream gives "".
            try (Scanner scanner = new Scanner(stream, StandardCharsets.UTF_8).useDelimiter("\\A")) {
                String jsonString = scanner.hasNext() ? scanner.next() : "";
                return new SimpleJsonParser(jsonString).parse();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String translate(String text) {
        if (!loaded) load();
        if (text == null || text.isEmpty()) return text;

        // Replace remapped sequences using the longest match in the trie
        StringBuilder sb = new StringBuilder();
        int len = text.length();
        int i = 0;

        while (i < len) {
            TrieNode node = rootSequenceNode;
            int lastMatchLength = -1;
            String replacement = null;

            // Walks the trie from position i and remembers the deepest node that carries a value;
            // with keys "<3" and "<33", input "<33" records length 2, then 3, and emits the value
            // for "<33".
            for (int j = i; j < len; j++) {
                char c = text.charAt(j);
                node = node.children.get(c);
                if (node == null) break;
                if (node.value != null) {
                    lastMatchLength = j - i + 1;
                    replacement = node.value;
                }
            }

            if (lastMatchLength != -1) {
                sb.append(replacement);
                i += lastMatchLength;
            } else {
                // No key starts here, so one character is copied and the scan moves on by one.
                sb.append(text.charAt(i));
                i++;
            }
        }

        // Then expand known :shortcode: tokens
        String processed = sb.toString();
        Matcher matcher = SHORTCODE_PATTERN.matcher(processed);
        StringBuilder finalSb = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group(0);
            String replacement = shortcodes.get(code);
            // An unknown code stays as written: skipping appendReplacement leaves the append
            // position where it was, so the next append or appendTail copies the token unchanged.
            if (replacement != null) {
                // quoteReplacement keeps $ or \ in an emoji value from being read as a group
                // reference.
                matcher.appendReplacement(finalSb, Matcher.quoteReplacement(replacement));
            }
        }
        matcher.appendTail(finalSb);

        return finalSb.toString();
    }

    private static void insertSequence(String sequence, String value) {
        TrieNode node = rootSequenceNode;
        // Shared prefixes reuse existing nodes, and inserting the same key again keeps the last
        // value.
        for (char c : sequence.toCharArray()) {
            node = node.children.computeIfAbsent(c, k -> new TrieNode());
        }
        node.value = value;
    }

    private static class TrieNode {
        Map<Character, TrieNode> children = new HashMap<>();
        String value;
    }
}
