/*
 * Turns loosely typed text data into MinecraftTextComponent trees. fromValue is the central
 * dispatcher: JSON-looking strings go through fromJson, which parses them with Gson into plain
 * maps, lists and scalars and feeds those back to fromValue. Strings with angle brackets go to a
 * small tag parser, lists become a parent with each element in extra, and maps are read field by
 * field. Helpers coerce loose values into strings, booleans, integers and opaque ARGB colors, and
 * a stack of StyleState records tracks nested formatting during tag parsing.
 */
package beldavex.rescreen.game.tooltip;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MinecraftTextComponents
{
    private static final Gson GSON = new Gson();

    private MinecraftTextComponents()
    {
    }

    public static MinecraftTextComponent literal(String text)
    {
        return new MinecraftTextComponent(text, null, null, List.of(), List.of(), null, null, null, null, null, null, null, null, Map.of());
    }

    public static MinecraftTextComponent translatable(String key, List<MinecraftTextComponent> with)
    {
        return new MinecraftTextComponent(null, key, null, with, List.of(), null, null, null, null, null, null, null, null, Map.of());
    }

    /**
     * Any parse or conversion failure falls back to the whole input as literal text, so malformed
     * JSON such as "{oops" is still shown instead of throwing.
     */
    public static MinecraftTextComponent fromJson(String json)
    {
        if (json == null || json.isBlank())
        {
            return literal("");
        }

        try
        {
            return fromValue(toPlain(JsonParser.parseString(json)));
        } catch (Exception ignored)
        {
            return literal(json);
        }
    }

    public static MinecraftTextComponent fromMap(Map<?, ?> node)
    {
        return fromValue(node);
    }

    /**
     * Null and blank entries are dropped, so the result can have fewer lines than the input; every
     * other entry goes through fromValue and may be JSON, tagged or plain text.
     */
    public static List<MinecraftTooltipLine> fromPlainLore(List<String> rawLore)
    {
        if (rawLore == null || rawLore.isEmpty())
        {
            return List.of();
        }

        List<MinecraftTooltipLine> lines = new ArrayList<>();
        for (String raw : rawLore)
        {
            if (raw == null || raw.isBlank())
            {
                continue;
            }
            lines.add(new MinecraftTooltipLine(fromValue(raw)));
        }
        return List.copyOf(lines);
    }

    /**
     * Null becomes an empty literal, an existing component is returned as is, and unrecognised
     * types such as numbers are rendered with String.valueOf.
     */
    public static MinecraftTextComponent fromValue(Object value)
    {
        if (value == null)
        {
            return literal("");
        }
        if (value instanceof MinecraftTextComponent component)
        {
            return component;
        }
        if (value instanceof String string)
        {
            String text = string.trim();
            // Only the trimmed first and last characters are checked, so "{not json}" gets here
            // and ends up literal through fromJson's fallback.
            if ((text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]")))
            {
                return fromJson(string);
            }
            // Unrecognised tags stay as text, so "1 < 2 > 0" comes back unchanged, wrapped as a
            // single part.
            if (text.contains("<") && text.contains(">"))
            {
                return fromMiniMessage(string);
            }
            return literal(string);
        }
        if (value instanceof List<?> list)
        {
            List<MinecraftTextComponent> parts = new ArrayList<>();
            for (Object entry : list)
            {
                parts.add(fromValue(entry));
            }
            return new MinecraftTextComponent("", null, null, List.of(), parts, null, null, null, null, null, null, null, null, Map.of());
        }
        if (value instanceof Map<?, ?> map)
        {
            return fromMapValue(map);
        }
        return literal(String.valueOf(value));
    }

    /**
     * Scans the characters once, buffering plain text and flushing it as a styled part whenever a
     * recognised tag changes the style. The stack starts with an unstyled root that is never
     * popped. For "<red>Hi</red>!" the parts are "Hi" in red and "!" unstyled. A '<' with no later
     * '>' is kept as ordinary text.
     */
    public static MinecraftTextComponent fromMiniMessage(String source)
    {
        if (source == null || source.isEmpty())
        {
            return literal("");
        }

        List<MinecraftTextComponent> parts = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        StyleState root = new StyleState(null, null, null, null, null, null, null);
        List<StyleState> stack = new ArrayList<>();
        stack.add(root);

        for (int i = 0; i < source.length(); i++)
        {
            char ch = source.charAt(i);
            if (ch == '<')
            {
                int end = source.indexOf('>', i + 1);
                if (end > i)
                {
                    String tag = source.substring(i + 1, end).trim();
                    // Taken before the tag is applied because applyMiniMessageTag may pop the
                    // stack, and the buffered text must carry the style that was active while it
                    // was written.
                    StyleState style = stack.getLast();
                    MiniMessageTagResult result = applyMiniMessageTag(style, tag, stack);
                    if (result != null)
                    {
                        flushMiniMessageText(parts, buffer, style);
                        if (result.push())
                        {
                            stack.add(result.style());
                        }
                        i = end;
                        continue;
                    }
                }
            }

            buffer.append(ch);
        }

        flushMiniMessageText(parts, buffer, stack.getLast());
        return new MinecraftTextComponent("", null, null, List.of(), parts, null, null, null, null, null, null, null, null, Map.of());
    }

    /**
     * Returns null for unknown tags, telling the caller to keep them as text. A closing tag pops
     * one level whatever its name, so in "<red><bold>x</red>y" y is still red; reset unwinds to
     * the root. An opening tag changes one field of the current style, so bold keeps the color
     * below it.
     */
    private static MiniMessageTagResult applyMiniMessageTag(StyleState style, String tag, List<StyleState> stack)
    {
        if (tag == null || tag.isBlank())
        {
            return null;
        }
        String lower = tag.toLowerCase(Locale.ROOT);
        if (lower.startsWith("/"))
        {
            String close = lower.substring(1);
            if ("reset".equals(close))
            {
                while (stack.size() > 1)
                {
                    stack.removeLast();
                }
                return new MiniMessageTagResult(stack.getLast(), false);
            }
            if (stack.size() > 1)
            {
                stack.removeLast();
                return new MiniMessageTagResult(stack.getLast(), false);
            }
            return new MiniMessageTagResult(style, false);
        }
        if ("reset".equals(lower))
        {
            while (stack.size() > 1)
            {
                stack.removeLast();
            }
            return new MiniMessageTagResult(stack.getLast(), false);
        }

        // Colors are accepted as a bare name or hex value such as "gold" or "#ff0000", or behind
        // the six-character "color:" prefix.
        Integer color = colorValue(lower);
        if (color == null && lower.startsWith("color:"))
        {
            color = colorValue(lower.substring(6));
        }
        if (color == null && lower.startsWith("#"))
        {
            color = colorValue(lower);
        }
        if (color != null)
        {
            return new MiniMessageTagResult(style.withColor(color), true);
        }

        StyleState next = switch (lower)
        {
            case "bold", "b" -> style.withBold(true);
            case "italic", "i", "em" -> style.withItalic(true);
            case "underlined", "underline", "u" -> style.withUnderlined(true);
            case "strikethrough", "st" -> style.withStrikethrough(true);
            case "obfuscated", "obf" -> style.withObfuscated(true);
            default -> null;
        };
        return next != null ? new MiniMessageTagResult(next, true) : null;
    }

    /**
     * Returning on an empty buffer keeps adjacent tags from producing empty parts; clearing
     * afterwards keeps text from being emitted twice.
     */
    private static void flushMiniMessageText(List<MinecraftTextComponent> parts, StringBuilder buffer, StyleState style)
    {
        if (buffer.isEmpty())
        {
            return;
        }

        parts.add(new MinecraftTextComponent(
                buffer.toString(),
                null,
                null,
                List.of(),
                List.of(),
                style.color(),
                style.bold(),
                style.italic(),
                style.underlined(),
                style.strikethrough(),
                style.obfuscated(),
                style.font(),
                null,
                Map.of()));
        buffer.setLength(0);
    }

    /**
     * Keeps the whole normalised map as raw. A sprite comes from a "sprite" key, or from "id" when
     * "type" starts with item or texture: {"type":"item","id":"stone","width":16} gives sprite
     * stone, width 16, no height.
     */
    private static MinecraftTextComponent fromMapValue(Map<?, ?> source)
    {
        Map<String, Object> node = normalizeMap(source);
        String spriteName = stringValue(node.get("sprite"));
        String spriteType = stringValue(node.get("type"));
        if (spriteName == null && node.get("id") != null && (spriteType != null && (spriteType.startsWith("item") || spriteType.startsWith("texture"))))
        {
            spriteName = stringValue(node.get("id"));
        }
        MinecraftTooltipSprite sprite = spriteName != null
                ? new MinecraftTooltipSprite(spriteName, spriteType, intValue(node.get("width")), intValue(node.get("height")))
                : null;

        return new MinecraftTextComponent(
                stringValue(node.get("text")),
                stringValue(node.get("translate")),
                stringValue(node.get("fallback")),
                componentList(node.get("with")),
                componentList(node.get("extra")),
                colorValue(node.get("color")),
                boolValue(node.get("bold")),
                boolValue(node.get("italic")),
                boolValue(node.get("underlined")),
                boolValue(node.get("strikethrough")),
                boolValue(node.get("obfuscated")),
                stringValue(node.get("font")),
                sprite,
                node);
    }

    private static List<MinecraftTextComponent> componentList(Object value)
    {
        if (!(value instanceof List<?> raw) || raw.isEmpty())
        {
            return List.of();
        }
        List<MinecraftTextComponent> values = new ArrayList<>();
        for (Object entry : raw)
        {
            values.add(fromValue(entry));
        }
        return List.copyOf(values);
    }

    /**
     * Entries with a null key or value are skipped because Map.copyOf rejects nulls; keys become
     * strings, and the result is immutable without the source's order.
     */
    private static Map<String, Object> normalizeMap(Map<?, ?> source)
    {
        LinkedHashMap<String, Object> node = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet())
        {
            if (entry.getKey() == null || entry.getValue() == null)
            {
                continue;
            }
            node.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return Map.copyOf(node);
    }

    /**
     * Gson yields maps, lists, strings, booleans and numbers as Double, which is why the helpers
     * below accept any Number.
     */
    private static Object toPlain(JsonElement element)
    {
        return GSON.fromJson(element, Object.class);
    }

    private static String stringValue(Object value)
    {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Only "true" in any letter case gives true, so "yes" gives false; non-string, non-boolean
     * values give null, meaning unset.
     */
    private static Boolean boolValue(Object value)
    {
        if (value instanceof Boolean bool)
        {
            return bool;
        }
        if (value instanceof String string)
        {
            return Boolean.parseBoolean(string);
        }
        return null;
    }

    /**
     * Numbers are truncated, so 16.7 becomes 16; unparsable strings and other types give null.
     */
    private static Integer intValue(Object value)
    {
        if (value instanceof Number number)
        {
            return number.intValue();
        }
        if (value instanceof String string)
        {
            try
            {
                return Integer.parseInt(string.trim());
            } catch (NumberFormatException ignored)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Gives an opaque ARGB value or null. The alpha byte of numbers and hex is forced to 0xFF, so
     * "#ff5555" and "#80ff5555" both give 0xFFFF5555; names match the sixteen below, ignoring
     * case.
     */
    private static Integer colorValue(Object value)
    {
        if (value instanceof Number number)
        {
            return number.intValue() | 0xFF000000;
        }
        if (!(value instanceof String string) || string.isBlank())
        {
            return null;
        }

        String cleaned = string.trim().toLowerCase(Locale.ROOT);
        if (cleaned.startsWith("#"))
        {
            try
            {
                // Parsing as a long lets eight-digit values above Integer.MAX_VALUE through; the
                // cast keeps the low 32 bits.
                return (int) Long.parseLong(cleaned.substring(1), 16) | 0xFF000000;
            } catch (NumberFormatException ignored)
            {
                return null;
            }
        }
        return switch (cleaned)
        {
            case "black" -> 0xFF000000;
            case "dark_blue" -> 0xFF0000AA;
            case "dark_green" -> 0xFF00AA00;
            case "dark_aqua" -> 0xFF00AAAA;
            case "dark_red" -> 0xFFAA0000;
            case "dark_purple" -> 0xFFAA00AA;
            case "gold" -> 0xFFFFAA00;
            case "gray" -> 0xFFAAAAAA;
            case "dark_gray" -> 0xFF555555;
            case "blue" -> 0xFF5555FF;
            case "green" -> 0xFF55FF55;
            case "aqua" -> 0xFF55FFFF;
            case "red" -> 0xFFFF5555;
            case "light_purple" -> 0xFFFF55FF;
            case "yellow" -> 0xFFFFFF55;
            case "white" -> 0xFFFFFFFF;
            default -> null;
        };
    }

    /**
     * Immutable style for one nesting level of the tag parser; each with method returns a copy, so
     * levels lower on the stack never change. Nothing here sets font, so it stays null.
     */
    private record StyleState(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                              Boolean obfuscated, String font)
    {
        private StyleState withColor(Integer color)
        {
            return new StyleState(color, bold, italic, underlined, strikethrough, obfuscated, font);
        }

        private StyleState withBold(Boolean bold)
        {
            return new StyleState(color, bold, italic, underlined, strikethrough, obfuscated, font);
        }

        private StyleState withItalic(Boolean italic)
        {
            return new StyleState(color, bold, italic, underlined, strikethrough, obfuscated, font);
        }

        private StyleState withUnderlined(Boolean underlined)
        {
            return new StyleState(color, bold, italic, underlined, strikethrough, obfuscated, font);
        }

        private StyleState withStrikethrough(Boolean strikethrough)
        {
            return new StyleState(color, bold, italic, underlined, strikethrough, obfuscated, font);
        }

        private StyleState withObfuscated(Boolean obfuscated)
        {
            return new StyleState(color, bold, italic, underlined, strikethrough, obfuscated, font);
        }
    }

    /**
     * push is true only for opening tags; closing and reset tags have already adjusted the stack
     * themselves.
     */
    private record MiniMessageTagResult(StyleState style, boolean push)
    {
    }
}
