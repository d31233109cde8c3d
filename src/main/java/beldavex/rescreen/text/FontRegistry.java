/*
 * Holds one mutable public static slot, MONO_FONT, typed as plain Object.
 */
package beldavex.rescreen.text;

public class FontRegistry {
    public static Object MONO_FONT;
}
