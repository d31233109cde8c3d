/*
 * Pairs a text input holding a color string with a square swatch at its right edge that shows the
 * parsed color; clicking the swatch opens a ColorPickerWidget below the field. colorValue is the
 * shared state: typing updates it through the input's change callback, the picker writes it back
 * as an eight-digit hex string, and setColor or the builder push it into the input. Typed and
 * picked changes both run onChange. Input events go to the text input first and reach the base
 * widget only when the input does not consume them.
 */
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/**
 * Color input field with a text input and color preview swatch.
 * Opens a color picker popup when the swatch is clicked.
 */
public class ColorFieldWidget extends AnimatedWidget {
    private String colorValue;
    public Runnable onChange;
    private final TextInputWidget textInput;
    private final int previewSize;

    public static class Builder extends AnimatedWidget.Builder<ColorFieldWidget, Builder> {
        public Builder() { super(new ColorFieldWidget(0, 0, 100, 20, "#FFFFFF")); }

        public Builder color(String c) {
            widget.colorValue = c != null ? c : "#FFFFFF";
            widget.textInput.setText(widget.colorValue);
            return this;
        }
        public Builder onChange(Runnable r) { widget.onChange = r; return this; }
        @Override protected Builder self() { return this; }
    }

    public ColorFieldWidget(int x, int y, int width, int height, String initialColor) {
        super(x, y, width, height, "");
        this.colorValue = initialColor != null ? initialColor : "#FFFFFF";
        // The swatch is square with a 2 px margin above and below, so the default height 20 gives
        // a 16 px swatch; it is fixed here and does not follow later size changes.
        this.previewSize = height - 4;

        // Create text input for hex value
        int inputWidth = width - previewSize - 6;
        // The input width leaves room for the swatch, its 2 px right margin and a 4 px gap, e.g.
        // width 100 and height 20 give 78.
        this.textInput = new TextInputWidget.Builder()
                .text(colorValue)
                .size(inputWidth, height)
                .build();
        // The typed text is stored unparsed, so text that is not valid hex stays in colorValue and
        // the swatch shows white.
        textInput.setOnChange(() -> {
            colorValue = textInput.getText();
            if (onChange != null) onChange.run();
        });
    }

    public String getColor() { return colorValue; }

    public void setColor(String color) {
        this.colorValue = color != null ? color : "#FFFFFF";
        textInput.setText(colorValue);
    }

    /**
     * Removes every '#', prefixes FF alpha to six digits and reads eight digits as ARGB; "#336699"
     * becomes 0xFF336699. Other lengths or non-hex text give opaque white, and values above the
     * int range wrap to negative ints through the cast.
     */
    private int parseColor(String hex) {
        try {
            String h = hex.replace("#", "");
            if (h.length() == 6) h = "FF" + h;
            if (h.length() != 8) return 0xFFFFFFFF;
            return (int) Long.parseLong(h, 16);
        } catch (NumberFormatException e) {
            return 0xFFFFFFFF;
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Draw color preview
        int previewX = getX() + getWidth() - previewSize - 2;
        int previewY = getY() + 2;
        int color = parseColor(colorValue);
        ctx.fill(previewX, previewY, previewX + previewSize, previewY + previewSize, color);
        Render.drawInnerBorder(ctx, previewX, previewY, previewSize, previewSize, ThemeManager.getColor(ThemeColor.elementBorder));

        // Draw text input
        textInput.setPosition(getX(), getY());
        textInput.renderWidget(ctx, mouseX, mouseY, Config.deltaTime);
    }

    @Override
    public void tick() {
        // Forwarding tick lets the text input advance its own per-tick state.
        super.tick();
        textInput.tick();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Check preview click
        int previewX = getX() + getWidth() - previewSize - 2;
        int previewY = getY() + 2;
        // Uses the same bounds formula as drawContent so the hit area matches the drawn swatch;
        // any mouse button opens the picker.
        if (mouseX >= previewX && mouseX < previewX + previewSize && mouseY >= previewY && mouseY < previewY + previewSize) {
            // Open color picker with callback
            ColorPickerWidget picker = new ColorPickerWidget(parseColor(colorValue), newColor -> {
                colorValue = String.format("#%08X", newColor);
                textInput.setText(colorValue);
                if (onChange != null) onChange.run();
            });
            picker.setPosition(getX(), getY() + getHeight() + 4);
            picker.show();
            return true;
        }
        // Pass click to text input
        if (textInput.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return textInput.mouseDragged(mouseX, mouseY, button, deltaX, deltaY) || super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return textInput.mouseReleased(mouseX, mouseY, button) || super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        return textInput.charTyped(chr, modifiers) || super.charTyped(chr, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return textInput.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        textInput.setPosition(x, y);
    }

    @Override
    public void setWidth(int w) {
        // Keeps the input width in step with the constructor's formula, using the swatch size
        // fixed at construction.
        super.setWidth(w);
        int inputWidth = w - previewSize - 6;
        textInput.setWidth(inputWidth);
    }
}
