/*
 * Turns a MinecraftRenderItem into a MinecraftTooltip. The name line comes first. Each lore line
 * follows, given the LORE_TEXT color and italics unless the lore sets its own. Next come the
 * fallback tooltip's lines after its first, skipping any whose plain text is already present. Last
 * is an attribute-modifier section grouped by slot. Attribute data is read from the item's tag,
 * under "components" when that map is present, and several key spellings and shapes are accepted.
 * Item names, attribute names and slot headings are looked up in a translation map loaded from the
 * English language asset; it is cached until the asset source reports a new revision.
 */
package beldavex.rescreen.platform.lwjgl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import beldavex.rescreen.game.tooltip.MinecraftTextComponent;
import beldavex.rescreen.game.tooltip.MinecraftTextComponents;
import beldavex.rescreen.game.tooltip.MinecraftTooltip;
import beldavex.rescreen.game.tooltip.MinecraftTooltipLine;
import beldavex.rescreen.util.SimpleJsonParser;

/**
 * Builds Minecraft-style item tooltips from renderer item data and language assets.
 */
final class MinecraftItemTooltipBuilder {
    private static final int LORE_TEXT = 0xFF555555;
    private static final int SECTION_TEXT = 0xFFAAAAAA;
    private static final int POSITIVE_ATTRIBUTE_TEXT = 0xFF00AA00;
    private static final int NEGATIVE_ATTRIBUTE_TEXT = 0xFFAA0000;
    /**
     * Locale.ROOT keeps the decimal separator a period whatever the default locale. The pattern
     * drops trailing zeros and keeps at most two decimals, so 7.0 prints as "7" and 1.6 as "1.6".
     */
    private static final DecimalFormat ATTRIBUTE_FORMAT = new DecimalFormat(
            "0.##",
            DecimalFormatSymbols.getInstance(Locale.ROOT)
    );

    private final MinecraftAssetSource assetSource;
    /**
     * The translation cache and the asset revision it was loaded for; translations stays null
     * until the first lookup fills it.
     */
    private Map<String, String> translations;
    private long translationRevision = Long.MIN_VALUE;

    MinecraftItemTooltipBuilder(MinecraftAssetSource assetSource) {
        this.assetSource = assetSource;
    }

    /**
     * Order matters: the fallback lines are deduplicated against the name and lore lines already
     * in the list, so a fallback line repeating them is dropped. A null fallback simply adds
     * nothing.
     */
    MinecraftTooltip build(MinecraftRenderItem item, MinecraftTooltip fallback) {
        List<MinecraftTooltipLine> lines = new ArrayList<>();
        lines.add(new MinecraftTooltipLine(itemName(item)));

        for (String lore : item.lore()) {
            lines.add(new MinecraftTooltipLine(itemLore(lore)));
        }

        appendFallbackDetails(lines, fallback);
        appendAttributes(lines, item);
        return new MinecraftTooltip(lines);
    }

    /**
     * A non-blank custom name wins. Otherwise the id is turned into a translation key, and if
     * translate hands the key back unchanged, a label is built from the id. Example:
     * "minecraft:diamond_sword" gives key "item.minecraft.diamond_sword", and with no translation
     * the label is "Diamond Sword".
     */
    private MinecraftTextComponent itemName(MinecraftRenderItem item) {
        String name = item.name();
        if (name != null && !name.isBlank()) {
            return MinecraftTextComponents.fromValue(name);
        }

        String id = item.id();
        String key = itemTranslationKey(id);
        String translated = translate(key);
        return MinecraftTextComponents.literal(key.equals(translated) ? formatItemName(id) : translated);
    }

    /**
     * Defaults apply only when neither the component nor any nested extra sets color or italics.
     * If only an extra sets them, the top-level value is kept as it is, even when null, so the
     * extra's own style stays visible.
     */
    private MinecraftTextComponent itemLore(String lore) {
        MinecraftTextComponent component = MinecraftTextComponents.fromValue(lore);
        Integer color = hasExplicitColor(component) ? component.color() : Integer.valueOf(LORE_TEXT);
        Boolean italic = hasExplicitItalic(component) ? component.italic() : Boolean.TRUE;
        return copy(component, color, italic);
    }

