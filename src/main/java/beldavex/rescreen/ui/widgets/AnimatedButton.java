/*
 * Defines a button that draws one trimmed line of text over its base's themed background and runs
 * a stored action on a left click. The Builder wraps one button made at 100 by 20 with an empty
 * label and sets its label, action and alignment.
 */
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;

public class AnimatedButton extends AnimatedWidget {

    public static class Builder extends AnimatedWidget.Builder<AnimatedButton, Builder> {
        public Builder() {
            super(new AnimatedButton(0, 0, 100, 20, ""));
        }

        /** Sets the label and widens the button to fit it when needed. */
        public Builder label(String label) {
            widget.setMessage(label != null ? label : "");
            // Example: 60-pixel text needs 70, so a 100-wide button stays 100, while 120-pixel
            // text widens it to 130; a later size call can still shrink it.
            int needed = TextRenderer.getTr().getWidth(widget.getMessage()) + PADDING * 2;
            if (widget.getWidth() < needed) widget.setWidth(needed);
            return this;
        }

        public Builder onClick(Runnable action) {
            widget.action = action;
            return this;
        }

        public Builder centered(boolean centered) {
            widget.centered = centered;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    private static final int PADDING = 5;

    protected Runnable action;
    protected boolean centered = true;

    public AnimatedButton(int x, int y, int width, int height, String message) {
        super(x, y, width, height, message);
        setCursorHoverReactive(true);
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (message == null || message.isEmpty()) return;
        // Text wider than the inner area is cut to fit; the max keeps the limit at zero on buttons
        // narrower than 10 pixels.
        String label = TextRenderer.getTr().trimToWidth(message, Math.max(0, getWidth() - PADDING * 2));
        int tw = TextRenderer.getTr().getWidth(label);
        int tx = centered ? getX() + (getWidth() - tw) / 2 : getX() + PADDING;
        // Centres a 9-pixel line and nudges it down one pixel: a 20-high button draws at y + 6.
        int ty = getY() + (getHeight() - 9) / 2 + 1;
        ctx.drawText(label, tx, ty, textColor, Config.shadow);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Only button 0 runs the action, yet the base mouseClicked still reports other buttons as
        // handled.
        if (button == 0 && action != null) {
            action.run();
        }
    }
}
