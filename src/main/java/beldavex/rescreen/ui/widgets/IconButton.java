/*
 * A button widget that draws an optional icon at its left edge and a text label after it, either
 * left-aligned or centered in the space that remains, and runs a Runnable on a primary-button
 * click. The Builder starts from a 100x20 instance with an empty label and sets fields on it
 * directly. When autoWidthOnTextChange is on, updateWidth resizes the button to fit the label and
 * icon, and it is triggered by setMessage, the icon setters and the matching builder methods. The
 * iconless flag records whether an icon layout was requested, separately from whether icon is
 * non-null, and it decides both the text offset and whether the missing texture is drawn.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;
import java.util.ConcurrentModificationException;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.ResourceManager;

public class IconButton extends AnimatedWidget {
    protected Runnable action;
    protected boolean centered = false;
    protected BufferedImage icon;
    /**
     * Stays null if the ResourceManager lookup throws in the constructor, in which case nothing is
     * drawn for an absent icon.
     */
    protected BufferedImage missing;
    protected int iconSize = 16;
    protected int iconPadding = 2;
    protected boolean autoWidthOnTextChange = false;
    /**
     * Starts true even when the constructor receives an icon; only image, imagePath and setIcon
     * change it.
     */
    protected boolean iconless = true;
    protected boolean scissorText = true;


    public static class Builder extends AnimatedWidget.Builder<IconButton, Builder> {
        public Builder() {
            // The builder wraps this one instance, placed at 0,0 with an empty message and no
            // icon.
            super(new IconButton(0, 0, 100, 20, "", null));
        }
        public Builder label(String text) {
            this.widget.setMessage(text);
            return this;
        }

        public Builder onClick(Runnable action) {
            this.widget.action = action;
            return this;
        }

        public Builder centered(boolean centered) {
            this.widget.centered = centered;
            return this;
        }


        public Builder image(BufferedImage image) {
            this.widget.icon = image;
            this.widget.iconless = false;
            // The width is recomputed here only if autoWidthOnTextChange was enabled earlier in
            // the chain; enabling it later computes the width at that point instead.
            if (this.widget.autoWidthOnTextChange) {
                this.widget.updateWidth();
            }
            return this;
        }

        public Builder imagePath(String path) {
            try {
                // If loadIcon throws, the assignment never happens, so the catch sets icon to null
                // and iconless keeps its previous value.
                this.widget.icon = ImageUtils.loadIcon(path);
                this.widget.iconless = false;
                if (this.widget.autoWidthOnTextChange) {
                    this.widget.updateWidth();
                }
            } catch (Exception e) {
                this.widget.icon = null;
            }
            return this;
        }

        public Builder iconSize(int size) {
            this.widget.iconSize = size;
            return this;
        }

        public Builder iconPadding(int padding) {
            this.widget.iconPadding = padding;
            return this;
        }

        public Builder scissorText(boolean scissor) {
            this.widget.scissorText = scissor;
            return this;
        }

        public Builder autoWidthOnTextChange(boolean enabled) {
            this.widget.autoWidthOnTextChange = enabled;
            if (enabled) {
                this.widget.updateWidth();
            }
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public IconButton(int x, int y, int width, int height, String message, BufferedImage icon) {
        super(x, y, width, height, message);
        this.setCursorHoverReactive(true);
        this.icon = icon;
        try {
            this.missing = ResourceManager.getInstance().getMissingTexture();
        } catch (Exception e) {

        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Outside the closing animation the content is drawn without an extra clip. During it,
        // drawing is clipped to the inner rectangle shifted down by the current elevation offset.
        if (!isClosingAnimationActive()) {
            drawButtonContent(ctx);
            return;
        }

        int elevationOffset = Math.round(elevation + getEntranceElevationOffset());

        ctx.pushScissorState();
        ctx.enableScissor(
                getX() + 1,
                getY() + 1 + elevationOffset,
                getX() + getWidth() - 1,
                getY() + getHeight() - 1 + elevationOffset
        );
        try {
            drawButtonContent(ctx);
        } finally {
            // Popping in finally keeps the scissor stack balanced even if drawing throws.
            ctx.popScissorState();
        }
    }

    private void drawButtonContent(IDrawContext ctx) {
        // 绘制图标
        int iconX = getX() + iconPadding - 1;
        // Example: with height 20 and iconSize 16, the icon is drawn 2 pixels below the top edge.
        int iconY = getY() + (getHeight() - iconSize) / 2;

        // 渲染图标（如果有）
        if (icon != null) {
            ctx.drawPixelArt(icon, iconX, iconY, iconSize, iconSize);
        } else if (missing != null && active && !iconless) {
            ctx.drawPixelArt(missing, iconX, iconY, iconSize, iconSize);
        }

        // 计算文本位置（考虑居中和图标偏移）
        String label = message;
        int tw = TextRenderer.tr.getWidth(label);
        int textStartX;

        // 文本从图标右侧开始，留出间距
        if (!this.iconless) {
            // Example: with iconPadding 2 and iconSize 16, the text starts 20 pixels in from the
            // left edge.
            textStartX = getX() + iconPadding + iconSize + iconPadding;
        } else {
            textStartX = getX() + iconPadding;
        }

        int tx;
        if (this.centered) {
            // 计算文本可用宽度（从图标右侧到按钮右边界，减去右侧间距）
            int remainingWidth;
            if (this.iconless) {
                remainingWidth = getWidth() - iconPadding * 2;
            } else {
                remainingWidth = getWidth() - (iconSize + iconPadding * 3);
            }
            // Example: width 100 with an icon gives 100 - (16 + 6) = 78 pixels of room, so a
            // 40-pixel label starts at x + 20 + 19.
            tx = textStartX + (remainingWidth - tw) / 2;
        } else {
            tx = textStartX;
        }

        int ty = getY() + (getHeight() - 9) / 2 + 1;

        if (this.scissorText) {
            // 渲染文本（带偏移的裁剪边界）
            int elevationOffset = Math.round(elevation + getEntranceElevationOffset());
            // Clips the label to the button's inner area, shifted by the elevation offset, so the
            // label moves with the button and long labels are cut off.
            ctx.enableScissor(
                    getX() + 1,
                    getY() + 1 + elevationOffset,
                    getX() + getWidth() - 1,
                    getY() + getHeight() - 1 + elevationOffset
            );

            ctx.drawText(label, tx, ty, this.textColor, Config.shadow);

            ctx.disableScissor();
        } else {
            ctx.drawText(label, tx, ty, this.textColor, Config.shadow);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Reacts only to button 0. A ConcurrentModificationException thrown by the action is
        // swallowed, while any other exception propagates.
        if (action != null && button == 0) {
            try {
                action.run();
            } catch (ConcurrentModificationException e) {

            }
        }
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
        if (this.autoWidthOnTextChange) {
            updateWidth();
        }
    }

    /**
     * 根据文本计算宽度（考虑图标）
     */
    protected void updateWidth() {
        // Examples with iconPadding 2: an iconless 40-pixel label gives max(44, height). With a
        // 16-pixel icon the width is 40 + 16 + 6 = 62, and an empty label with an icon gives a
        // square button as wide as it is tall.
        int textWidth = this.message != null ? TextRenderer.tr.getWidth(this.message) : 0;
        int w;
        if (this.iconless) {
            w = Math.max(textWidth + this.iconPadding * 2, getHeight());
        } else {
            w = textWidth + this.iconSize + this.iconPadding * 3;
            if (textWidth == 0) {
                w = getHeight();
            }
        }
        setWidth(w);
    }

    /**
     * 加载图标
     */
    public void setIcon(String path) {
        try {
            // If loading fails, the previous icon, the iconless flag and the width are all left
            // unchanged.
            this.icon = ImageUtils.loadIcon(path);
            this.iconless = false;
            if (this.autoWidthOnTextChange) {
                updateWidth();
            }
        } catch (Exception e) {

        }
    }

    public void setIcon(BufferedImage icon) {
        this.icon = icon;
        // Passing null sets iconless, so no missing texture is drawn and the label moves back to
        // the left padding.
        this.iconless = (icon == null);
        if (this.autoWidthOnTextChange) {
            updateWidth();
        }
    }

    public void setOnClick(Runnable action) {
        this.action = action;
    }
}
