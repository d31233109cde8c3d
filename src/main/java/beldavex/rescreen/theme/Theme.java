/*
 * Named theme holding a color for each ThemeColor key plus accents keyed by name, with a
 * configurable default accent name. getDefaultAccent resolves that name and falls back to the
 * accent stored as "default".
 */
package beldavex.rescreen.theme;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Theme {
    private final String name;
    private final Map<ThemeColor, Integer> colors = new EnumMap<>(ThemeColor.class);
    /**
     * ConcurrentHashMap rejects null keys, so an accent whose name is null cannot be added.
     */
    private final Map<String, Accent> accents = new ConcurrentHashMap<>();
    private String defaultAccentName = "default";

    public Theme(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setColor(ThemeColor key, int color) {
        colors.put(key, color);
    }

    public int getColor(ThemeColor key, int defaultValue) {
        return colors.getOrDefault(key, defaultValue);
    }

    public Map<ThemeColor, Integer> getColors() {
        // Returns the live map, so edits made through it change this theme.
        return colors;
    }

    public void addAccent(Accent accent) {
        accents.put(accent.getName(), accent);
    }

    public Accent getAccent(String name) {
        return accents.get(name);
    }

    public void removeAccent(String name) {
        // The "default" accent cannot be removed, which keeps the fallback in getDefaultAccent
        // available once it has been added.
        if ("default".equals(name)) return;
        accents.remove(name);
    }

    public Map<String, Accent> getAccents() {
        return accents;
    }

    public String getDefaultAccentName() {
        return defaultAccentName;
    }

    public Accent getDefaultAccent() {
        Accent a = getAccent(defaultAccentName);
        if (a == null) {
            // Returns null if neither the chosen accent nor the "default" accent is present.
            return getAccent("default");
        }
        return a;
    }

    public void setDefaultAccentName(String defaultAccentName) {
        this.defaultAccentName = defaultAccentName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Theme other) {
            // Only the name and colors are compared; accents and the default accent name are
            // ignored.
            if (!name.equals(other.name)) return false;
            return colors.equals(other.colors);
        }
        return false;
    }
}