    /**
     * Index 0 is skipped as the fallback's name line, so a fallback with zero or one line
     * contributes nothing. Blank lines never count as duplicates, because sameText rejects empty
     * text, so they are always appended.
     */
    private void appendFallbackDetails(List<MinecraftTooltipLine> lines, MinecraftTooltip fallback) {
        if (fallback == null || fallback.lines().size() <= 1) {
            return;
        }

        for (int i = 1; i < fallback.lines().size(); i++) {
            MinecraftTooltipLine line = fallback.lines().get(i);
            if (!containsSameText(lines, line.component())) {
                lines.add(line);
            }
        }
    }

    /**
     * Adds a blank separator line, then a heading each time the slot differs from the previous
     * entry's slot. Entries keep their source order, so entries for one slot that are not adjacent
     * produce a repeated heading. Each value line reads like " 7 Attack Damage"; the number
     * carries no sign, because the color shows it.
     */
    private void appendAttributes(List<MinecraftTooltipLine> lines, MinecraftRenderItem item) {
        List<ItemAttributeLine> attributes = itemAttributes(item);
        if (attributes.isEmpty()) {
            return;
        }

        lines.add(new MinecraftTooltipLine(styledText("", SECTION_TEXT, false)));
        String lastSlot = null;
        for (ItemAttributeLine attribute : attributes) {
            String slot = attribute.slot();
            if (!slot.equals(lastSlot)) {
                lines.add(new MinecraftTooltipLine(styledText(
                        translate("item.modifiers." + slot),
                        SECTION_TEXT,
                        false
                )));
                lastSlot = slot;
            }

            lines.add(new MinecraftTooltipLine(styledText(
                    " " + attribute.displayValue() + " " + attributeName(attribute.attribute()),
                    attribute.color(),
                    false
            )));
        }
    }

    private List<ItemAttributeLine> itemAttributes(MinecraftRenderItem item) {
        List<ItemAttributeLine> attributes = componentAttributes(item);
        if (!attributes.isEmpty()) {
            return attributes;
        }

        return List.of();
    }

    /**
     * A show_in_tooltip of false on the whole attribute component hides every entry. When the
     * component is a bare list, asMap yields an empty map, so this check finds nothing and only
     * per-entry flags apply.
     */
    private List<ItemAttributeLine> componentAttributes(MinecraftRenderItem item) {
        Map<String, Object> components = components(item);
        Object value = firstValue(components, "minecraft:attribute_modifiers", "attribute_modifiers");
        List<Map<String, Object>> entries = attributeEntries(value);
        if (entries.isEmpty()) {
            return List.of();
        }

        if (Boolean.FALSE.equals(firstBoolean(asMap(value), "show_in_tooltip", "showInTooltip"))) {
            return List.of();
        }

        List<ItemAttributeLine> attributes = new ArrayList<>();
        for (Map<String, Object> entry : entries) {
            ItemAttributeLine attribute = attributeLine(entry);
            if (attribute != null) {
                attributes.add(attribute);
            }
        }
        return attributes.isEmpty() ? List.of() : List.copyOf(attributes);
    }

