/*
 * Immutable list of tooltip lines, where null becomes empty and the list is copied; of turns each
 * component into its own line, in argument order.
 */
package beldavex.rescreen.game.tooltip;

import java.util.Arrays;
import java.util.List;

public record MinecraftTooltip(List<MinecraftTooltipLine> lines)
{
    public MinecraftTooltip
    {
        lines = lines == null ? List.of() : List.copyOf(lines);
    }

    public static MinecraftTooltip of(MinecraftTextComponent... components)
    {
        if (components == null || components.length == 0)
        {
            return new MinecraftTooltip(List.of());
        }
        return new MinecraftTooltip(Arrays.stream(components)
                .map(MinecraftTooltipLine::new)
                .toList());
    }

    public boolean isEmpty()
    {
        return lines.isEmpty();
    }
}
