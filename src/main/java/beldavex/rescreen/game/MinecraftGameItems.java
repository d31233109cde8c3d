package beldavex.rescreen.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import beldavex.rescreen.platform.lwjgl.MinecraftRenderItem;

/** Factories and normalisers for {@link MinecraftRenderItem}. */
public class MinecraftGameItems {

    public static MinecraftRenderItem of(String id, int count) {
        return MinecraftRenderItem.of(id, count);
    }

    /**
     * Builds an item from a map with {@code id} (or {@code material}), {@code count}/{@code amount},
     * {@code name}, {@code lore}, {@code modelData}/{@code customModelData}, {@code tag} and
     * {@code predicates}; null when the map names no item.
     */
    public static MinecraftRenderItem fromMap(Map<?, ?> map) {
        if (map == null) return null;
        // "id" wins over "material". A null "id" value falls back to "material" just like a
        // missing key.
        Object rawId = map.get("id") != null ? map.get("id") : map.get("material");
        if (rawId == null) return null;
        // Falls back to "amount" when "count" is missing or not a whole number. If both fail, the
        // item gets a count of 1.
        Integer count = toInteger(map.get("count"));
        if (count == null) count = toInteger(map.get("amount"));
        Integer modelData = toInteger(map.get("modelData"));
        if (modelData == null) modelData = toInteger(map.get("customModelData"));

        List<String> lore = new ArrayList<>();
        if (map.get("lore") instanceof List<?> lines) {
            // Null lines become empty strings so the line count is kept. A "lore" value that is
            // not a list gives no lore.
            for (Object line : lines) lore.add(line == null ? "" : String.valueOf(line));
        }
        Map<String, Object> tag = new LinkedHashMap<>();
        if (map.get("tag") instanceof Map<?, ?> rawTag) {
            rawTag.forEach((k, v) -> {
                // Null keys are dropped and other keys stringified, so keys 1 and "1" collide and
                // the later one wins.
                if (k != null) tag.put(String.valueOf(k), v);
            });
        }
        Map<String, Double> predicates = new LinkedHashMap<>();
        if (map.get("predicates") instanceof Map<?, ?> rawPredicates) {
            rawPredicates.forEach((k, v) -> {
                Double value = toDouble(v);
                // Entries whose value is not numeric are dropped silently.
                if (k != null && value != null) predicates.put(String.valueOf(k), value);
            });
        }
        Object name = map.get("name");
        // The id is passed on as given and is not normalised here.
        return new MinecraftRenderItem(String.valueOf(rawId), count != null ? count : 1,
                name != null ? String.valueOf(name) : null, lore, modelData, tag, predicates);
    }

    /** Lower-cases and trims the id and adds the {@code minecraft:} namespace when it has none. */
    public static String normalizeId(String id) {
        if (id == null) return null;
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return normalized;
        // One leading colon is stripped: ":Stone " becomes "minecraft:stone". "::stone" keeps a
        // colon and so gets no namespace.
        if (normalized.startsWith(":")) normalized = normalized.substring(1);
        return normalized.indexOf(':') >= 0 ? normalized : "minecraft:" + normalized;
    }

    /** An unmodifiable copy; null becomes an empty list and null lines empty strings. */
    public static List<String> normalizeLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) return List.of();
        // toList() gives an unmodifiable list.
        return lore.stream().map(line -> line == null ? "" : line).toList();
    }

    /** A deep, unmodifiable copy (nested maps and lists are copied too); null becomes an empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> copyTag(Map<String, Object> tag) {
        if (tag == null || tag.isEmpty()) return Map.of();
        // The cast holds because deepCopy of a map always returns a map with String keys.
        return (Map<String, Object>) deepCopy(tag);
    }

    /** An unmodifiable copy without null keys or values; null becomes an empty map. */
    public static Map<String, Double> copyPredicates(Map<String, Double> predicates) {
        if (predicates == null || predicates.isEmpty()) return Map.of();
        Map<String, Double> copy = new LinkedHashMap<>();
        predicates.forEach((k, v) -> {
            if (k != null && v != null) copy.put(k, v);
        });
        return Collections.unmodifiableMap(copy);
    }

    private static Object deepCopy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> {
                // Nested null keys are dropped too. Values that are neither maps nor lists are
                // shared, not copied.
                if (k != null) copy.put(String.valueOf(k), deepCopy(v));
            });
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object element : list) copy.add(deepCopy(element));
            return Collections.unmodifiableList(copy);
        }
        return value;
    }

    private static Integer toInteger(Object value) {
        // Fractions are truncated: 2.9 gives 2.
        if (value instanceof Number number) return number.intValue();
        if (value instanceof String text) {
            try {
                // " 5 " parses to 5, while "5.0" gives null.
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static Double toDouble(Object value) {
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
