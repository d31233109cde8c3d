/*
 * Holds a set of related ARGB shades, either passed in directly or derived from one base color,
 * and exposes them through read-only getters. fromBaseColor keeps the hue, rescales HSB brightness
 * per shade (and saturation for the border), and restores the base alpha on each result. Accents
 * compare and hash by name alone, so two accents with the same name but different colors are
 * equal.
 */
package beldavex.rescreen.theme;

import java.awt.Color;
import java.util.Objects;

public class Accent {
    private final String name;
    private final int accentColor;
    private final int accentHoverColor;
    private final int accentDarkColor;
    private final int accentDarkHoverColor;
    private final int bottomColor;
    private final int bottomHoverColor;
    private final int outerBorderColor;
    /**
     * Null unless the accent was built by fromBaseColor.
     */
    private Integer baseColor;

    /**
     * Each hover shade comes before its plain shade in the argument list, the reverse of the field
     * order.
     */
    public Accent(String name,
                  int accentHoverColor,
                  int accentColor,
                  int accentDarkHoverColor,
                  int accentDarkColor,
                  int bottomHoverColor,
                  int bottomColor,
                  int outerBorderColor) {
        this.name = name;
        this.accentColor = accentColor;
        this.accentHoverColor = accentHoverColor;
        this.accentDarkColor = accentDarkColor;
        this.accentDarkHoverColor = accentDarkHoverColor;
        this.bottomColor = bottomColor;
        this.bottomHoverColor = bottomHoverColor;
        this.outerBorderColor = outerBorderColor;
        this.baseColor = null;
    }

    public static Accent fromBaseColor(String name, int baseColor) {
        // The true flag keeps alpha in base, but RGBtoHSB reads only red, green and blue, so each
        // shade below takes its alpha from the top byte of baseColor instead.
        Color base = new Color(baseColor, true);

        float[] hsb = new float[3];
        Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), hsb);

        // Brightening is capped at 1 so HSBtoRGB gets a valid value; for base 0xFF808080,
        // brightness about 0.502 becomes 0.602, giving 0xFF9A9A9A.
        float hoverBrightness = Math.min(1.0f, hsb[2] * 1.2f);
        int accentHoverColor = (Color.HSBtoRGB(hsb[0], hsb[1], hoverBrightness) & 0x00FFFFFF) | (baseColor & 0xFF000000);

        float accentColorBrightness = Math.min(1.0f, hsb[2] * 1.05f);
        int accentColor = (Color.HSBtoRGB(hsb[0], hsb[1], accentColorBrightness) & 0x00FFFFFF) | (baseColor & 0xFF000000);

        float darkHoverBrightness = Math.max(0.0f, hsb[2] * 0.7f);
        int accentDarkHoverColor = (Color.HSBtoRGB(hsb[0], hsb[1], darkHoverBrightness) & 0x00FFFFFF) | (baseColor & 0xFF000000);

        // For the same gray base, halving gives brightness about 0.251, which is 0xFF404040.
        float darkBrightness = Math.max(0.0f, hsb[2] * 0.5f);
        int accentDarkColor = (Color.HSBtoRGB(hsb[0], hsb[1], darkBrightness) & 0x00FFFFFF) | (baseColor & 0xFF000000);

        float bottomBrightness = Math.max(0.0f, hsb[2] * 0.35f);
        int bottomColor = (Color.HSBtoRGB(hsb[0], hsb[1], bottomBrightness) & 0x00FFFFFF) | (baseColor & 0xFF000000);

        float bottomHoverBrightness = Math.max(0.0f, hsb[2] * 0.4f);
        int bottomHoverColor = (Color.HSBtoRGB(hsb[0], hsb[1], bottomHoverBrightness) & 0x00FFFFFF) | (baseColor & 0xFF000000);

        // The border is the darkest shade at brightness times 0.2, with saturation raised 1.5
        // times and capped at 1; a gray base has zero saturation and so stays gray.
        int outerBorderColor = (Color.HSBtoRGB(hsb[0], Math.min(1.0f, hsb[1] * 1.5f), Math.max(0.0f, hsb[2] * 0.2f)) & 0x00FFFFFF) | (baseColor & 0xFF000000);

        Accent accent = new Accent(name, accentHoverColor, accentColor, accentDarkHoverColor, accentDarkColor, bottomHoverColor, bottomColor, outerBorderColor);
        accent.baseColor = baseColor;
        return accent;
    }

    public String getName() {
        return this.name;
    }

    public Integer getBaseColor() {
        return this.baseColor;
    }

    public int getAccentColor() {
        return this.accentColor;
    }

    public int getAccentHoverColor() {
        return this.accentHoverColor;
    }

    public int getAccentDarkColor() {
        return this.accentDarkColor;
    }

    public int getAccentDarkHoverColor() {
        return this.accentDarkHoverColor;
    }

    public int getBottomColor() {
        return this.bottomColor;
    }

    public int getBottomHoverColor() {
        return this.bottomHoverColor;
    }

    public int getOuterBorderColor() {
        return this.outerBorderColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Accent accent = (Accent) o;
        // Only the name is compared, which matches hashCode; the color fields play no part.
        return Objects.equals(this.name, accent.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name);
    }
}
