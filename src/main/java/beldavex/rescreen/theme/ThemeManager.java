/*
 * Keeps a registry of themes and a current theme as static state, and turns an element's hover,
 * selected and clickable flags into colors that fade over frames. init builds a built-in theme
 * named "default" with fixed ARGB colors and four accents, registers it, lets ThemePersistence
 * load saved data, then selects the theme named by Config. The color and accent getters read
 * currentTheme without a null check, so init (or setCurrentTheme) must run before them. Each
 * animated getter picks a target color, then moves a per-id float state toward it by a step scaled
 * by Config.deltaTime, with a separate map for each kind of color.
 */
package beldavex.rescreen.theme;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.settings.ThemePersistence;

public class ThemeManager {
    /**
     * Null until init runs; getAccent, getRegisteredAccents, getDefaultAccent and getColor
     * dereference it directly.
     */
    private static Theme currentTheme;
    /**
     * Keyed by theme name; as a ConcurrentHashMap it throws on a null name or theme.
     */
    private static final Map<String, Theme> registeredThemes = new ConcurrentHashMap<>();

    // --- Color Animation State ---
    private static final Map<Integer, float[]> animatedBackgroundColorsMap = new HashMap<>();
    /**
     * Each animated map holds a caller-chosen id mapped to a mutable {a, r, g, b} array in 0..1;
     * ids are independent between maps, so one element can use the same id for border, text and
     * background.
     */
    private static final Map<Integer, float[]> animatedBorderColorsMap = new HashMap<>();
    private static final Map<Integer, float[]> animatedTextColorsMap = new HashMap<>();
    /**
     * Holds {current, initial} pairs; only index 0 changes after the entry is created.
     */
    private static final Map<Integer, float[]> animatedValuesMap = new HashMap<>();
    private static final Map<Integer, float[]> animatedOuterBorderColorsMap = new HashMap<>();
    private static final Map<Integer, float[]> animatedBottomColorsMap = new HashMap<>();

    /**
     * Set once and never cleared here, so init runs its body at most once per class load.
     */
    private static boolean initialized = false;

