/*
 * A popup color chooser that keeps the current color as hue, saturation, brightness and alpha
 * floats, converting to a packed ARGB int only when reading or writing it. A saturation/brightness
 * square, a hue slider, an alpha slider and a hex field each edit that shared state through an
 * onChange callback. Each callback updates the floats, then pushes them back to the other
 * controls, skipping the one that fired so it is not overwritten mid-edit. Two swatches show the
 * live color beside the starting one, and the title-bar button passes the final int to the caller
 * and hides the popup.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;

public class ColorPickerWidget extends PopupWidget {
    /**
     * Each value lies in 0..1; the constructor overwrites these defaults through setColor.
     */
    private float hue = 0, saturation = 1, brightness = 1, alpha = 1;

    private final Consumer<Integer> onConfirm;
    private final int initialColor;

    private final TextInputWidget hexInput;
    private final SaturationBrightnessPicker sbPicker;
    private final HueSlider hueSlider;
    private final AlphaSlider alphaSlider;

    public ColorPickerWidget(int initialColor, Consumer<Integer> onConfirm) {
        super(0, 0, 160, 210, "Color Picker");
        this.onConfirm = onConfirm;
        this.initialColor = initialColor;
        // setColor touches only the floats, so it can run before the controls exist, while
        // updateUIFromState further down writes into the controls and must come after they are
        // built.
        setColor(initialColor);

        sbPicker = new SaturationBrightnessPicker(0, 0, 100, 100);
        hueSlider = new HueSlider(0, 0, 18, 100);
        alphaSlider = new AlphaSlider(0, 0, 20, 100);

        hexInput = new TextInputWidget.Builder().size(100, 20).build();

        setupLayout();
        updateUIFromState();
    }
    
    private void setupLayout() {
        clearRows();

        // The first swatch calls getColor on every render, so it follows edits; the second always
        // shows the color the picker opened with, for comparison.
        addRow("", List.of(
            new ColorPreviewWidget(this::getColor, 50, 25),
            new ColorPreviewWidget(() -> initialColor, 50, 25)
        ), 25, true);

        PositionedWidget pickerArea = new PositionedWidget.Builder().size(140, 100)
            .addWidget(sbPicker, PositionedWidget.Anchor.TOP_LEFT, 0, 0, 0 ,0)
            .addWidget(hueSlider, PositionedWidget.Anchor.TOP_LEFT, 74, 0, 0 ,0)
            .addWidget(alphaSlider, PositionedWidget.Anchor.TOP_LEFT, 91, 0, 0 ,0)
            .build();
        addRow("", List.of(pickerArea), 100, false);

        addRow("Hex", List.of(hexInput),20, true);

        // The title-bar button is the only path to confirm; nothing here calls onConfirm
        // otherwise.
        titleButtons.add(new AnimatedButton.Builder().size(12,8).accentType(ThemeManager.getAccent("nice")).animateElevation(false).onClick(this::confirm).build());

        // Sliders copy their value into the matching field before calling updateStateFromUI,
        // because that method reads saturation and brightness only from sbPicker.
        sbPicker.onChange = () -> updateStateFromUI(sbPicker);
        hueSlider.onChange = () -> {
            this.hue = hueSlider.value;
            updateStateFromUI(hueSlider);
        };
        alphaSlider.onChange = () -> {
            this.alpha = alphaSlider.value;
            updateStateFromUI(alphaSlider);
        };
        hexInput.onChange = () -> {
            String hex = hexInput.getText().replace("#", "");
            // A six-digit entry such as ABCDEF becomes FFABCDEF; any length other than 6 or 8 is
            // left alone until the user types more.
            if (hex.length() == 6) hex = "FF" + hex; // Assume full alpha
            if (hex.length() == 8) {
                try {
                    // Parsed as a long because values like FF000000 exceed Integer.MAX_VALUE and
                    // would make Integer.parseInt throw; the cast keeps the low 32 bits, so
                    // FFABCDEF becomes a negative int with the same bits.
                    long colorLong = Long.parseLong(hex, 16);
                    setColor((int)colorLong);
                    updateUIFromState(hexInput); // the text being typed is not rewritten under the cursor
                } catch (NumberFormatException ignored) {}
            }
        };
    }

    private void confirm() {
        onConfirm.accept(getColor());
        hide();
    }

    /**
     * For any source other than sbPicker, such as either slider, the current hue is copied into
     * the square so its gradient follows the hue slider.
     */
    private void updateStateFromUI(Widget source) {
        if (source == sbPicker) {
            this.saturation = sbPicker.saturation;
            this.brightness = sbPicker.brightness;
        } else {
            sbPicker.hue = this.hue;
        }

        updateUIFromState(source);
    }

    /**
     * Called with no arguments it refreshes every control; the hex text is eight uppercase digits
     * AARRGGBB, so 0x80FF0000 shows as 80FF0000.
     */
    private void updateUIFromState(Widget... ignore) {
        List<Widget> ignored = List.of(ignore);
        int color = getColor();

        if (!ignored.contains(hexInput)) hexInput.setText(String.format("%08X", color));
        if (!ignored.contains(sbPicker)) sbPicker.updatePicker(hue, saturation, brightness);
        if (!ignored.contains(hueSlider)) hueSlider.value = this.hue;
        if (!ignored.contains(alphaSlider)) alphaSlider.value = this.alpha;
    }

    private void setColor(int color) {
        // An alpha byte of 0x80 gives 128 / 255, about 0.502.
        this.alpha = ((color >> 24) & 0xFF) / 255.0f;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // For a gray such as 808080, RGBtoHSB returns saturation 0 and hue 0, so the hue slider
        // jumps to the top.
        float[] hsb = Color.RGBtoHSB(r, g, b, null);
        this.hue = hsb[0]; this.saturation = hsb[1]; this.brightness = hsb[2];
    }

    private int getColor() {
        int rgb = Color.HSBtoRGB(hue, saturation, brightness);
        // HSBtoRGB returns an opaque value, so its alpha byte is masked off and replaced; the
        // float-to-int cast truncates, with alpha 1 giving 255 and 0 giving 0.
        return ((int)(alpha * 255) << 24) | (rgb & 0x00FFFFFF);
    }

    //  INNER CLASSES FOR CUSTOM WIDGETS

    private static class ColorPreviewWidget extends Widget {
        private final Supplier<Integer> colorSupplier;
        ColorPreviewWidget(Supplier<Integer> supplier, int width, int height) {
            super(0,0,width, height,"");
            this.colorSupplier = supplier;
        }
        @Override
        public void renderWidget(IDrawContext d, int m, int m2, float p) {
            d.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), colorSupplier.get());
            Render.drawInnerBorder(d, getX(), getY(), getWidth(), getHeight(), ThemeManager.getColor(ThemeColor.elementBorder));
        }
    }

    /**
     * A press inside starts a drag and sets the value at once; drag events keep updating even once
     * the pointer leaves the bounds, relying on the clamp in updateFromMouse, and release ends the
     * drag.
     */
    private abstract class CustomSlider extends Widget {
        float value;
        boolean dragging = false;
        Runnable onChange;

        CustomSlider(int x, int y, int w, int h) {
            super(x, y, w, h, "");
            this.setCursorHoverReactive(true);
        }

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
        @Override public void renderWidget(IDrawContext d, int mx, int my, float p) {
            // One pixel-high row per step with hue i / height; at height 100, row 50 has hue 0.5.
            for (int i = 0; i < getHeight(); i++) {
                float h = (float) i / getHeight();
                d.fill(getX(), getY() + i, getX() + getWidth(), getY() + i + 1, Color.HSBtoRGB(h, 1, 1));
            }
            Render.drawInnerBorder(d, getX(), getY(), getWidth(), getHeight(), ThemeManager.getColor(ThemeColor.elementBorder));
            // Value 0, hue 0, sits at the top edge.
            int cursorY = getY() + (int)(value * getHeight());
            d.fill(getX() - 1, cursorY - 1, getX() + getWidth() + 1, cursorY + 1, 0xFFFFFFFF);
        }
        @Override void updateFromMouse(double mx, double my) {
            // A pointer 25 pixels below the top of a 100-pixel slider gives 0.25; above the top
            // clamps to 0.
            value = (float) Math.max(0, Math.min(1, (my - getY()) / getHeight()));
            if (onChange != null) onChange.run();
        }
    }

    private class AlphaSlider extends CustomSlider {
        AlphaSlider(int x, int y, int w, int h) { super(x, y, w, h); }
        @Override public void renderWidget(IDrawContext d, int mx, int my, float p) {
            // Checkerboard pattern
            for (int i = 0; i < getWidth(); i += 4) for (int j = 0; j < getHeight(); j += 4) {
                // Tiles alternate by the parity of their column plus row index; the 20-pixel width
                // holds five tiles.
                d.fill(getX()+i, getY()+j, getX()+i+4, getY()+j+4, (i/4+j/4)%2==0? 0xFF808080 : 0xFFC0C0C0);
            }
            int rgb = Color.HSBtoRGB(hue, saturation, brightness);
            // Reads the outer picker's hue, saturation and brightness, since this is a non-static
            // inner class; the ends of the gradient are the opaque color and the same RGB with
            // alpha 0.
            d.fillGradient(getX(), getY(), getX() + getWidth(), getY() + getHeight(), rgb | 0xFF000000, rgb & 0x00FFFFFF, false);
            Render.drawInnerBorder(d, getX(), getY(), getWidth(), getHeight(), ThemeManager.getColor(ThemeColor.elementBorder));
            // Inverted against the hue slider: alpha 1 draws the cursor at the top.
            int cursorY = getY() + (int)((1.0f - value) * getHeight());
            d.fill(getX() - 1, cursorY - 1, getX() + getWidth() + 1, cursorY + 1, 0xFFFFFFFF);
        }
        @Override void updateFromMouse(double mx, double my) {
            // 25 pixels below the top of a 100-pixel slider gives 1 - 0.25 = 0.75.
            value = (float) Math.max(0, Math.min(1, 1.0 - (my - getY()) / getHeight()));
            if (onChange != null) onChange.run();
        }
    }

    /**
     * Holds its own copy of hue, saturation and brightness; the outer class sets the hue through
     * updatePicker or updateStateFromUI.
     */
    private class SaturationBrightnessPicker extends Widget {
        float hue, saturation, brightness;
        boolean dragging = false;
        Runnable onChange;

        SaturationBrightnessPicker(int x, int y, int w, int h) {
            super(x, y, w, h, "");
            this.setCursorHoverReactive(true);
        }

        void updatePicker(float h, float s, float b) {
            this.hue = h; this.saturation = s; this.brightness = b;
        }

        @Override
        public void renderWidget(IDrawContext d, int mx, int my, float p) {
            // A white-to-pure-hue gradient with a transparent-to-black overlay drawn on top, so
            // the square darkens toward the bottom.
            int baseColor = Color.HSBtoRGB(hue, 1, 1);
            d.fillGradient(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFFFFFFFF, baseColor, true);
            d.fillGradient(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0x00000000, 0xFF000000, false);
            Render.drawInnerBorder(d, getX(), getY(), getWidth(), getHeight(), ThemeManager.getColor(ThemeColor.elementBorder));
            
            // Saturation grows left to right and brightness is full at the top, matching
            // updateFromMouse.
            int cursorX = getX() + (int)(saturation * getWidth());
            int cursorY = getY() + (int)((1 - brightness) * getHeight());
            // A 4x4 black square with a 2x2 white center, so the cursor shows on both light and
            // dark areas.
            d.fill(cursorX - 2, cursorY - 2, cursorX + 2, cursorY + 2, 0xFF000000);
            d.fill(cursorX - 1, cursorY - 1, cursorX + 1, cursorY + 1, 0xFFFFFFFF);
        }

        @Override public boolean mouseClicked(double mx, double my, int b) {
            if (isMouseOver(mx, my)) { dragging = true; updateFromMouse(mx, my); return true; } return false;
        }
        @Override public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
            if (dragging) { updateFromMouse(mx, my); return true; } return false;
        }
        @Override public boolean mouseReleased(double mx, double my, int b) {
            if (dragging) { dragging = false; return true; } return false;
        }
        
        private void updateFromMouse(double mx, double my) {
            // In a 100x100 square, a point 30 pixels right and 20 down gives saturation 0.3 and
            // brightness 0.8; both are clamped to 0..1 while dragging outside.
            this.saturation = (float) Math.max(0, Math.min(1, (mx - getX()) / getWidth()));
            this.brightness = (float) Math.max(0, Math.min(1, 1.0 - (my - getY()) / getHeight()));
            if (onChange != null) onChange.run();
        }
    }
}
