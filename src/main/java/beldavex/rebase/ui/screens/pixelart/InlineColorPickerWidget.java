/*
 * Edits one ARGB color through three child controls: a square where x sets saturation and y sets
 * brightness, a vertical hue strip and a vertical alpha strip. The outer widget holds the color as
 * hue, saturation, brightness and alpha floats. When a child changes, its callback copies the new
 * value into that state, pushes the state to the other children and passes the packed color to the
 * onChange consumer. Children get their bounds only inside drawContent, each frame, so hit tests
 * rely on the last drawn layout. Mouse events reach the alpha slider, then the hue slider, then
 * the square; the first that consumes one stops the chain.
 */
package beldavex.rebase.ui.screens.pixelart;

import java.awt.Color;
import java.util.function.Consumer;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * An embeddable color picker widget with a saturation/brightness square, a hue slider and an alpha slider.
 */
public class InlineColorPickerWidget extends AnimatedWidget {

    private final SaturationBrightnessPicker sbPicker;
    private final HueSlider hueSlider;
    private final AlphaSlider alphaSlider;

    /**
     * Each value stays in 0..1 when it comes from a child or from Color.RGBtoHSB; hue 0 and hue 1
     * both give red.
     */
    private float hue = 0f;
    private float saturation = 1f;
    private float brightness = 1f;
    private float alpha = 1f;

    private Consumer<Integer> onChange;
    /**
     * notifyChange returns early while this is true; setColorInternal raises it only for the span
     * of its writes.
     */
    private boolean suppressCallbacks = false;

    public InlineColorPickerWidget(int initialColor, Consumer<Integer> onChange) {
        // The 220x120 size and origin position are defaults; drawContent recomputes child bounds
        // from whatever size the widget has.
        super(0, 0, 220, 120, "");
        this.animateElevation = false;
        this.enableHoverColors = false;
        this.entranceAnimationEnabled = false;
        this.onChange = onChange;

        // Create sub-widgets (positions will be set in drawContent)
        sbPicker = new SaturationBrightnessPicker(0, 0, 100, 90);
        hueSlider = new HueSlider(0, 0, 18, 90);
        alphaSlider = new AlphaSlider(0, 0, 20, 90);

        // The square's values are pulled inside updateStateFromUI, while the hue and alpha lambdas
        // copy their slider value into the outer field first, because updateStateFromUI only reads
        // the square.
        sbPicker.onChange = () -> updateStateFromUI(sbPicker);
        hueSlider.onChange = () -> { hue = hueSlider.value; updateStateFromUI(hueSlider); };
        alphaSlider.onChange = () -> { alpha = alphaSlider.value; updateStateFromUI(alphaSlider); };

        // Children receive their values directly here, not through their runnables, so building
        // the widget never calls onChange.
        setColorInternal(initialColor);
    }

    public void setOnChange(Consumer<Integer> onChange) {
        this.onChange = onChange;
    }

    /**
     * Splits the ARGB int into bytes and converts RGB to HSB. For 0xFFFF0000, alpha is 1 and hsb
     * is (0, 1, 1). A gray or black input yields saturation 0 and hue 0, so the hue the user had
     * picked is replaced.
     */
    private void setColorInternal(int argb) {
        suppressCallbacks = true;
        // The shift is arithmetic, so the mask is needed to drop sign bits when alpha is 0x80 or
        // higher.
        this.alpha = ((argb >> 24) & 0xFF) / 255f;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        float[] hsb = Color.RGBtoHSB(r, g, b, null);
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];
        