    public static void init() {
        // Later calls return at once, so reloading saved themes needs loadConfiguration and
        // setCurrentTheme called directly.
        if (initialized) return;
        initialized = true;

        // Default theme
        Theme defaultTheme = new Theme("default");

        // Values are 0xAARRGGBB, matching the unpacking in intToFloatArray; alpha FF is fully
        // opaque.
        defaultTheme.setColor(ThemeColor.background, 0xFF181818);
        defaultTheme.setColor(ThemeColor.innerBackground, 0xFF222222);
        defaultTheme.setColor(ThemeColor.innerBorder, 0xFF333333);
        defaultTheme.setColor(ThemeColor.innerBackgroundSelected, 0xFF555555);

        defaultTheme.setColor(ThemeColor.elementBackground, 0xFF2C2C2C);
        defaultTheme.setColor(ThemeColor.elementBorder, 0xFF444444);
        defaultTheme.setColor(ThemeColor.elementHoverBackground, 0xFF444444);
        defaultTheme.setColor(ThemeColor.elementHoverBorder, 0xFF9D9D9D);

        defaultTheme.setColor(ThemeColor.inClickableBackground, 0xFF181818);
        defaultTheme.setColor(ThemeColor.inClickableBorder, 0xFF2C2C2C);

        defaultTheme.setColor(ThemeColor.text, 0xFFFFFFFF);
        defaultTheme.setColor(ThemeColor.textDark, 0xFF888888);
        defaultTheme.setColor(ThemeColor.textHover, 0xFFFFC800);

        defaultTheme.setColor(ThemeColor.globalOuterBorder, 0xFF101010);

        // Alpha 0x80 is 128/255, about half opacity, so selected text shows through.
        defaultTheme.setColor(ThemeColor.selection, 0x80FFFFFF);
        defaultTheme.setColor(ThemeColor.cursor, 0xFFFFD94F);
        defaultTheme.setColor(ThemeColor.cursorAnimated, 0xFFFFD94F);

        // Syntax highlighting
        defaultTheme.setColor(ThemeColor.syntaxComment, 0xFF6A9955);
        defaultTheme.setColor(ThemeColor.syntaxGlobalVar, 0xFF4EC9B0);
        defaultTheme.setColor(ThemeColor.syntaxLocalVar, 0xFF9CDCFE);
        defaultTheme.setColor(ThemeColor.syntaxKeyword, 0xFFC586C0);
        defaultTheme.setColor(ThemeColor.syntaxString, 0xFFCE9178);
        defaultTheme.setColor(ThemeColor.syntaxNumber, 0xFFB5CEA8);
        defaultTheme.setColor(ThemeColor.syntaxBoolean, 0xFF569CD6);
        defaultTheme.setColor(ThemeColor.syntaxKey, 0xFF9CDCFE);

        // Terminal
        defaultTheme.setColor(ThemeColor.terminalStatusBar, 0xFF555555);
        defaultTheme.setColor(ThemeColor.terminalText, 0xFFFFFFFF);
        defaultTheme.setColor(ThemeColor.terminalTextInput, 0xFFFFC800);
        defaultTheme.setColor(ThemeColor.terminalWarn, 0xFFFFA500);
        defaultTheme.setColor(ThemeColor.terminalError, 0xFFFF0000);
        defaultTheme.setColor(ThemeColor.terminalInfo, 0xFF00FF00);

        // Default accents
        defaultTheme.addAccent(new Accent("default", 0xFFFFD94F, 0xFFFFC800, 0xFF523C19,  0xFF3B2D17,0xFF3B2D17,0xFF181818, 0xFF000000));
        defaultTheme.addAccent(new Accent("nice", 0xFFE4FF78, 0xFFD6F264, 0xFF0B5226, 0xFF0B371C, 0xFF0B371C, 0xFF063016, 0xFF022216));
        defaultTheme.addAccent(new Accent("danger", 0xFFF14B2F, 0xFFDF3E23, 0xFF660B11, 0xFF44070B, 0xFF44070B, 0xFF300507, 0xFF220305));
        defaultTheme.addAccent(new Accent("calm", 0xFF6CC4F1, 0xFF6CC4F1, 0xFF1D3B58, 0xFF17253B, 0xFF172C42, 0xFF0F1C30, 0xFF000000));

        // The name must match one of the accents added above; "default" is also the accent name
        // the animated getters treat as neutral.
        defaultTheme.setDefaultAccentName("default");

        // Registered before loading so that a saved theme with the same name replaces this entry
        // through put.
        registerTheme(defaultTheme);
        // Set before loading so that registerAccent, removeAccent and setDefaultAccent, which skip
        // when no theme is current, act on this theme if called during loading.
        currentTheme = defaultTheme;

        // Overrides from config
        loadConfiguration();

        // Resolves the name again from the registry, so a loaded replacement of "default" is
        // picked up here.
        setCurrentTheme(Config.configManager.getCurrentTheme());
    }

    public static void saveConfiguration() {
        ThemePersistence.saveThemesAndAccents();
    }

    public static void loadConfiguration() {
        ThemePersistence.loadThemesAndAccents();
    }

    // --- Theme Management ---

    public static void registerTheme(Theme theme) {
        // A second theme with the same name replaces the first; currentTheme keeps pointing at
        // whatever object it already held.
        registeredThemes.put(theme.getName(), theme);
    }

    public static void removeTheme(String name) {
        // Does not touch currentTheme; removing "default" leaves setCurrentTheme no fallback, so a
        // missing name then sets currentTheme to null.
        registeredThemes.remove(name);
    }

    public static Theme getTheme(String name) {
        return registeredThemes.get(name);
    }

    public static Map<String, Theme> getRegisteredThemes() {
        // Returns the live map, so callers see later changes and their own edits change the
        // registry.
        return registeredThemes;
    }

    public static void setCurrentTheme(String name) {
        // For example, setCurrentTheme("missing") logs and selects "default"; if "default" is also
        // absent, currentTheme ends up null.
        currentTheme = registeredThemes.get(name);
        if (currentTheme == null) {
            System.err.println("Theme not found: " + name + ", falling back to default.");
            currentTheme = registeredThemes.get("default");
        }
    }

