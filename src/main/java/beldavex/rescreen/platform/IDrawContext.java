/*
 * Declares the drawing operations other code renders through: fills, gradients, scissor control,
 * text, items, tooltips and images. Default methods build borders out of fill and let richer calls
 * such as styled text, item tooltips and item previews fall back to simpler ones, so an
 * implementation must supply only the abstract methods.
 */
package beldavex.rescreen.platform;

import java.awt.image.BufferedImage;

import beldavex.rescreen.game.tooltip.MinecraftTooltip;
import beldavex.rescreen.util.Identifier;

public interface IDrawContext {

    IMatrixStack getMatrices();

    void pushScissorState();

    void popScissorState();

    void clearScissor();

    void enableScissor(float x1, float y1, float x2, float y2);

    boolean scissorsContains(int x, int y);

    void disableScissor();

    void fill(int x1, int y1, int x2, int y2, int color);

    /**
     * Draws four strips inside the rectangle without overlap: top and bottom span the full width,
     * while left and right cover only the height between them. For 0,0 to 10,10 with border 2, the
     * side strips cover y 2 to 8.
     */
    default void fillBorder(int x1, int y1, int x2, int y2, int border, int color) {
        fill(x1, y1, x2, y1 + border, color); // top
        fill(x1, y2 - border, x2, y2, color); // bottom
        fill(x1, y1 + border, x1 + border, y2 - border, color); // left
        fill(x2 - border, y1 + border, x2, y2 - border, color); // right
    }

    /**
     * Insets all four edges by padding before drawing, so padding 3 on 0,0 to 20,20 draws the
     * border within 3,3 to 17,17.
     */
    default void fillBorder(int x1, int y1, int x2, int y2, int border, int color, int padding) {
        fillBorder(x1 + padding, y1 + padding, x2 - padding, y2 - padding, border, color);
    }

    void fillGradient(int x1, int y1, int x2, int y2, int colorStart, int colorEnd);

    void fillGradient(int x1, int y1, int x2, int y2, int colorStart, int colorEnd, boolean horizontal);

    void fillRoundedRectWithBorders(int x, int y, int width, int height, float radius, int fillColor, int borderStartColor, int borderEndColor);

    void drawAnimatedCornerGradient(float x, float y, float width, float height, int color);

    void drawText(String text, int x, int y, int color, boolean shadow);

    /**
     * The default passes the text unchanged to drawText.
     */
    default void drawRichText(String text, int x, int y, int defaultColor, boolean shadow) {
        drawText(text, x, y, defaultColor, shadow);
    }

    /**
     * The default turns any object into text with String.valueOf, so a null object is drawn as the
     * text "null".
     */
    default void drawStyledText(Object text, int x, int y, int defaultColor, boolean shadow) {
        drawText(String.valueOf(text), x, y, defaultColor, shadow);
    }

    void drawItem(Object stack, int x, int y, int size);

    /**
     * This draws nothing by default, so item tooltips that fall back here are also invisible
     * unless an implementation overrides it.
     */
    default void drawMinecraftTooltip(MinecraftTooltip tooltip, int mouseX, int mouseY, int screenWidth, int screenHeight) {
    }

    default void drawMinecraftItemTooltip(Object stack, MinecraftTooltip fallbackTooltip, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        drawMinecraftTooltip(fallbackTooltip, mouseX, mouseY, screenWidth, screenHeight);
    }

    /**
     * The default ignores scale, both rotations and paused, and draws the plain item at the given
     * size.
     */
    default void drawItemPreview(Object stack, int x, int y, int size, float scale, float rotX, float rotY, boolean paused) {
        drawItem(stack, x, y, size);
    }

    void drawBufferedImage(BufferedImage bufferedImage, float x, float y, float width, float height);

    void drawPixelArt(BufferedImage bufferedImage, float x, float y, float width, float height);

    void drawBufferedImage(Identifier identifier, float x, float y, float width, float height);

    void drawPixelArt(Identifier identifier, float x, float y, float width, float height);

    /**
     * The default draws nothing and returns false.
     */
    default boolean drawNativeTexture(Object identifier, float x, float y, float width, float height, float u, float v,
                                      float regionWidth, float regionHeight, float textureWidth, float textureHeight) {
        return false;
    }

    void drawInvertedRect(float x1, float y1, float x2, float y2);

    /**
     * Both batch hooks are empty by default, so calls placed around text drawing have no effect.
     */
    default void beginTextBatch() {
    }

    default void endTextBatch() {
    }
}
