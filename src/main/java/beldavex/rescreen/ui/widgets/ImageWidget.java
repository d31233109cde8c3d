/*
 * Fits an optional BufferedImage into the widget with its aspect ratio kept, and draws the
 * inherited background and border only while there is no image. setImage replaces the picture, and
 * the next draw uses the new one.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;

import beldavex.rescreen.platform.IDrawContext;

/** Shows an image fitted into its bounds with the aspect ratio kept; without an image it shows a plain placeholder box. */
public class ImageWidget extends AnimatedWidget {
    private BufferedImage image;

    public ImageWidget(BufferedImage image, int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.image = image;
        this.enableHoverColors = false;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        if (image == null) super.drawBackground(ctx);
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
        if (image == null) super.drawBorder(ctx);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Nothing is drawn for a missing or zero-sized image or widget, which also keeps the scale
        // below from dividing by zero.
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
        // The smaller axis ratio wins, so the image fills one axis and is centred on the other.
        // For example, a 200x100 image in a 100x100 widget gets scale 0.5, is drawn 100x50 and
        // starts 25 below the top.
        float scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
        float w = image.getWidth() * scale;
        float h = image.getHeight() * scale;
        ctx.drawBufferedImage(image, getX() + (getWidth() - w) / 2f, getY() + (getHeight() - h) / 2f, w, h);
    }
}