    public static Theme getCurrentTheme() {
        return currentTheme;
    }

    // --- Accent Management ---

    public static void registerAccent(Accent accent) {
        // Before init this quietly does nothing.
        if (currentTheme != null) {
            currentTheme.addAccent(accent);
        }
    }

    public static void removeAccent(String name) {
        if (currentTheme != null) {
            currentTheme.removeAccent(name);
        }
    }

    @NotNull
    public static Accent getAccent(String name) {
        // Falls back to the current theme's default accent rather than returning null.
        Accent accent = currentTheme.getAccent(name);
        if (accent == null) {
            System.err.println("Accent not found: " + name + " in theme " + currentTheme.getName() + ", falling back to default.");
            return getDefaultAccent();
        }
        return accent;
    }

    public static Map<String, Accent> getRegisteredAccents() {
        return currentTheme.getAccents();
    }

    public static void setDefaultAccent(Accent accent) {
        if (currentTheme != null) {
            // Only the accent's name is stored, so a null accent throws before the theme is
            // checked.
            currentTheme.setDefaultAccentName(accent.getName());
        }
    }

    @NotNull
    public static Accent getDefaultAccent() {
        return currentTheme.getDefaultAccent();
    }

    // --- Color Access ---

    public static int getColor(ThemeColor key) {
        return currentTheme.getColor(key, 0xFFFFFFFF); // fallback white
    }

    // --- Helper Methods ---

    private static float[] intToFloatArray(int color) {
        // Order is alpha first; for 0x80FFFFFF this gives {0.502, 1, 1, 1}.
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        return new float[]{a, r, g, b};
    }

