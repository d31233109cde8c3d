/*
 * Immutable value for one text component: literal or translated content, child components in with
 * and extra, style flags where null means unset, an optional inline sprite, and the raw map it was
 * read from.
 */
package beldavex.rescreen.game.tooltip;

import java.util.List;
import java.util.Map;

public record MinecraftTextComponent(String text,
                                     String translate,
                                     String fallback,
                                     List<MinecraftTextComponent> with,
                                     List<MinecraftTextComponent> extra,
                                     Integer color,
                                     Boolean bold,
                                     Boolean italic,
                                     Boolean underlined,
                                     Boolean strikethrough,
                                     Boolean obfuscated,
                                     String font,
                                     MinecraftTooltipSprite sprite,
                                     Map<String, Object> raw)
{
    /**
     * Null collections become empty and the rest are copied, so none is ever null or can be
     * changed through the record.
     */
    public MinecraftTextComponent
    {
        with = with == null ? List.of() : List.copyOf(with);
        extra = extra == null ? List.of() : List.copyOf(extra);
        raw = raw == null ? Map.of() : Map.copyOf(raw);
    }

    /**
     * Only null is tested, so literal("") counts as having text; with arguments alone do not.
     */
    public boolean hasText()
    {
        return text != null || translate != null || fallback != null || sprite != null || !extra.isEmpty();
    }
}
