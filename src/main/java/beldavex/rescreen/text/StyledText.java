/*
 * Immutable holder that pairs a text string with an int color and a font object.
 */
package beldavex.rescreen.text;

public class StyledText {
    public final String text;
    public final int color;
    public final Object font;

    public StyledText(String text, int color, Object font) {
        this.text = text;
        this.color = color;
        this.font = font;
    }
}