    /**
     * The attribute id may come from "attribute", "type" or "id", and a missing slot defaults to
     * "mainhand". Explicit display text wins over a value computed from the amount. An entry with
     * no attribute, or with neither usable text nor a numeric amount, yields null and is left out.
     */
    private ItemAttributeLine attributeLine(Map<String, Object> rawEntry) {
        Map<String, Object> entry = normalizedAttributeEntry(rawEntry);
        if (Boolean.FALSE.equals(firstBoolean(entry, "show_in_tooltip", "showInTooltip"))) {
            return null;
        }

        String attribute = normalizedAttribute(firstString(entry, "attribute", "type", "id"));
        if (attribute == null) {
            return null;
        }

        String slot = normalizedSlot(firstString(entry, "slot", "equipment_slot", "equipmentSlot"));
        if (slot == null) {
            slot = "mainhand";
        }

        Double amount = firstDouble(entry, "amount", "value");
        String displayValue = firstString(entry, "display_value", "displayValue", "display");
        if (displayValue == null && amount != null) {
            displayValue = formatAmount(attribute, amount);
        }
        if (displayValue == null || displayValue.isBlank()) {
            return null;
        }

        return new ItemAttributeLine(slot, attribute, displayValue, attributeColor(attribute, amount, entry));
    }

    /**
     * Flattens entries that nest their data under "modifier". The outer entry's keys are applied
     * last, so they override the modifier's. Example: {modifier:{amount:5, slot:"hand"},
     * slot:"mainhand"} becomes {amount:5, slot:"mainhand"}.
     */
    private Map<String, Object> normalizedAttributeEntry(Map<String, Object> entry) {
        Map<String, Object> modifier = asMap(firstValue(entry, "modifier"));
        if (modifier.isEmpty()) {
            return entry;
        }

        Map<String, Object> normalized = new HashMap<>(modifier);
        normalized.putAll(entry);
        normalized.remove("modifier");
        return Map.copyOf(normalized);
    }

    /**
     * Supports both a nested "components" map and a flat tag; an empty or missing "components"
     * falls back to the tag itself.
     */
    private Map<String, Object> components(MinecraftRenderItem item) {
        Map<String, Object> tag = item.tag();
        Map<String, Object> components = asMap(tag.get("components"));
        if (!components.isEmpty()) {
            return components;
        }
        return tag;
    }

    /**
     * Accepts a list of maps (non-map and empty items are dropped). It also accepts a map that
     * wraps its list under "modifiers", "entries" or "attributes", which is followed recursively.
     * Failing both, a single map is treated as one entry. Any other value gives an empty list.
     */
    private List<Map<String, Object>> attributeEntries(Object value) {
        if (value instanceof List<?> list) {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (Object entry : list) {
                Map<String, Object> map = asMap(entry);
                if (!map.isEmpty()) {
                    entries.add(map);
                }
            }
            return entries;
        }

        Map<String, Object> map = asMap(value);
        Object modifiers = firstValue(map, "modifiers", "entries", "attributes");
        if (modifiers != null && modifiers != value) {
            return attributeEntries(modifiers);
        }
        return map.isEmpty() ? List.of() : List.of(map);
    }

    /**
     * A missing key returns the key itself; callers detect an untranslated key by comparing the
     * result with the key.
     */
    private String translate(String key) {
        Map<String, String> lang = translations();
        return lang.getOrDefault(key, key);
    }

