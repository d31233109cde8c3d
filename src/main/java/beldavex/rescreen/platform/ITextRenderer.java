/*
 * Declares text drawing and measuring operations, with default overloads that drop the style
 * argument and fall back to plain draw and getWidth.
 */
package beldavex.rescreen.platform;

import beldavex.rescreen.render.TextRenderer;

public interface ITextRenderer {

    /**
     * Interface fields are implicitly public static final, so this is one shared constant of 9,
     * not per-renderer state.
     */
    int fontHeight = 9;

    void draw(IDrawContext context, String text, int x, int y, int color, boolean shadow);

    default void drawStyled(IDrawContext context, Object text, int x, int y, int color, boolean shadow) {
        draw(context, String.valueOf(text), x, y, color, shadow);
    }

    void draw(String text, int x, int y, int color, boolean shadow);

    default void drawRichText(String text, int x, int y, int color, boolean shadow) {
        draw(text, x, y, color, shadow);
    }

    int getWidth(String text);

    int getWidth(String text, TextRenderer.FontStyle fontStyle);

    default int getWidth(String text, Object style) {
        return getWidth(text);
    }

    String trimToWidth(String text, int width);
}
