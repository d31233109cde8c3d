package beldavex.rescreen.platform;

import beldavex.rescreen.render.TextRenderer;

public interface ITextRenderer {
    int fontHeight = 9;

    void draw(IDrawContext drawContext, String message, int x, int y, int color, boolean shadow);

    default void drawStyled(IDrawContext ctx, Object text, int x, int y, int color, boolean shadow) {
        draw(ctx, String.valueOf(text), x, y, color, shadow);
    }

    void draw(String message, int x, int y, int color, boolean shadow);

    default void drawRichText(String text, int x, int y, int color, boolean shadow) {
        draw(text, x, y, color, shadow);
    }

    int getWidth(String text);

    int getWidth(String text, TextRenderer.FontStyle style);

    default int getWidth(String text, Object font) {
        return getWidth(text);
    }

    String trimToWidth(String text, int width);
}
