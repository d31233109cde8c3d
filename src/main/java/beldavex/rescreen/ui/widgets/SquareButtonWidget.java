/*
 * Draws a square icon inset by one pixel and runs a callback when clicked. A left click runs
 * action. A right click runs rightClickAction only while the current screen reports shift held.
 * The image comes from a BufferedImage or a resource Identifier through ResourceManager, and the
 * missing texture is drawn when none is set.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Identifier;
import beldavex.rescreen.util.ResourceManager;

public class SquareButtonWidget extends AnimatedWidget {

    /**
     * Starts as an 18 by 18 button with no image. rotate acts on the image set so far, so it must
     * follow image or identifier, and a later image or identifier replaces the rotated one.
     */
    public static class Builder extends AnimatedWidget.Builder<SquareButtonWidget, Builder> {
        public Builder() {
            super(new SquareButtonWidget(0, 0, 18, 18, null));
        }

        public Builder image(BufferedImage img) {
            widget.image = img;
            return this;
        }

        public Builder rotate(int deg) {
            // Rotating with no image keeps the image null.
            widget.image = widget.image != null ? rotateImage(widget.image, deg) : null;
            return this;
        }

        public Builder identifier(Identifier id) {
            widget.image = ResourceManager.getInstance().getImage(id);
            return this;
        }

        @Deprecated
        public Builder imagePath(String path) {
            return identifier(Identifier.icon(path));
        }

        public Builder onClick(Runnable c) {
            widget.action = c;
            return this;
        }

        public Builder onRightClick(Runnable c) {
            widget.rightClickAction = c;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    protected BufferedImage image;

    public Runnable action;
    public Runnable rightClickAction;

    public SquareButtonWidget(int x, int y, int width, int height, BufferedImage image) {
        super(x, y, width, height, "");
        setCursorHoverReactive(true);
        this.image = image;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Both drawn sides use the width, so the icon stays square even when the height differs.
        ctx.drawPixelArt(image != null ? image : ResourceManager.getInstance().getMissingTexture(),
                getX() + 1, getY() + 1, getWidth() - 2, getWidth() - 2);
    }

    /**
     * The output keeps the source width and height and turns about the centre, so parts rotated
     * outside that canvas are cut off, such as the corners at 45 degrees.
     */
    private static BufferedImage rotateImage(BufferedImage img, int deg) {
        int w = img.getWidth();
        int h = img.getHeight();
        BufferedImage rotated = new BufferedImage(w, h, img.getType());
        Graphics2D graphic = rotated.createGraphics();
        graphic.rotate(Math.toRadians(deg), w / 2.0, h / 2.0);
        graphic.drawImage(img, null, 0, 0);
        graphic.dispose();
        return rotated;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // A left click with no action does nothing, because the else branch needs button 1.
        if (action != null && button == 0) {
            action.run();
        } else if (rightClickAction != null && button == 1) {
            Screen screen = ScreenManager.getInstance().getCurrentScreen();
            // With no current screen, or shift not held, a right click does nothing.
            if (screen != null && screen.hasShiftDown()) {
                rightClickAction.run();
            }
        }
    }

    @Deprecated
    public void setIcon(String path) {
        setIcon(Identifier.icon(path));
    }

    /**
     * Stores whatever ResourceManager returns, with no fallback; a null image still draws as the
     * missing texture.
     */
    public void setIcon(Identifier id) {
        image = ResourceManager.getInstance().getImage(id);
    }

    public void setIcon(BufferedImage image) {
        // Null becomes the missing texture, so getImage is non-null after this overload.
        this.image = (image != null) ? image : ResourceManager.getInstance().getMissingTexture();
    }

    public BufferedImage getImage() {
        return image;
    }
}