        sbPicker.updatePicker(this.hue, this.saturation, this.brightness);
        hueSlider.value = this.hue;
        alphaSlider.value = this.alpha;
        suppressCallbacks = false;
    }

    public int getColor() {
        int rgb = Color.HSBtoRGB(hue, saturation, brightness);
        // Color.HSBtoRGB puts 0xFF in the top byte, which the mask clears before the real alpha is
        // added. The cast truncates, so alpha 1 gives 255 but fractional products round down.
        return ((int) (alpha * 255) << 24) | (rgb & 0xFFFFFF);
    }

    public void setColor(int argb) {
        setColorInternal(argb);
    }
    
    /**
     * For the hue or alpha slider the outer field is already set by its lambda, so only the
     * square's copy of hue is refreshed to redraw its gradient. The source child is then skipped
     * when values are pushed back, and onChange fires last with the combined color.
     */
    private void updateStateFromUI(Widget source) {
        if (source == sbPicker) {
            saturation = sbPicker.saturation;
            brightness = sbPicker.brightness;
        } else {
            // Update sb picker hue but not sat/bright
            sbPicker.hue = hue;
        }
        updateUIFromState(source);
        notifyChange();
    }
    
    private void updateUIFromState(Widget ignore) {
        if (ignore != sbPicker) sbPicker.updatePicker(hue, saturation, brightness);
        if (ignore != hueSlider) hueSlider.value = hue;
        if (ignore != alphaSlider) alphaSlider.value = alpha;
    }

    private void notifyChange() {
        if (suppressCallbacks) return;
        if (onChange != null) onChange.accept(getColor());
    }

    // Lays out the child widgets manually each frame, then draws the preview and the children.
    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // With the default 220x120 size, pickerH = max(70, 120 - 8 - 20 - 4) = 88 and sbW =
        // max(60, 220 - 8 - 18 - 20 - 8) = 166. The minimums can push children past the widget's
        // edges when it is small.
        int padding = 4;
        int gap = 4;
        int previewH = 20;
        int pickerH = Math.max(70, getHeight() - padding * 2 - previewH - gap);

        int hueW = 18;
        int alphaW = 20;
        int sbW = Math.max(60, getWidth() - padding * 2 - hueW - alphaW - gap * 2);

        // Assign positions and sizes to the children
        int x = getX() + padding;
        int y = getY() + padding;

        sbPicker.setPosition(x, y); 
        sbPicker.setSize(sbW, pickerH);

        hueSlider.setPosition(x + sbW + gap, y); 
        hueSlider.setSize(hueW, pickerH);

        alphaSlider.setPosition(x + sbW + gap + hueW + gap, y); 
        alphaSlider.setSize(alphaW, pickerH);

        // Color Preview
        int previewW = 32;
        // The preview sits right-aligned in the row under the controls, one gap below their bottom
        // edge.
        int previewX = getX() + getWidth() - padding - previewW;
        int previewY = y + pickerH + gap;
        
        // The checker is painted first so a translucent color shows it through, making alpha
        // visible in the preview.
        drawAlphaChecker(ctx, previewX, previewY, previewW, previewH);
        ctx.fill(previewX, previewY, previewX + previewW, previewY + previewH, getColor());
        Render.drawInnerBorder(ctx, previewX, previewY, previewW, previewH, ThemeManager.getColor(ThemeColor.elementBorder));

        // Draw subwidgets
        sbPicker.render(ctx, mouseX, mouseY, 0f);
        hueSlider.render(ctx, mouseX, mouseY, 0f);
        alphaSlider.render(ctx, mouseX, mouseY, 0f);
    }
    
    private void drawAlphaChecker(IDrawContext ctx, int x, int y, int w, int h) {
        int tile = 4;
        // Tiles alternate gray shades by the parity of their column plus row index. Math.min clips
        // the last row and column, so a 32x20 preview gets exactly 8x5 whole tiles and no
        // overdraw.
        for (int yy = 0; yy < h; yy += tile) {
            for (int xx = 0; xx < w; xx += tile) {
                int c = ((xx / tile + yy / tile) % 2 == 0) ? 0xFF808080 : 0xFFC0C0C0;
                ctx.fill(x + xx, y + yy, x + Math.min(w, xx + tile), y + Math.min(h, yy + tile), c);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active) return false;
        // Clicks go to the alpha slider, then hue, then the square; each child returns true only
        // when the point is inside it, and that child starts dragging.
        if (alphaSlider.mouseClicked(mouseX, mouseY, button)) return true;
        if (hueSlider.mouseClicked(mouseX, mouseY, button)) return true;
        if (sbPicker.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!visible || !active) return false;
        // A child returns true on release only if it was dragging, so the release reaches the
        // control that took the press.
        if (alphaSlider.mouseReleased(mouseX, mouseY, button)) return true;
        if (hueSlider.mouseReleased(mouseX, mouseY, button)) return true;
        if (sbPicker.mouseReleased(mouseX, mouseY, button)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!visible || !active) return false;
        // Once a child is dragging it keeps taking motion even when the pointer leaves it, and its
        // clamp holds the value at the nearest edge.
        if (alphaSlider.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        if (hueSlider.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        if (sbPicker.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !active) return false;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!visible || !active) return false;
        return super.charTyped(chr, modifiers);
    }

    // --- Inner Widget Classes ---

    private class SaturationBrightnessPicker extends Widget {
        /**
         * Local copies used for drawing; the outer widget writes them through updatePicker or by
         * setting hue.
         */
        float hue, saturation, brightness;
        boolean dragging = false;
        Runnable onChange;

        SaturationBrightnessPicker(int x, int y, int width, int height) {
            super(x, y, width, height, "");
            this.setCursorHoverReactive(true);
        }

        void updatePicker(float h, float s, float b) { this.hue = h; this.saturation = s; this.brightness = b; }

        @Override
        public void renderWidget(IDrawContext context, int mouseX, int mouseY, float delta) {
            // A white-to-full-hue gradient is overlaid by a transparent-to-black gradient,
            // matching the cursor math where saturation grows to the right and brightness falls
            // downward.
            int baseColor = Color.HSBtoRGB(hue, 1f, 1f);
            context.fillGradient(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFFFFFFFF, baseColor, true);
            context.fillGradient(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0x00000000, 0xFF000000, false);
            
            // Border
            Render.drawInnerBorder(context, getX(), getY(), getWidth(), getHeight(), ThemeManager.getColor(ThemeColor.elementBorder));
            
            // With saturation 0.5 and width 166 the cursor lands 83 pixels from the left edge;
            // brightness 1 puts it on the top row.
            int cursorX = getX() + (int) (saturation * getWidth());
            int cursorY = getY() + (int) ((1f - brightness) * getHeight());
            context.fill(cursorX - 2, cursorY - 2, cursorX + 2, cursorY + 2, 0xFF000000);
            context.fill(cursorX - 1, cursorY - 1, cursorX + 1, cursorY + 1, 0xFFFFFFFF);
        }

        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (isMouseOver(mouseX, mouseY)) { dragging = true; updateFromMouse(mouseX, mouseY); return true; }
            return false;
        }
        @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            if (dragging) { updateFromMouse(mouseX, mouseY); return true; }
            return false;
        }
        @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
            if (dragging) { dragging = false; return true; }
            return false;
        }

        private void updateFromMouse(double mouseX, double mouseY) {
            // Pointer position is divided by the size and clamped to 0..1. A click 83 pixels into
            // a 166-wide square gives saturation 0.5, and y at the top gives brightness 1.
            saturation = (float) Math.max(0, Math.min(1, (mouseX - getX()) / getWidth()));
            brightness = (float) Math.max(0, Math.min(1, 1.0 - (mouseY - getY()) / getHeight()));
            if (onChange != null) onChange.run();
        }
    }

    private abstract class CustomSlider extends Widget {
        /**
         * Shared drag logic for the two strips: value is the slider position in 0..1, and
         * subclasses map the pointer to it and run onChange.
         */
        float value; boolean dragging = false; Runnable onChange;
        CustomSlider(int x, int y, int w, int h) { super(x, y, w, h, ""); this.setCursorHoverReactive(true); }

        @Override public boolean mouseClicked(double mx, double my, int b) {
            if (isMouseOver(mx, my)) { dragging = true; updateFromMouse(mx, my); return true; } return false;
        }
        @Override public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
            if (dragging) { updateFromMouse(mx, my); return true; } return false;
        }
        @Override public boolean mouseReleased(double mx, double my, int b) {
            if (dragging) { dragging = false; return true; } return false;
        }
        
        abstract void updateFromMouse(double mx, double my);
    }

    private class HueSlider extends CustomSlider {
        HueSlider(int x, int y, int w, int h) { super(x, y, w, h); }
        @Override public void renderWidget(IDrawContext context, int mouseX, int mouseY, float delta) {
            for (int i = 0; i < getHeight(); ++i) {
                // Row i gets hue i / height, so the strip runs from red at the top through the
                // spectrum and back toward red at the bottom.
                float hue = (float) i / Math.max(1, getHeight());
                context.fill(getX(), getY() + i, getX() + getWidth(), getY() + i + 1, Color.HSBtoRGB(hue, 1f, 1f));
            }
            Render.drawInnerBorder(context, getX(), getY(), getWidth(), getHeight(), ThemeManager.getColor(ThemeColor.elementBorder));
            
            // Hue 0 sits on the top row, matching the gradient drawn above.
            int cursorY = getY() + (int) (value * getHeight());
            context.fill(getX() - 1, cursorY - 1, getX() + getWidth() + 1, cursorY + 1, 0xFFFFFFFF);
        }
        @Override void updateFromMouse(double mx, double my) {
            // Math.max(1, height) prevents division by zero on a zero-height strip; an 88-tall
            // strip clicked 44 rows down yields hue 0.5.
            value = (float) Math.max(0, Math.min(1, (my - getY()) / Math.max(1, getHeight())));
            if (onChange != null) onChange.run();
        }
    }

    private class AlphaSlider extends CustomSlider {
        AlphaSlider(int x, int y, int w, int h) { super(x, y, w, h); }
        @Override public void renderWidget(IDrawContext context, int mouseX, int mouseY, float delta) {
            // Checkerboard background
            for (int i = 0; i < getWidth(); i += 4) {
                for (int j = 0; j < getHeight(); j += 4) {
                    if ((i / 4 + j / 4) % 2 == 0) context.fill(getX() + i, getY() + j, getX() + i + 4, getY() + j + 4, 0xFF808080);
                    else context.fill(getX() + i, getY() + j, getX() + i + 4, getY() + j + 4, 0xFFC0C0C0);
                }
            }
            
            // The gradient uses the picker's current color, fading from fully opaque to fully
            // transparent so the strip shows what each alpha looks like.
            int rgb = Color.HSBtoRGB(hue, saturation, brightness);
            context.fillGradient(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000 | rgb, rgb & 0xFFFFFF, false);
            Render.drawInnerBorder(context, getX(), getY(), getWidth(), getHeight(), ThemeManager.getColor(ThemeColor.elementBorder));
            
            // Inverted against the hue slider: alpha 1 is at the top, where the gradient is
            // opaque.
            int cursorY = getY() + (int) ((1f - value) * getHeight());
            context.fill(getX() - 1, cursorY - 1, getX() + getWidth() + 1, cursorY + 1, 0xFFFFFFFF);
        }
        @Override void updateFromMouse(double mx, double my) {
            // Same clamp as the hue strip but flipped, so the top row gives 1 and the bottom gives
            // 0.
            value = (float) Math.max(0, Math.min(1, 1.0 - (my - getY()) / Math.max(1, getHeight())));
            if (onChange != null) onChange.run();
        }
    }
}
