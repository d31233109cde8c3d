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

    default void fillBorder(int x1, int y1, int x2, int y2, int borderWidth, int color) {
        fill(x1, y1, x2, y1 + borderWidth, color);
        fill(x1, y2 - borderWidth, x2, y2, color);
        fill(x1, y1 + borderWidth, x1 + borderWidth, y2 - borderWidth, color);
        fill(x2 - borderWidth, y1 + borderWidth, x2, y2 - borderWidth, color);
    }

    default void fillBorder(int x1, int y1, int x2, int y2, int borderWidth, int color, int offset) {
        fillBorder(x1 + offset, y1 + offset, x2 - offset, y2 - offset, borderWidth, color);
    }

    void fillGradient(int x1, int y1, int x2, int y2, int startColor, int endColor);

    void fillGradient(int x1, int y1, int x2, int y2, int startColor, int endColor, boolean vertical);

    void fillRoundedRectWithBorders(int x1, int y1, int x2, int y2, float radius, int fillColor, int borderColor, int borderWidth);

    void drawAnimatedCornerGradient(float x1, float y1, float x2, float y2, int tlColor);

    void drawText(String text, int x, int y, int color, boolean shadow);

    default void drawRichText(String text, int x, int y, int color, boolean shadow) {
        drawText(text, x, y, color, shadow);
    }

    default void drawStyledText(Object text, int x, int y, int color, boolean shadow) {
        drawText(String.valueOf(text), x, y, color, shadow);
    }

    void drawItem(Object item, int x, int y, int z);

    default void drawMinecraftTooltip(MinecraftTooltip tooltip, int mouseX, int mouseY, int screenWidth, int screenHeight) {
    }

    default void drawMinecraftItemTooltip(Object item, MinecraftTooltip fallback,
                                          int mouseX, int mouseY, int screenWidth, int screenHeight) {
        drawMinecraftTooltip(fallback, mouseX, mouseY, screenWidth, screenHeight);
    }

    default void drawItemPreview(Object item, int x, int y, int z, float scale, float rotationX, float rotationY, boolean paused) {
        drawItem(item, x, y, z);
    }

    void drawBufferedImage(BufferedImage textureImage, float x, float y, float width, float height);

    void drawPixelArt(BufferedImage textureImage, float x, float y, float width, float height);

    void drawBufferedImage(Identifier textureId, float x, float y, float width, float height);

    void drawPixelArt(Identifier textureId, float x, float y, float width, float height);

    default boolean drawNativeTexture(Object texture, float x, float y, float width, float height,
                                      float u, float v, float regionWidth, float regionHeight,
                                      float textureWidth, float textureHeight) {
        return false;
    }

    void drawInvertedRect(float x, float y, float width, float height);

    default void beginTextBatch() {
    }

    default void endTextBatch() {
    }
}
