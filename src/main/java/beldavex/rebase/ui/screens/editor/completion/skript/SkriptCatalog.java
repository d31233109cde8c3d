/*
 * Supplies the built-in Skript syntax for editor completion: a fixed set of common events,
 * structures, effects, conditions and expressions. When a bundled docs.json resource is present
 * and readable, its entries are added to that set. The list is built once at class initialization
 * and shared by every caller. hasCatalogPhrase and the lazily built highlight phrases both reduce
 * each pattern to plain text by stripping %placeholders%, [optional] parts and colons, then match
 * or rank what is left.
 */
package beldavex.rebase.ui.screens.editor.completion.skript;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class SkriptCatalog {


    /**
     * Loaded during class initialization. loadCore catches its own failures, so a bad resource
     * falls back to the built-in list instead of breaking the class.
     */
    private static final List<SkriptSyntaxEntry> CORE = loadCore();

    private SkriptCatalog() {
    }

    /**
     * Every path through loadCore ends in List.copyOf, so callers get an unmodifiable list.
     */
    public static List<SkriptSyntaxEntry> coreEntries() {
        return CORE;
    }

    /**
     * Returns true when the lowercased text contains, as a substring, the first word of any
     * entry's stripped pattern. For example, "on break [of %itemtype%]:" reduces to "on break"
     * with head "on", so any text containing "on" matches. Null text becomes empty and never
     * matches, because blank heads are skipped.
     */
    public static boolean hasCatalogPhrase(String text) {
        String normalized = text == null ? "" : text.toLowerCase();
        for (SkriptSyntaxEntry entry : CORE) {
            String head = head(entry.normalizedPattern());
            if (!head.isBlank() && normalized.contains(head)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built on first call through the nested holder class, after CORE is ready.
     */
    public static List<String> highlightPhrases() {
        return HighlightPhrases.PHRASES;
    }

    /**
     * The built-in entries come first and the JSON entries are appended after them. Any exception
     * while parsing, such as a root that is not an object, discards the JSON part and returns only
     * the built-in list.
     */
    private static List<SkriptSyntaxEntry> loadCore() {
        try (InputStream in = SkriptCatalog.class.getResourceAsStream("/assets/rebase/skript/docs.json")) {
            if (in == null) {
                return buildFallbackCore();
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<SkriptSyntaxEntry> out = new ArrayList<>(buildFallbackCore());
            // The boolean marks block-opening kinds: events, sections and structures get a
            // trailing colon added to each pattern.
            readCategory(root, out, "events", SkriptSyntaxKind.EVENT, true);
            readCategory(root, out, "effects", SkriptSyntaxKind.EFFECT, false);
            readCategory(root, out, "conditions", SkriptSyntaxKind.CONDITION, false);
            readCategory(root, out, "expressions", SkriptSyntaxKind.EXPRESSION, false);
            readCategory(root, out, "sections", SkriptSyntaxKind.STRUCTURE, true);
            readCategory(root, out, "structures", SkriptSyntaxKind.STRUCTURE, true);
            return out.isEmpty() ? buildFallbackCore() : List.copyOf(out);
        } catch (Exception ignored) {
            return buildFallbackCore();
        }
    }

    private static void readCategory(
            JsonObject root,
            List<SkriptSyntaxEntry> out,
            String key,
            SkriptSyntaxKind kind,
            boolean section
    ) {
        // A missing or non-array key reads as empty, so an absent category adds nothing.
        JsonArray array = root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            // An entry without a usable name is labelled with the titled category key, so "events"
            // becomes "Events".
            String name = string(object, "name", key);
            JsonArray patterns = object.has("patterns") && object.get("patterns").isJsonArray()
                    ? object.getAsJsonArray("patterns")
                    : new JsonArray();
            for (JsonElement patternElement : patterns) {
                if (!patternElement.isJsonPrimitive()) {
                    continue;
                }
                String pattern = patternElement.getAsString().trim();
                if (pattern.isBlank()) {
                    continue;
                }
                // For example, with section set, "on join" becomes "on join:" while "on load:" is
                // kept as is.
                out.add(new SkriptSyntaxEntry(
                        name,
                        section && !pattern.endsWith(":") ? pattern + ":" : pattern,
                        kind,
                        "Core Skript"
                ));
            }
        }
    }

    /**
     * A missing, null or blank value falls back to title(fallback). getAsString throws for a value
     * Gson cannot read as a single string, and that exception ends loading in loadCore's catch.
     */
    private static String string(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return title(fallback);
        }
        String value = object.get(key).getAsString();
        return value == null || value.isBlank() ? title(fallback) : value;
    }

    /**
     * Underscores and hyphens become spaces, and each word is capitalized with the rest
     * lowercased, so "inventory_click" gives "Inventory Click". Empty pieces from leading
     * whitespace are skipped.
     */
    private static String title(String value) {
        String[] parts = value.replace('_', ' ').replace('-', ' ').split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /**
     * A hand-written baseline. Block patterns carry their indented body after newlines, and some
     * contain $0 or ${n:default} markers. Every entry gets the source "Core Skript", the same
     * source the JSON entries use.
     */
    private static List<SkriptSyntaxEntry> buildFallbackCore() {
        List<SkriptSyntaxEntry> out = new ArrayList<>();
        add(out, "On Load", "on load:", SkriptSyntaxKind.EVENT);
        add(out, "On Join", "on join:", SkriptSyntaxKind.EVENT);
        add(out, "On Quit", "on quit:", SkriptSyntaxKind.EVENT);
        add(out, "On Death", "on death:", SkriptSyntaxKind.EVENT);
        add(out, "On Damage", "on damage:", SkriptSyntaxKind.EVENT);
        add(out, "On Break", "on break [of %itemtype%]:", SkriptSyntaxKind.EVENT);
        add(out, "On Place", "on place [of %itemtype%]:", SkriptSyntaxKind.EVENT);
        add(out, "On Chat", "on chat:", SkriptSyntaxKind.EVENT);
        add(out, "On Command", "on command:", SkriptSyntaxKind.EVENT);
        add(out, "On Inventory Click", "on inventory click:", SkriptSyntaxKind.EVENT);

        add(out, "Command", "command /%name%:\n    trigger:\n        $0", SkriptSyntaxKind.STRUCTURE);
        add(out, "Function", "function %name%(%arguments%):\n    $0", SkriptSyntaxKind.STRUCTURE);
        add(out, "Options", "options:\n    %name%: %value%", SkriptSyntaxKind.STRUCTURE);
        add(out, "If", "if %condition%:\n    $0", SkriptSyntaxKind.STRUCTURE);
        add(out, "Else If", "else if %condition%:\n    $0", SkriptSyntaxKind.STRUCTURE);
        add(out, "Else", "else:\n    $0", SkriptSyntaxKind.STRUCTURE);
        add(out, "Loop", "loop %objects%:\n    $0", SkriptSyntaxKind.STRUCTURE);
        add(out, "While", "while %condition%:\n    $0", SkriptSyntaxKind.STRUCTURE);

        add(out, "Set", "set %object% to %object%", SkriptSyntaxKind.EFFECT);
        add(out, "Add", "add %object% to %object%", SkriptSyntaxKind.EFFECT);
        add(out, "Remove", "remove %object% from %object%", SkriptSyntaxKind.EFFECT);
        add(out, "Delete", "delete %object%", SkriptSyntaxKind.EFFECT);
        add(out, "Send", "send %text% to %players%", SkriptSyntaxKind.EFFECT);
        add(out, "Broadcast", "broadcast %text%", SkriptSyntaxKind.EFFECT);
        add(out, "Cancel Event", "cancel event", SkriptSyntaxKind.EFFECT);
        add(out, "Wait", "wait %timespan%", SkriptSyntaxKind.EFFECT);
        add(out, "Execute Console Command", "execute console command %text%", SkriptSyntaxKind.EFFECT);
        add(out, "Give", "give %itemtypes% to %players%", SkriptSyntaxKind.EFFECT);
        add(out, "Spawn Entity At Player", "spawn ${1:creeper} at player$0", SkriptSyntaxKind.EFFECT);
        add(out, "Spawn Number Of Entity At Player", "spawn ${1:3} ${2:creepers} at player$0", SkriptSyntaxKind.EFFECT);
        add(out, "Summon Entity At Player", "summon ${1:zombie} at player$0", SkriptSyntaxKind.EFFECT);
        add(out, "Spawn Entity At Location", "spawn ${1:creeper} at ${2:location of player}$0", SkriptSyntaxKind.EFFECT);
        add(out, "Spawn Entity Facing Direction", "spawn ${1:armor stand} facing ${2:north} at player$0", SkriptSyntaxKind.EFFECT);
        add(out, "Teleport", "teleport %entities% to %location%", SkriptSyntaxKind.EFFECT);
        add(out, "Stop", "stop", SkriptSyntaxKind.EFFECT);

        add(out, "Is Set", "%object% is set", SkriptSyntaxKind.CONDITION);
        add(out, "Is Not Set", "%object% is not set", SkriptSyntaxKind.CONDITION);
        add(out, "Contains", "%objects% contains %object%", SkriptSyntaxKind.CONDITION);
        add(out, "Has Permission", "%player% has permission %text%", SkriptSyntaxKind.CONDITION);
        add(out, "Is Online", "%player% is online", SkriptSyntaxKind.CONDITION);
        add(out, "Chance", "chance of %number%%%", SkriptSyntaxKind.CONDITION);

        add(out, "Player", "player", SkriptSyntaxKind.EXPRESSION);
        add(out, "Event Player", "event-player", SkriptSyntaxKind.EXPRESSION);
        add(out, "Event Block", "event-block", SkriptSyntaxKind.EXPRESSION);
        add(out, "Event Item", "event-item", SkriptSyntaxKind.EXPRESSION);
        add(out, "Loop Value", "loop-value", SkriptSyntaxKind.EXPRESSION);
        add(out, "Argument", "arg-%number%", SkriptSyntaxKind.EXPRESSION);
        add(out, "Now", "now", SkriptSyntaxKind.EXPRESSION);
        add(out, "Location", "location of %entity%", SkriptSyntaxKind.EXPRESSION);
        add(out, "Name", "name of %object%", SkriptSyntaxKind.EXPRESSION);
        add(out, "Health", "health of %livingentities%", SkriptSyntaxKind.EXPRESSION);
        add(out, "Balance", "balance of %player%", SkriptSyntaxKind.EXPRESSION);
        return List.copyOf(out);
    }

    private static void add(List<SkriptSyntaxEntry> out, String label, String pattern, SkriptSyntaxKind kind) {
        out.add(new SkriptSyntaxEntry(label, pattern, kind, "Core Skript"));
    }

    /**
     * Unlike the jar indexer's label cleanup, parentheses stay. For example, "%object% is set"
     * becomes "is set" with head "is". In "chance of %number%%%" the trailing "%%" survives,
     * because the placeholder regex needs at least one character between percent signs, so the
     * head is "chance".
     */
    private static String head(String pattern) {
        String cleaned = pattern
                .replaceAll("%[^%]+%", "")
                .replaceAll("\\[[^]]*]", "")
                .replace(":", "")
                .trim();
        int space = cleaned.indexOf(' ');
        return space > 0 ? cleaned.substring(0, space).toLowerCase() : cleaned.toLowerCase();
    }

    /**
     * A holder class, so PHRASES is built on first access, by which time CORE is already
     * initialized.
     */
    private static final class HighlightPhrases {
        private static final List<String> PHRASES = build();

        private static List<String> build() {
            // Each pattern is stripped and lowercased. Phrases under 4 characters and multi-word
            // phrases over 32 are dropped, and duplicates are removed. Sorting longest first means
            // the 160-item cap cuts the shortest phrases. For example, "set %object% to %object%"
            // gives "set  to" with a double space, while "now" is too short to keep.
            return CORE.stream()
                    .map(entry -> entry.normalizedPattern()
                            .replaceAll("%[^%]+%", "")
                            .replaceAll("\\[[^]]*]", "")
                            .replace(":", "")
                            .trim()
                            .toLowerCase(Locale.ROOT))
                    .filter(value -> value.length() >= 4)
                    .filter(value -> value.indexOf(' ') < 0 || value.length() <= 32)
                    .distinct()
                    .sorted(Comparator.comparingInt(String::length).reversed())
                    .limit(160)
                    .toList();
        }
    }
}
