/*
 * Draws an optional icon centred at the top and an optional message centred below it in dim text.
 * The widget is transparent, with hover colours and elevation animation turned off.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.util.ImageUtils;

/** An empty-state notice: an icon with a centred message below it. */
public class IconMessage extends AnimatedWidget {
    private static final int TEXT_HEIGHT = 9;
    private static final int TEXT_GAP = 3;

    private final BufferedImage icon;

    public IconMessage(int x, int y, int width, int height, String message, String icon) {
        super(x, y, width, height, message);
        // The icon is loaded once, at construction; a null name means no icon.
        this.icon = icon != null ? ImageUtils.loadIcon(icon) : null;
        this.transparent = true;
        this.animateElevation = false;
        this.enableHoverColors = false;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        boolean hasText = message != null && !message.isEmpty();
        // The icon is a square as large as the width, or as the height left after the text line
        // and gap, whichever is smaller, and never negative. For example, 64×50 with text gives
        // min(64, 38) = 38.
        int iconSize = Math.max(0, Math.min(getWidth(), getHeight() - (hasText ? TEXT_HEIGHT + TEXT_GAP : 0)));
        if (icon != null && iconSize > 0) {
            ctx.drawPixelArt(icon, getX() + (getWidth() - iconSize) / 2f, getY(), iconSize, iconSize);
        }
        if (hasText) {
            int tw = TextRenderer.getTr().getWidth(message);
            // The text sits below the reserved icon area even when there is no icon.
            int ty = getY() + iconSize + TEXT_GAP;
            ctx.drawText(message, getX() + (getWidth() - tw) / 2, ty, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        }
    }
}