    public static int floatArrayToInt(float[] c) {
        // Inverse of intToFloatArray within rounding: 0.502 * 255 = 128.01 rounds back to 128.
        int a = Math.round(c[0] * 255);
        int r = Math.round(c[1] * 255);
        int g = Math.round(c[2] * 255);
        int b = Math.round(c[3] * 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Exponential easing that mutates and returns current; with target 1, current 0 and t 0.25 the
     * channel goes 0.25, 0.4375, 0.578 and so on, then snaps to the target once within 0.01 (about
     * 2.5 of 255).
     */
    private static float[] updateColor(float[] current, float[] target, float t) {
        for (int i = 0; i < 4; i++) {
            current[i] += (target[i] - current[i]) * t;
            if (Math.abs(target[i] - current[i]) < 0.01f) current[i] = target[i];
        }
        return current;
    }

    // --- Animated Colors ---

    public static int getElementBorderColor(int id, boolean hovered, boolean selected, boolean clickable, Accent accent) {
        // A null accent falls back to the current theme's default accent.
        if (accent == null) accent = getDefaultAccent();

        // Only an accent named "default" uses neutral theme colors when unselected; any other
        // accent shows its accent colors whether or not the element is selected.
        boolean isDefaultAccent = "default".equals(accent.getName());
        int target;

        if (isDefaultAccent) {
            target = selected ? (hovered ? accent.getAccentHoverColor() : accent.getAccentColor())
                    : (hovered ? getColor(ThemeColor.elementHoverBorder) : getColor(ThemeColor.elementBorder));
        } else {
            target = hovered ? accent.getAccentHoverColor() : accent.getAccentColor();
        }

        // Not clickable overrides every hover, selection and accent choice above.
        if (!clickable)
            target = getColor(ThemeColor.inClickableBorder);

        // Storing the target even with animations off means turning them back on starts from the
        // shown color with no jump.
        if (!Config.animationsEnabled) {
            animatedBorderColorsMap.put(id, intToFloatArray(target));
            return target;
        }

        // A new id is seeded at its target, so an element's first frame shows the final color
        // instead of fading in from nothing.
        if (!animatedBorderColorsMap.containsKey(id)) {
            animatedBorderColorsMap.put(id, intToFloatArray(target));
        }
        // Step is speed × 0.8 × deltaTime, capped at 1; with speed 10 and deltaTime 0.016 that is
        // 0.128 per frame, and a cap of 1 jumps straight to the target.
        float t = (float) Math.min(Config.colorTransitionSpeed * 0.8 * Config.deltaTime, 1f);
        float[] current = animatedBorderColorsMap.get(id);
        float[] targetFloats = intToFloatArray(target);
        float[] newColorFloats = updateColor(current, targetFloats, t);
        animatedBorderColorsMap.put(id, newColorFloats);
        return floatArrayToInt(newColorFloats);
    }

    public static int getElementBackgroundColor(int id, boolean hovered, boolean selected, boolean clickable, Accent accent) {
        if (accent == null) accent = getDefaultAccent();

        boolean isDefaultAccent = "default".equals(accent.getName());
        int target;

        if (isDefaultAccent) {
            // Same selection logic as the border, but with the accent's dark variants.
            target = selected ? (hovered ? accent.getAccentDarkHoverColor() : accent.getAccentDarkColor())
                    : (hovered ? getColor(ThemeColor.elementHoverBackground) : getColor(ThemeColor.elementBackground));
        } else {
            target = hovered ? accent.getAccentDarkHoverColor() : accent.getAccentDarkColor();
        }

        if (!clickable)
            target = getColor(ThemeColor.inClickableBackground);

        if (!Config.animationsEnabled) {
            animatedBackgroundColorsMap.put(id, intToFloatArray(target));
            return target;
        }

        if (!animatedBackgroundColorsMap.containsKey(id)) {
            animatedBackgroundColorsMap.put(id, intToFloatArray(target));
        }
        // Background uses the full transition speed, faster than border (0.8) and text (0.5).
        float t = Math.min(Config.colorTransitionSpeed * Config.deltaTime, 1f);
        float[] current = animatedBackgroundColorsMap.get(id);
        float[] targetFloats = intToFloatArray(target);
        float[] newColorFloats = updateColor(current, targetFloats, t);
        animatedBackgroundColorsMap.put(id, newColorFloats);
        return floatArrayToInt(newColorFloats);
    }

    public static int getTextColor(int id, boolean hovered, boolean selected, boolean clickable, Accent accent) {
        if (accent == null) accent = getDefaultAccent();

        boolean isDefaultAccent = "default".equals(accent.getName());
        int target;

        if (isDefaultAccent) {
            // Mirrors the border logic, but with text and textHover when unselected.
            target = selected ? (hovered ? accent.getAccentHoverColor() : accent.getAccentColor())
                    : (hovered ? getColor(ThemeColor.textHover): getColor(ThemeColor.text));
        } else {
            target = hovered ? accent.getAccentHoverColor() : accent.getAccentColor();
        }

        // Non-clickable text falls to textDark whatever the accent.
        if (!clickable)
            target = getColor(ThemeColor.textDark);

        if (!Config.animationsEnabled) {
            animatedTextColorsMap.put(id, intToFloatArray(target));
            return target;
        }

        if (!animatedTextColorsMap.containsKey(id)) {
            animatedTextColorsMap.put(id, intToFloatArray(target));
        }
        // Half speed, so text lags behind border and background for the same change.
        float t = Math.min(Config.colorTransitionSpeed * 0.5f * Config.deltaTime, 1f);
        float[] current = animatedTextColorsMap.get(id);
        float[] targetFloats = intToFloatArray(target);
        float[] newColorFloats = updateColor(current, targetFloats, t);
        animatedTextColorsMap.put(id, newColorFloats);
        return floatArrayToInt(newColorFloats);
    }

    public static int getOuterBorderColor(int id, boolean hovered, boolean selected, boolean clickable, Accent accent) {
        if (accent == null) accent = getDefaultAccent();

        boolean isDefaultAccent = "default".equals(accent.getName());
        int target;

        // The target depends only on clickable and the accent; the default accent or a
        // non-clickable element gets globalOuterBorder.
        if (clickable && !isDefaultAccent) {
            target = accent.getOuterBorderColor();
        } else {
            target = getColor(ThemeColor.globalOuterBorder);
        }

        if (!Config.animationsEnabled) {
            animatedOuterBorderColorsMap.put(id, intToFloatArray(target));
            return target;
        }

        if (!animatedOuterBorderColorsMap.containsKey(id)) {
            animatedOuterBorderColorsMap.put(id, intToFloatArray(target));
        }
        float t = (float) Math.min(Config.colorTransitionSpeed * 0.8 * Config.deltaTime, 1f);
        float[] current = animatedOuterBorderColorsMap.get(id);
        float[] targetFloats = intToFloatArray(target);
        float[] newColorFloats = updateColor(current, targetFloats, t);
        animatedOuterBorderColorsMap.put(id, newColorFloats);
        return floatArrayToInt(newColorFloats);
    }

    public static int getElementBottomColor(int id, boolean hovered, boolean selected, boolean clickable, Accent accent) {
        if (accent == null) accent = getDefaultAccent();

        boolean isDefaultAccent = "default".equals(accent.getName());
        int target;

        if (clickable && !isDefaultAccent) {
            target = hovered ? accent.getBottomHoverColor() : accent.getBottomColor();
        } else {
            // A fixed color, not read from the theme, so themes cannot change this case.
            target = 0xFF161717;
        }

        if (!Config.animationsEnabled) {
            animatedBottomColorsMap.put(id, intToFloatArray(target));
            return target;
        }

        if (!animatedBottomColorsMap.containsKey(id)) {
            animatedBottomColorsMap.put(id, intToFloatArray(target));
        }
        float t = Math.min(Config.colorTransitionSpeed * Config.deltaTime, 1f);
        float[] current = animatedBottomColorsMap.get(id);
        float[] targetFloats = intToFloatArray(target);
        float[] newColorFloats = updateColor(current, targetFloats, t);
        animatedBottomColorsMap.put(id, newColorFloats);
        return floatArrayToInt(newColorFloats);
    }

    public static int getAnimatedColor(int id, int targetColor) {
        // A factor of 1.0 applies the full colorTransitionSpeed.
        return getAnimatedColor(id, targetColor, 1.0);
    }

    public static int getAnimatedColor(int id, int targetColor, double speedPercentage) {
        if (!Config.animationsEnabled) {
            // Shares animatedBackgroundColorsMap with getElementBackgroundColor, so an id used by
            // both reads and moves one state.
            animatedBackgroundColorsMap.put(id, intToFloatArray(targetColor));
            return targetColor;
        }
        if (!animatedBackgroundColorsMap.containsKey(id)) {
            animatedBackgroundColorsMap.put(id, intToFloatArray(targetColor));
        }
        // speedPercentage multiplies the step; 0.5 halves it, and the cap at 1 still applies.
        float t = (float) Math.min(Config.colorTransitionSpeed * speedPercentage * Config.deltaTime, 1f);
        float[] current = animatedBackgroundColorsMap.get(id);
        float[] targetFloats = intToFloatArray(targetColor);
        float[] newColorFloats = updateColor(current, targetFloats, t);
        animatedBackgroundColorsMap.put(id, newColorFloats);
        return floatArrayToInt(newColorFloats);
    }

    public static float getAnimatedValue(int id, float value, double speedPercentage) {
        if (!Config.animationsEnabled) {
            // Stored as a pair with both slots equal; only slot 0 moves later.
            animatedValuesMap.put(id, new float[]{value, value});
            return value;
        }
        if (!animatedValuesMap.containsKey(id)) {
            animatedValuesMap.put(id, new float[]{value, value});
        }
        // Uses globalExpandSpeed, not colorTransitionSpeed, so sizes and colors are tuned apart.
        float t = (float) Math.min(Config.globalExpandSpeed * speedPercentage* Config.deltaTime, 1f);
        float[] current = animatedValuesMap.get(id);
        current[0] += (value - current[0]) * t;
        // The snap threshold is an absolute 0.01 in the value's own units, small against pixel
        // sizes.
        if (Math.abs(value - current[0]) < 0.01f) current[0] = value;
        animatedValuesMap.put(id, current);
        return current[0];
    }

    public static int getAnimatedValue(int id, int value, double speedPercentage) {
        // Shares state with the float overload under the same id; for 0 to 100 with t 0.1 the
        // first frame returns 10.
        return Math.round(getAnimatedValue(id, (float) value, speedPercentage));
    }

}
