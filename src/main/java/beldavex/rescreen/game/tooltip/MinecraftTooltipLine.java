/*
 * One tooltip line, holding a single text component.
 */
package beldavex.rescreen.game.tooltip;

public record MinecraftTooltipLine(MinecraftTextComponent component)
{
}
