/*
 * Holds a boolean that a left click flips, calling onChange after the flip, and draws it as a
 * square knob whose horizontal position follows knobProgress. tick eases knobProgress toward 0 or
 * 1 to match the value, so a flip animates the knob across; Builder.toggled snaps it instead so a
 * new widget starts in place. With a label the track is sized from the height and the label drawn
 * to its right, trimmed to the widget; without one the track spans the whole width.
 */
package beldavex.rescreen.ui.widgets;

import java.util.function.Consumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeManager;

/** An on/off switch: a knob that slides across a track, with an optional label to its right. */
public class ToggleWidget extends AnimatedWidget {

    public static class Builder extends AnimatedWidget.Builder<ToggleWidget, Builder> {
        public Builder() {
            super(new ToggleWidget(0, 0, 28, 18, ""));
        }

        public Builder label(String label) {
            widget.setMessage(label != null ? label : "");
            // The message is set first because trackWidth depends on it; the widget grows to fit
            // but never shrinks, so at height 18 the track is 32 and a 40 px label needs 32 + 6 +
            // 40 + 4 = 82.
            int needed = widget.trackWidth() + LABEL_GAP + TextRenderer.getTr().getWidth(widget.getMessage()) + 4;
            if (widget.getWidth() < needed) widget.setWidth(needed);
            return this;
        }

        public Builder toggled(boolean value) {
            widget.setValue(value);
            // Snaps the knob so a widget built as on shows it on at once instead of sliding there.
            widget.knobProgress = value ? 1f : 0f;
            return this;
        }

        public Builder onChange(Runnable onChange) {
            widget.onChange = onChange;
            return this;
        }

        public Builder onChange(Consumer<Boolean> onChange) {
            ToggleWidget w = widget;
            // Reads the value when run, which in onClick is after the flip.
            w.onChange = onChange == null ? null : () -> onChange.accept(w.getValue());
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    private static final int LABEL_GAP = 6;

    private boolean value = false;
    private Runnable onChange;
    private float knobProgress = 0f;

    public ToggleWidget(int x, int y, int width, int height, String label) {
        super(x, y, width, height, label);
        setCursorHoverReactive(true);
    }

    public boolean getValue() {
        return value;
    }

    /** Sets the value without calling onChange. */
    public void setValue(boolean value) {
        this.value = value;
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button != 0) return;
        // Flips before onChange, so the callback sees the new value.
        value = !value;
        if (onChange != null) onChange.run();
    }

    private boolean hasLabel() {
        return message != null && !message.isEmpty();
    }

    private int trackWidth() {
        // With a label the track is twice the knob size plus 4, and at least as wide as the widget
        // is tall; without one it fills the widget.
        return hasLabel() ? Math.max(getHeight(), 2 * (getHeight() - 4) + 4) : getWidth();
    }

    @Override
    public void tick() {
        super.tick();
        float target = value ? 1f : 0f;
        if (Config.animationsEnabled) {
            // Moves the fraction speed × deltaTime of the remaining distance each tick, capped at
            // 1 so it never overshoots, then snaps within 0.01.
            knobProgress += (target - knobProgress) * Math.min(1f, Config.globalMovementSpeed * Config.deltaTime);
            if (Math.abs(target - knobProgress) < 0.01f) knobProgress = target;
        } else {
            knobProgress = target;
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int knob = Math.max(2, getHeight() - 4);
        int track = trackWidth();
        // Travel leaves a 2 px margin on each side of the knob: an 18 px tall labelled toggle has
        // 32 - 14 - 4 = 14 px.
        int travel = Math.max(0, track - knob - 4);
        int kx = getX() + 2 + Math.round(travel * knobProgress);
        int ky = getY() + 2;
        // The theme lookups get an id derived from this object's hash code with a suffix, and the
        // value as the selected state.
        int knobId = (hashCode() + "knob").hashCode();
        int knobColor = ThemeManager.getElementBackgroundColor(knobId, isHovered(), value, active, accentType);
        int knobBorder = ThemeManager.getElementBorderColor(knobId, isHovered(), value, active, accentType);
        ctx.fill(kx, ky, kx + knob, ky + knob, knobColor);
        Render.drawInnerBorder(ctx, kx, ky, knob, knob, knobBorder);
        if (hasLabel()) {
            int tx = getX() + track + LABEL_GAP;
            // Trimmed to the room right of the track, keeping 2 px from the edge; the max guards
            // against a negative width.
            String label = TextRenderer.getTr().trimToWidth(message, Math.max(0, getX() + getWidth() - tx - 2));
            ctx.drawText(label, tx, getY() + (getHeight() - 9) / 2 + 1, textColor, Config.shadow);
        }
    }
}