    /**
     * With no asset source, the revision is 0 and the map stays empty. A read or parse failure
     * also caches an empty map for that revision, so the load is not retried until the revision
     * changes. Non-null values are stored as strings via String.valueOf.
     */
    private Map<String, String> translations() {
        long revision = assetSource != null ? assetSource.getRevision() : 0L;
        if (translations != null && revision == translationRevision) {
            return translations;
        }

        translationRevision = revision;
        Map<String, String> loaded = new HashMap<>();
        if (assetSource != null) {
            try {
                String json = new String(
                        assetSource.readAsset("assets/minecraft/lang/en_us.json"),
                        StandardCharsets.UTF_8
                );
                Map<String, Object> parsed = new SimpleJsonParser(json).parse();
                for (Map.Entry<String, Object> entry : parsed.entrySet()) {
                    if (entry.getValue() != null) {
                        loaded.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Fall back to readable static labels when the vanilla language file is unavailable.
            }
        }
        translations = Map.copyOf(loaded);
        return translations;
    }

    /**
     * Untranslated names keep the text after the last dot, with underscores as spaces, in title
     * case: "generic.attack_damage" becomes "Attack Damage".
     */
    private String attributeName(String attribute) {
        String key = "attribute.name." + attribute;
        String translated = translate(key);
        if (!translated.equals(key)) {
            return translated;
        }

        String path = attribute.contains(".") ? attribute.substring(attribute.lastIndexOf('.') + 1) : attribute;
        return title(path.replace('_', ' '));
    }

    /**
     * Splits at the first colon and defaults the namespace to "minecraft": "stone" becomes
     * "item.minecraft.stone" and "mymod:gem" becomes "item.mymod.gem". A null or blank id uses the
     * air key.
     */
    private String itemTranslationKey(String id) {
        if (id == null || id.isBlank()) {
            return "item.minecraft.air";
        }
        String namespace = id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft";
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        return "item." + namespace + "." + path;
    }

    private String formatItemName(String id) {
        if (id == null || id.isBlank()) {
            return "Item";
        }
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String name = title(path.replace('_', ' '));
        return name.isBlank() ? "Item" : name;
    }

    /**
     * Upper-cases only the first character of each word and leaves the rest as is. Empty pieces
     * from repeated spaces are skipped, so "attack  damage" becomes "Attack Damage".
     */
    private String title(String text) {
        String[] parts = text.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    /**
     * Attack speed is shown as 4.0 plus the amount: an amount of -2.4 prints as "1.6". The
     * absolute value is formatted, so -3 prints as "3" and the sign is conveyed only by
     * attributeColor.
     */
    private String formatAmount(String attribute, double amount) {
        double value = "generic.attack_speed".equals(attribute) ? 4.0 + amount : amount;
        return ATTRIBUTE_FORMAT.format(Math.abs(value));
    }

    /**
     * An explicit color of "negative"/"red" or "positive"/"green" (case-insensitive) wins; any
     * other color string is ignored. A missing amount counts as positive, as does zero. Attack
     * speed is judged after adding 4.0, so an amount of -2.4 stays positive.
     */
    private int attributeColor(String attribute, Double amount, Map<String, Object> entry) {
        String color = firstString(entry, "color", "text_color", "textColor");
        if (color != null) {
            String normalized = color.toLowerCase(Locale.ROOT).trim();
            if ("negative".equals(normalized) || "red".equals(normalized)) {
                return NEGATIVE_ATTRIBUTE_TEXT;
            }
            if ("positive".equals(normalized) || "green".equals(normalized)) {
                return POSITIVE_ATTRIBUTE_TEXT;
            }
        }

        if (amount == null) {
            return POSITIVE_ATTRIBUTE_TEXT;
        }
        if ("generic.attack_speed".equals(attribute)) {
            return 4.0 + amount >= 0.0 ? POSITIVE_ATTRIBUTE_TEXT : NEGATIVE_ATTRIBUTE_TEXT;
        }
        return amount >= 0.0 ? POSITIVE_ATTRIBUTE_TEXT : NEGATIVE_ATTRIBUTE_TEXT;
    }

    private boolean containsSameText(List<MinecraftTooltipLine> lines, MinecraftTextComponent component) {
        for (MinecraftTooltipLine line : lines) {
            if (sameText(line.component(), component)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares trimmed plain text. An empty left side never matches, so blank lines are never
     * treated as duplicates.
     */
    private boolean sameText(MinecraftTextComponent first, MinecraftTextComponent second) {
        String left = plainText(first).trim();
        String right = plainText(second).trim();
        return !left.isEmpty() && left.equals(right);
    }

    /**
     * Takes the first present of text, fallback, translate key and sprite id, then appends each
     * extra recursively. Translate keys are not resolved here, so comparisons use the raw key.
     */
    private String plainText(MinecraftTextComponent component) {
        if (component == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        if (component.text() != null) {
            builder.append(component.text());
        } else if (component.fallback() != null) {
            builder.append(component.fallback());
        } else if (component.translate() != null) {
            builder.append(component.translate());
        } else if (component.sprite() != null && component.sprite().id() != null) {
            builder.append(component.sprite().id());
        }

        for (MinecraftTextComponent extra : component.extra()) {
            builder.append(plainText(extra));
        }
        return builder.toString();
    }

    /**
     * Searches the component and all nested extras; a color set anywhere in the tree counts.
     */
    private boolean hasExplicitColor(MinecraftTextComponent component) {
        if (component == null) {
            return false;
        }
        if (component.color() != null) {
            return true;
        }
        for (MinecraftTextComponent extra : component.extra()) {
            if (hasExplicitColor(extra)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasExplicitItalic(MinecraftTextComponent component) {
        if (component == null) {
            return false;
        }
        if (component.italic() != null) {
            return true;
        }
        for (MinecraftTextComponent extra : component.extra()) {
            if (hasExplicitItalic(extra)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a plain literal component carrying only text, color and italics; every other field is
     * null or empty.
     */
    private MinecraftTextComponent styledText(String text, int color, boolean italic) {
        return new MinecraftTextComponent(
                text,
                null,
                null,
                List.of(),
                List.of(),
                color,
                null,
                italic,
                null,
                null,
                null,
                null,
                null,
                Map.of()
        );
    }

    /**
     * Keeps every field of the source component and replaces only color and italics.
     */
    private MinecraftTextComponent copy(MinecraftTextComponent component, Integer color, Boolean italic) {
        return new MinecraftTextComponent(
                component.text(),
                component.translate(),
                component.fallback(),
                component.with(),
                component.extra(),
                color,
                component.bold(),
                italic,
                component.underlined(),
                component.strikethrough(),
                component.obfuscated(),
                component.font(),
                component.sprite(),
                component.raw()
        );
    }

    /**
     * Returns the value of the first key, in the given order, that maps to a non-null value, or
     * null when none does.
     */
    private Object firstValue(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private String firstString(Map<String, Object> map, String... keys) {
        Object value = firstValue(map, keys);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers and numeric strings are read; unparsable strings and any other type give null.
     */
    private Double firstDouble(Map<String, Object> map, String... keys) {
        Object value = firstValue(map, keys);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof String string) {
            try {
                return Double.parseDouble(string.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Strings go through Boolean.parseBoolean, so any string other than a case-insensitive "true",
     * such as "no", counts as false and hides the attribute. Other types give null, meaning unset.
     */
    private Boolean firstBoolean(Map<String, Object> map, String... keys) {
        Object value = firstValue(map, keys);
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof String string) {
            return Boolean.parseBoolean(string);
        }
        return null;
    }

    /**
     * Lower-cases, trims and strips only a leading "minecraft:", so the attack-speed checks match
     * "minecraft:generic.attack_speed". Other namespaces are kept.
     */
    private String normalizedAttribute(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.toLowerCase(Locale.ROOT).trim();
        if (normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        return normalized;
    }

    /**
     * Removes "minecraft:" and every underscore, so "MAIN_HAND" becomes "mainhand", which matches
     * the default slot and the "item.modifiers.mainhand" heading key.
     */
    private String normalizedSlot(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.toLowerCase(Locale.ROOT).trim().replace("minecraft:", "").replace("_", "");
    }

    /**
     * Converts keys to strings, drops entries with a null key or value, and returns an immutable
     * copy. A non-map value, an empty map, or a map that empties out gives an empty map, which
     * callers treat as absent.
     */
    private Map<String, Object> asMap(Object value) {
        if (value instanceof Map<?, ?> map && !map.isEmpty()) {
            Map<String, Object> converted = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    converted.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return converted.isEmpty() ? Map.of() : Map.copyOf(converted);
        }
        return Map.of();
    }

    private record ItemAttributeLine(String slot, String attribute, String displayValue, int color) {
    }
}
