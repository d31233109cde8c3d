/*
 * Keeps a value clamped to [0,1] and draws a square knob whose x eases toward the position for
 * that value, with the label (or the value to two decimals) centred on top. A left click starts a
 * drag and sets the value from the pointer, and mouseDragged keeps updating it until onRelease.
 * Each real change calls onChange; setValue and the Builder's value do not.
 */
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.util.MathHelper;

/** A slider over a normalized value in [0,1]; callers map it to their own range and show it through {@link #label}. */
public class DoubleSliderWidget extends AnimatedWidget {

    public static class Builder extends AnimatedWidget.Builder<DoubleSliderWidget, Builder> {
        public Builder() {
            super(new DoubleSliderWidget(0, 0, 100, 20));
        }

        public Builder label(String label) {
            widget.label = label;
            return this;
        }

        public Builder value(double value) {
            widget.setValue(value);
            return this;
        }

        public Builder onChange(Runnable onChange) {
            widget.onChange = onChange;
            return this;
        }

        public DoubleSliderWidget getWidget() {
            return widget;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public String label;
    private double value = 0.0;
    private Runnable onChange;
    private boolean dragging = false;
    /**
     * NaN means no frame has been drawn yet, so the first draw snaps the knob to its target.
     */
    private float currentKnobX = Float.NaN;

    public DoubleSliderWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        setCursorHoverReactive(true);
    }

    public double getValue() {
        return value;
    }

    /** Sets the value (clamped to [0,1]) without calling onChange. */
    public void setValue(double value) {
        this.value = MathHelper.clamp(value, 0.0, 1.0);
    }

    private int knobSize() {
        // The knob is a square of the height minus a 2-pixel inset on each side, and at least 2
        // pixels.
        return Math.max(2, getHeight() - 4);
    }

    private float targetKnobX() {
        // The travel is the width minus the knob minus the two insets. At width 100 and height 20,
        // the knob is 16 and the travel is 80, so a value of 0.5 puts the knob at x+42.
        int available = getWidth() - knobSize() - 4;
        return getX() + 2 + (float) (available * value);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        float target = targetKnobX();
        // Snaps while dragging or with animations off, so the knob tracks the pointer exactly.
        // Otherwise it moves a fraction speed×deltaTime (capped at 1) of the remaining distance.
        if (Float.isNaN(currentKnobX) || !Config.animationsEnabled || dragging) {
            currentKnobX = target;
        } else {
            currentKnobX += (target - currentKnobX) * Math.min(1f, Config.globalMovementSpeed * Config.deltaTime);
        }
        int knob = knobSize();
        int knobX = Math.round(currentKnobX);
        int knobY = getY() + 2;
        int knobId = (hashCode() + "knob").hashCode();
        int knobColor = ThemeManager.getElementBackgroundColor(knobId, isHovered(), false, active, accentType);
        int knobBorder = ThemeManager.getElementBorderColor(knobId, isHovered(), false, active, accentType);
        ctx.fill(knobX, knobY, knobX + knob, knobY + knob, knobColor);
        Render.drawInnerBorder(ctx, knobX, knobY, knob, knob, knobBorder);

        // A null or empty label falls back to the value with two decimals, e.g. 0.25 shows as
        // "0.25".
        String text = label != null && !label.isEmpty() ? label : String.format("%.2f", value);
        int tw = TextRenderer.getTr().getWidth(text);
        ctx.drawText(text, getX() + (getWidth() - tw) / 2, getY() + (getHeight() - 9) / 2, textColor, Config.shadow);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            dragging = true;
            updateValueFromMouse(mouseX);
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (dragging && button == 0) {
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        dragging = false;
    }

    private void updateValueFromMouse(double mouseX) {
        // Maps the pointer to the knob centre: ratio = (mouseX − x − 2 − knob/2) / travel. At x=0,
        // width 100 and height 20, mouseX 50 gives (50−2−8)/80 = 0.5. Math.max(1, …) avoids
        // dividing by zero when the slider is very narrow.
        int available = Math.max(1, getWidth() - knobSize() - 4);
        double ratio = MathHelper.clamp((mouseX - getX() - 2.0 - knobSize() / 2.0) / available, 0.0, 1.0);
        // Changes of 0.0001 or less are neither stored nor reported, so tiny drag movements do not
        // call onChange.
        if (Math.abs(ratio - value) > 0.0001) {
            value = ratio;
            if (onChange != null) onChange.run();
        }
    }
}
