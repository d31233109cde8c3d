/*
 * Holds a double value between min and max, snapped to whole steps counted from min, and shows it
 * as a draggable knob. A left click starts a drag and sets the value from the mouse x. Later
 * left-button drags keep updating it until onRelease, and onChange runs only when the value really
 * changes. Every draw recomputes the knob position from the value, then paints a square knob and
 * the value with two decimals centred on the track.
 */
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.util.MathHelper;

public class SliderWidget extends AnimatedWidget {

    /**
     * Builder setters write fields directly, with no clamping or snapping, on a 100 by 20 slider.
     */
    public static class Builder extends AnimatedWidget.Builder<SliderWidget, Builder> {
        public Builder() {
            super(new SliderWidget(0, 0, 100, 20));
        }

        public Builder min(double v) {
            widget.min = v;
            return this;
        }

        public Builder max(double v) {
            widget.max = v;
            return this;
        }

        public Builder step(double v) {
            widget.step = v;
            return this;
        }

        public Builder value(double v) {
            widget.currentValue = v;
            return this;
        }

        public Builder onChange(Runnable r) {
            widget.onChange = r;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    private double min = 0.0;
    private double max = 100.0;
    private double step = 1.0;
    private double currentValue = 0.0;

    /**
     * Runs after a mouse-driven value change; setValue does not call it.
     */
    public Runnable onChange;
    /**
     * Set by a left click and cleared on release; mouseDragged changes the value only while it is
     * set.
     */
    private boolean dragging = false;

    private float currentKnobX;
    private float targetKnobX;

    public SliderWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        updateKnobPosition();
    }

    public double getValue() {
        return currentValue;
    }

    /**
     * Clamps, then snaps: with min 0, max 10 and step 3, an input of 11 clamps to 10 and snaps to
     * round(10 / 3) * 3 = 9.
     */
    public void setValue(double value) {
        this.currentValue = snapToStep(MathHelper.clamp(value, min, max));
        updateKnobPosition();
    }

    private double snapToStep(double value) {
        // A zero or negative step turns snapping off.
        if (step <= 0) return value;
        // Steps count from min, so with min 0.5 and step 1 the allowed values are 0.5, 1.5, 2.5
        // and so on.
        double steps = Math.round((value - min) / step);
        return min + steps * step;
    }

    private double getRatio() {
        // An empty range returns 0 to avoid dividing by zero, which puts the knob at the left end.
        if (max == min) return 0.0;
        return (currentValue - min) / (max - min);
    }

    /**
     * The knob is a square of height - 4 inset 2 pixels. For width 100 and height 20, the knob is
     * 16 and travel is 80, so ratio 0.5 puts it at x + 42.
     */
    private void updateKnobPosition() {
        float clampedRatio = (float) MathHelper.clamp(getRatio(), 0.0, 1.0);
        int knobDiameter = getHeight() - 4;
        int availableWidth = getWidth() - knobDiameter - 4;
        targetKnobX = getX() + 2 + availableWidth * clampedRatio;
        currentKnobX = targetKnobX;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        updateKnobPosition();
        if (Config.animationsEnabled) {
            currentKnobX = currentKnobX + (targetKnobX - currentKnobX) * Config.globalMovementSpeed * Config.deltaTime;
        } else {
            currentKnobX = targetKnobX;
        }
        int knobDiameter = getHeight() - 4;
        int knobX = (int) currentKnobX;
        int knobY = getY() + 2;

        // Combines the widget's hash with "knob" to give the theme a key for the knob that differs
        // from the widget's own.
        int knobId = (hashCode() + "knob").hashCode();
        int knobColor = ThemeManager.getElementBackgroundColor(knobId, isHovered(), false, active, this.accentType);
        int knobBorderColor = ThemeManager.getElementBorderColor(knobId, isHovered(), false, active, this.accentType);

        ctx.fill(knobX, knobY, knobX + knobDiameter, knobY + knobDiameter, knobColor);
        Render.drawInnerBorder(ctx, knobX, knobY, knobDiameter, knobDiameter, knobBorderColor);

        String label = String.format("%.2f", currentValue);
        int tw = TextRenderer.tr.getWidth(label);
        int tx = getX() + (getWidth() - tw) / 2;
        // 9 is the font line height
        int ty = getY() + (getHeight() - 9) / 2;
        ctx.drawText(label, tx, ty, textColor, Config.shadow);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Only the left button moves the value.
        if (dragging && button == 0) {
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            dragging = true;
            updateValueFromMouse(mouseX);
        }
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        dragging = false;
    }

    private void updateValueFromMouse(double mouseX) {
        int knobDiameter = getHeight() - 4;
        int availableWidth = getWidth() - knobDiameter - 4;
        // Inverse of updateKnobPosition: the mouse at x + 2 maps to min and at x + 2 +
        // availableWidth to max, so on the 100 by 20 slider x + 42 gives ratio 0.5.
        double ratio = (mouseX - getX() - 2.0) / availableWidth;
        ratio = MathHelper.clamp(ratio, 0.0, 1.0);
        double newValue = min + ratio * (max - min);
        newValue = snapToStep(newValue);
        // The small tolerance stops onChange from firing on drag events that stay on the same
        // step.
        if (Math.abs(newValue - currentValue) > 0.0001) {
            currentValue = newValue;
            if (onChange != null) onChange.run();
        }
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        updateKnobPosition();
    }

    @Override
    public void setWidth(int w) {
        super.setWidth(w);
        updateKnobPosition();
    }
}
