/*
 * Image shown inside tooltip text, with id, type and optional size; a null or blank type becomes
 * "item", so the type checks never see null and match prefixes ignoring case.
 */
package beldavex.rescreen.game.tooltip;

public record MinecraftTooltipSprite(String id,
                                     String type,
                                     Integer width,
                                     Integer height)
{
    public MinecraftTooltipSprite
    {
        type = type == null || type.isBlank() ? "item" : type;
    }

    public boolean isItem()
    {
        return type.toLowerCase().startsWith("item");
    }

    public boolean isTexture()
    {
        return type.toLowerCase().startsWith("texture");
    }
}
