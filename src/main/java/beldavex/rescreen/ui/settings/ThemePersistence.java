/*
 * Stores UI themes as one properties file per theme in a themes folder inside the application
 * directory, and moves them between disk and ThemeManager. At start, loadThemesAndAccents creates
 * the folders and converts a legacy single file if one is present. It then registers each theme
 * file it can parse, and writes a default theme file when no theme named default got registered
 * and no default.properties exists. Each file maps ThemeColor enum names to eight-digit hex
 * strings with a 0x prefix, and also holds accent entries under accent.<name>.<field> and a
 * defaultAccent key. saveTheme and exportTheme write that layout; loadTheme and importTheme read
 * it back, differing in where the file lives and how failures are reported.
 */
package beldavex.rescreen.ui.settings;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.Theme;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.util.Notification;

public class ThemePersistence {
    
    // Resolved on each use: the app folder is set at start (and differs per test), not when this class loads
    private static Path themesDir() {
        return Config.applicationDir.resolve("themes");
    }

    /**
     * Legacy file holding every theme in one properties set, with keys prefixed theme.<name>.;
     * migrateOldThemes reads it only when it exists.
     */
    private static Path oldThemesFile() {
        return Config.applicationDir.resolve("themes.properties");
    }

    /**
     * Target of the rename after a migration, so the legacy file is not found and migrated again
     * on the next start.
     */
    private static Path migratedThemesFile() {
        return Config.applicationDir.resolve("themes.properties.migrated");
    }
    
    /**
     * Saves all registered themes to disk
     */
    public static void saveThemesAndAccents() {
        // Writes each registered theme to its own file, overwriting any existing one; files of
        // themes no longer registered are left on disk, since deleteTheme is the only removal
        // path.
        saveAllThemes();
    }

    /**
     * Order matters here: folders must exist before migration writes into them, and migration must
     * run before loadAllThemes so the files it creates are registered in this same call. An
     * IOException from folder creation is only logged, and the remaining steps are skipped.
     */
    public static void loadThemesAndAccents() {
        try {
            if (!Files.exists(Config.applicationDir)) {
                Files.createDirectories(Config.applicationDir);
            }
            // createDirectories also creates missing parents and does nothing for an existing
            // folder, so the exists checks only avoid a redundant call.
            if (!Files.exists(themesDir())) {
                Files.createDirectories(themesDir());
            }

            // Perform migration from old single file format if it exists
            if (Files.exists(oldThemesFile())) {
                // Once migration succeeds the old file is renamed, so this branch runs at most
                // once per legacy file.
                migrateOldThemes();
            }

            loadAllThemes();
            // Ensure default theme exists
            if (ThemeManager.getRegisteredThemes().isEmpty() || !ThemeManager.getRegisteredThemes().containsKey("default")) {
                // ensureDefaultThemeExists itself returns early when default.properties is already
                // on disk, so a default file that failed to parse is not overwritten.
                ensureDefaultThemeExists();
            }
        } catch (IOException e) {
            // Errors are printed rather than thrown, so the caller carries on with whatever themes
            // were registered before the failure.
            System.err.println("Could not initialize themes directory: " + e.getMessage());
        }
    }

    /**
     * Migrates themes from the single properties file to individual theme files.
     */
    private static void migrateOldThemes() {
        // Parses legacy keys into per-theme data, builds Theme and Accent objects, writes each one
        // through saveTheme, and only then renames the old file. Colors and accents are parsed
        // leniently: a bad entry is logged and skipped without discarding the rest of the theme.
        System.out.println("Migrating themes from old format...");
        try {
            Properties props = new Properties();
            try (FileReader reader = new FileReader(oldThemesFile().toFile())) {
                props.load(reader);
            }

            Map<String, Theme> themes = new HashMap<>();
            Map<String, Map<String, Map<String, String>>> accentsData = new HashMap<>(); // {themeName -> {accentName -> {prop -> value}}}
            Map<String, String> defaultAccents = new HashMap<>(); // {themeName -> defaultAccentName}

            for (String key : props.stringPropertyNames()) {
                if (!key.startsWith("theme.")) continue;
                // The limit of 4 keeps later dots inside the last part:
                // theme.dark.accent.calm.baseColor gives theme, dark, accent and calm.baseColor,
                // while theme.dark.defaultAccent gives three parts. The theme name is therefore
                // whatever sits between the first and second dot.
                String[] parts = key.split("\\.", 4);
                if (parts.length < 3) continue;

                String themeName = parts[1];
                // A Theme is created for every name seen with at least three key parts, even if
                // none of its entries later parse.
                themes.computeIfAbsent(themeName, Theme::new);

                String type = parts[2];
                // defaultAccent counts only as the third and last segment; the name is applied
                // after the accents are assembled, in the final save loop.
                if ("defaultAccent".equals(type) && parts.length == 3) {
                    defaultAccents.put(themeName, props.getProperty(key));
                } else if (parts.length == 4) {
                    String subKey = parts[3];
                    if ("color".equals(type)) {
                        try {
                            ThemeColor themeColor = ThemeColor.valueOf(subKey);
                            // substring(2) drops the 0x prefix; parsing as long and then casting
                            // lets values above 0x7FFFFFFF through. For example, 0xFF181818 parses
                            // to 4279769112 and becomes the int -15198184, which Integer.parseInt
                            // would reject as out of range.
                            int color = (int) Long.parseLong(props.getProperty(key).substring(2), 16);
                            themes.get(themeName).setColor(themeColor, color);
                        } catch (Exception e) {
                            System.err.println("Skipping invalid theme color property: " + key);
                        }
                    } else if ("accent".equals(type)) {
                        // calm.baseColor splits into accent name calm and field baseColor; a
                        // subkey with no dot is dropped.
                        String[] accentParts = subKey.split("\\.", 2);
                        if (accentParts.length == 2) {
                            String accentName = accentParts[0];
                            String propName = accentParts[1];
                            accentsData.computeIfAbsent(themeName, k -> new HashMap<>())
                                       .computeIfAbsent(accentName, k -> new HashMap<>())
                                       .put(propName, props.getProperty(key));
                        }
                    }
                }
            }

            // Reassemble accents
            for (Map.Entry<String, Map<String, Map<String, String>>> themeEntry : accentsData.entrySet()) {
                // Accent fields are collected first and assembled here because one accent spans
                // several keys that arrive in no fixed order.
                String themeName = themeEntry.getKey();
                Theme theme = themes.get(themeName);
                if (theme == null) continue;

                for (Map.Entry<String, Map<String, String>> accentEntry : themeEntry.getValue().entrySet()) {
                    String accentName = accentEntry.getKey();
                    Map<String, String> data = accentEntry.getValue();
                    try {
                        Accent accent;
                        // A baseColor entry takes precedence: the accent is derived from that
                        // single color and any explicit fields alongside it are ignored.
                        if (data.containsKey("baseColor")) {
                            int color = (int) Long.parseLong(data.get("baseColor").substring(2), 16);
                            accent = Accent.fromBaseColor(accentName, color);
                        } else {
                            int accentColor = (int) Long.parseLong(data.get("accentColor").substring(2), 16);
                            int accentHoverColor = (int) Long.parseLong(data.get("accentHoverColor").substring(2), 16);
                            int accentDarkColor = (int) Long.parseLong(data.get("accentDarkColor").substring(2), 16);
                            int accentDarkHoverColor = (int) Long.parseLong(data.get("accentDarkHoverColor").substring(2), 16);
                            int bottomColor = (int) Long.parseLong(data.get("bottomColor").substring(2), 16);
                            int bottomHoverColor = (int) Long.parseLong(data.get("bottomHoverColor").substring(2), 16);
                            int outerBorderColor = (int) Long.parseLong(data.get("outerBorderColor").substring(2), 16);
                            // The constructor takes each hover color before its plain counterpart
                            // (hover, accent, dark hover, dark, bottom hover, bottom, outer
                            // border), which differs from the order the values are read above.
                            accent = new Accent(accentName, accentHoverColor, accentColor, accentDarkHoverColor, accentDarkColor, bottomHoverColor, bottomColor, outerBorderColor);
                        }
                        theme.addAccent(accent);
                    } catch (Exception e) {
                        // A missing field makes data.get return null and the substring call throw,
                        // so only that accent is skipped and the theme is still saved.
                        System.err.println("Skipping invalid accent property for '" + accentName + "' in theme '" + themeName + "': " + e.getMessage());
                    }
                }
            }

            // Save migrated themes and rename old file
            for (Theme theme : themes.values()) {
                // Only a name read from the legacy file is applied; otherwise the theme keeps
                // whatever default name Theme starts with.
                if (defaultAccents.containsKey(theme.getName())) {
                    theme.setDefaultAccentName(defaultAccents.get(theme.getName()));
                }
                saveTheme(theme);
            }

            // The move happens only after every save call has returned; REPLACE_EXISTING
            // overwrites a leftover migrated file from an earlier run.
            Files.move(oldThemesFile(), migratedThemesFile(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Successfully migrated " + themes.size() + " themes to new format.");

        } catch (IOException e) {
            // If reading the legacy file fails, nothing is saved or renamed, so migration is
            // retried on the next start.
            System.err.println("Failed to migrate themes: " + e.getMessage());
        }
    }
    
    /**
     * Loads all themes from the themes directory
     */
    private static void loadAllThemes() {
        // Files.list is not recursive, so only files directly in the themes folder are considered;
        // try-with-resources closes the directory stream.
        try (Stream<Path> paths = Files.list(themesDir())) {
            paths.filter(path -> Files.isRegularFile(path))
                 .filter(path -> path.toString().endsWith(".properties"))
                 .forEach(path -> {
                     // The file name minus its extension becomes the theme name, so
                     // dark.properties loads as theme dark via loadTheme, which resolves the same
                     // path again.
                     String themeName = path.getFileName().toString().replace(".properties", "");
                     Theme theme = loadTheme(themeName);
                     // Files that fail to parse come back as null and are skipped, leaving other
                     // themes to load.
                     if (theme != null) {
                         ThemeManager.registerTheme(theme);
                     }
                 });
        } catch (IOException e) {
            System.err.println("Failed to load themes: " + e.getMessage());
        }
    }
    
    /**
     * Saves all themes in ThemeManager to disk
     */
    private static void saveAllThemes() {
        for (Theme theme : ThemeManager.getRegisteredThemes().values()) {
            saveTheme(theme);
        }
    }
    
    /**
     * Saves a theme to disk
     */
    public static void saveTheme(Theme theme) {
        // The file name comes from the theme name, so saving replaces the previous file of the
        // same theme.
        Path themeFile = themesDir().resolve(theme.getName() + ".properties");
        Properties props = new Properties();

        // Save theme colors
        for (Map.Entry<ThemeColor, Integer> entry : theme.getColors().entrySet()) {
            // %08X of an int prints its unsigned 32-bit value, so -15198184 is written as
            // 0xFF181818, the exact form the loaders parse back.
            props.setProperty(entry.getKey().name(), String.format("0x%08X", entry.getValue()));
        }

        // Save accents
        for (Accent accent : theme.getAccents().values()) {
            String prefix = "accent." + accent.getName() + ".";
            // An accent with a base color is stored as that single value; the loaders then rebuild
            // the other colors with Accent.fromBaseColor instead of reading seven fields.
            if (accent.getBaseColor() != null) {
                props.setProperty(prefix + "baseColor", String.format("0x%08X", accent.getBaseColor()));
            } else {
                props.setProperty(prefix + "accentColor", String.format("0x%08X", accent.getAccentColor()));
                props.setProperty(prefix + "accentHoverColor", String.format("0x%08X", accent.getAccentHoverColor()));
                props.setProperty(prefix + "accentDarkColor", String.format("0x%08X", accent.getAccentDarkColor()));
                props.setProperty(prefix + "accentDarkHoverColor", String.format("0x%08X", accent.getAccentDarkHoverColor()));
                props.setProperty(prefix + "bottomColor", String.format("0x%08X", accent.getBottomColor()));
                props.setProperty(prefix + "bottomHoverColor", String.format("0x%08X", accent.getBottomHoverColor()));
                props.setProperty(prefix + "outerBorderColor", String.format("0x%08X", accent.getOuterBorderColor()));
            }
        }

        // This unprefixed key is what the loaders check for after a key fails to match a
        // ThemeColor name.
        props.setProperty("defaultAccent", theme.getDefaultAccentName());

        // A write failure is only logged; the caller gets no signal, and the file may be left
        // partially written.
        try (FileWriter writer = new FileWriter(themeFile.toFile())) {
            props.store(writer, "ReScreen Theme: " + theme.getName());
        } catch (IOException e) {
            System.err.println("Could not save theme '" + theme.getName() + "': " + e.getMessage());
        }
    }
    
    /**
     * Loads a single theme from disk
     */
    public static Theme loadTheme(String themeName) {
        // Returns null both when the file is absent and when reading or parsing fails, so callers
        // cannot tell the two apart.
        Path themeFile = themesDir().resolve(themeName + ".properties");
        if (!Files.exists(themeFile)) {
            return null;
        }

        Properties props = new Properties();
        try (FileReader reader = new FileReader(themeFile.toFile())) {
            props.load(reader);
            Theme theme = new Theme(themeName);
            Map<String, Map<String, String>> accentsData = new HashMap<>();
            String defaultAccentName = null;

            for (String key : props.stringPropertyNames()) {
                String val = props.getProperty(key);
                try {
                    // Each key is first tried as a ThemeColor name. NumberFormatException is a
                    // subclass of IllegalArgumentException, so a known color with a malformed
                    // value falls into the catch below, matches neither branch and is silently
                    // dropped.
                    ThemeColor themeColor = ThemeColor.valueOf(key);
                    int color = (int) Long.parseLong(val.substring(2), 16);
                    theme.setColor(themeColor, color);
                } catch (IllegalArgumentException e) {
                    if (key.equals("defaultAccent")) {
                        defaultAccentName = val;
                    } else if (key.startsWith("accent.")) {
                        // accent.calm.baseColor yields calm and baseColor; keys with no further
                        // dot after the accent name are ignored.
                        String[] parts = key.substring("accent.".length()).split("\\.", 2);
                        if (parts.length == 2) {
                            accentsData.computeIfAbsent(parts[0], k -> new HashMap<>()).put(parts[1], val);
                        }
                    }
                }
            }

            for (Map.Entry<String, Map<String, String>> accentEntry : accentsData.entrySet()) {
                String accentName = accentEntry.getKey();
                Map<String, String> data = accentEntry.getValue();
                Accent accent;
                // Same precedence as in migration: baseColor wins over the seven explicit fields.
                if (data.containsKey("baseColor")) {
                    int c = (int) Long.parseLong(data.get("baseColor").substring(2), 16);
                    accent = Accent.fromBaseColor(accentName, c);
                } else {
                    // Unlike migration, a missing field here throws NullPointerException out of
                    // the loop, and the outer catch discards the whole theme.
                    int accentColor = (int) Long.parseLong(data.get("accentColor").substring(2), 16);
                    int accentHoverColor = (int) Long.parseLong(data.get("accentHoverColor").substring(2), 16);
                    int accentDarkColor = (int) Long.parseLong(data.get("accentDarkColor").substring(2), 16);
                    int accentDarkHoverColor = (int) Long.parseLong(data.get("accentDarkHoverColor").substring(2), 16);
                    int bottomColor = (int) Long.parseLong(data.get("bottomColor").substring(2), 16);
                    int bottomHoverColor = (int) Long.parseLong(data.get("bottomHoverColor").substring(2), 16);
                    int outerBorderColor = (int) Long.parseLong(data.get("outerBorderColor").substring(2), 16);
                    accent = new Accent(accentName, accentHoverColor, accentColor, accentDarkHoverColor, accentDarkColor, bottomHoverColor, bottomColor, outerBorderColor);
                }
                theme.addAccent(accent);
            }

            // The default accent name is set only after all accents are added.
            if (defaultAccentName != null) {
                theme.setDefaultAccentName(defaultAccentName);
            }

            return theme;
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the NullPointerException and number-format failures from
            // accent parsing, as well as a too-short color value that makes substring throw.
            System.err.println("Could not load theme '" + themeName + "': " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Deletes a theme from disk
     */
    public static void deleteTheme(String themeName) {
        // The default theme file is protected by name; any other name is removed from disk only,
        // and ThemeManager is not touched here.
        if ("default".equals(themeName)) {
            System.err.println("Cannot delete default theme");
            return;
        }
        
        Path themeFile = themesDir().resolve(themeName + ".properties");
        try {
            // A theme with no file is not an error.
            Files.deleteIfExists(themeFile);
        } catch (IOException e) {
            System.err.println("Could not delete theme '" + themeName + "': " + e.getMessage());
        }
    }
    
    /**
     * Ensures a default theme exists with all properties defined
     */
    private static void ensureDefaultThemeExists() {
        // Runs only during startup loading, after the registered themes were found to lack one
        // named default.
        Path defaultThemeFile = themesDir().resolve("default.properties");
        
        if (Files.exists(defaultThemeFile)) {
            // Don't overwrite existing default theme
            return;
        }
        
        System.out.println("Creating default theme...");
        // Every ThemeColor set below is written out by saveTheme, so the generated file starts
        // with a complete color set.
        Theme defaultTheme = new Theme("default");
        
        // Set all theme properties for default theme
        defaultTheme.setColor(ThemeColor.background, 0xFF181818);  // Dark background
        defaultTheme.setColor(ThemeColor.innerBackground, 0xFF222222);  // Slightly lighter
        defaultTheme.setColor(ThemeColor.innerBorder, 0xFF333333);  // Subtle border
        defaultTheme.setColor(ThemeColor.innerBackgroundSelected, 0xFF555555);  // Selected background
        
        defaultTheme.setColor(ThemeColor.elementBackground, 0xFF2C2C2C);  // Element background
        defaultTheme.setColor(ThemeColor.elementBorder, 0xFF444444);  // Element border
        defaultTheme.setColor(ThemeColor.elementHoverBackground, 0xFF444444);  // Hover background
        defaultTheme.setColor(ThemeColor.elementHoverBorder, 0xFF9D9D9D);  // Hover border
        
        defaultTheme.setColor(ThemeColor.inClickableBackground, 0xFF181818);  // Clickable background
        defaultTheme.setColor(ThemeColor.inClickableBorder, 0xFF2C2C2C);  // Clickable border
        
        defaultTheme.setColor(ThemeColor.text, 0xFFFFFFFF);  // Primary text
        defaultTheme.setColor(ThemeColor.textDark, 0xFF888888);  // Dark secondary text
        defaultTheme.setColor(ThemeColor.textHover, 0xFFFFC800);  // Hover text
        
        defaultTheme.setColor(ThemeColor.globalOuterBorder, 0xFF101010);  // Outer border
        defaultTheme.setColor(ThemeColor.selection, 0x80FFFFFF);  // Selection
        defaultTheme.setColor(ThemeColor.cursor, 0xFFFFD94F);  // Cursor
        defaultTheme.setColor(ThemeColor.cursorAnimated, 0xFFFFD94F);  // Animated cursor
        
        defaultTheme.setColor(ThemeColor.syntaxComment, 0xFF6A9955);  // Comment
        defaultTheme.setColor(ThemeColor.syntaxGlobalVar, 0xFF4EC9B0);  // Global var
        defaultTheme.setColor(ThemeColor.syntaxLocalVar, 0xFF9CDCFE);  // Local var
        defaultTheme.setColor(ThemeColor.syntaxKeyword, 0xFFC586C0);  // Keyword
        defaultTheme.setColor(ThemeColor.syntaxString, 0xFFCE9178);  // String
        defaultTheme.setColor(ThemeColor.syntaxNumber, 0xFFB5CEA8);  // Number
        defaultTheme.setColor(ThemeColor.syntaxBoolean, 0xFF569CD6);  // Boolean
        defaultTheme.setColor(ThemeColor.syntaxKey, 0xFF9CDCFE);  // Key
        
        defaultTheme.setColor(ThemeColor.terminalStatusBar, 0xFF555555);  // Terminal status bar
        defaultTheme.setColor(ThemeColor.terminalText, 0xFFFFFFFF);  // Terminal text
        defaultTheme.setColor(ThemeColor.terminalTextInput, 0xFFFFC800);  // Terminal input
        defaultTheme.setColor(ThemeColor.terminalWarn, 0xFFFFA500);  // Terminal warning
        defaultTheme.setColor(ThemeColor.terminalError, 0xFFFF0000);  // Terminal error
        defaultTheme.setColor(ThemeColor.terminalInfo, 0xFF00FF00);  // Terminal info
        
        //add some basic and good-looking accents

        Accent defaultAccent = new Accent("default", 0xFFFFD94F,  0xFFFFC800,  0xFF523C19,  0xFF3B2D17,  0xFF3B2D17,  0xFF181818,  0xFF000000);
        defaultTheme.addAccent(defaultAccent);
        // Each Accent takes its seven colors in the constructor order shown in loadTheme: hover
        // before plain for the accent, dark and bottom pairs, then the outer border.
        Accent niceAccent = new Accent("nice",0xFFE4FF78, 0xFFD6F264, 0xFF0B5226,0xFF0B371C, 0xFF0B371C, 0xFF063016, 0xFF022216);
        defaultTheme.addAccent(niceAccent);
        Accent dangerAccent = new Accent("danger",0xFFF14B2F, 0xFFDF3E23, 0xFF660B11, 0xFF44070B, 0xFF44070B, 0xFF300507, 0xFF220305);
        defaultTheme.addAccent(dangerAccent);
        Accent calmAccent = new Accent("calm", 0xFF6CC4F1,  0xFF6CC4F1,  0xFF1D3B58, 0xFF17253B, 0xFF172C42, 0xFF0F1C30, 0xFF000000);
        defaultTheme.addAccent(calmAccent);

        // Set the default accent name
        defaultTheme.setDefaultAccentName("default");
        
        // Save the theme
        saveTheme(defaultTheme);
    }
    
    /**
     * Import a theme from a file.
     */
    public static Theme importTheme(Path path) {
        // A path that does not exist returns null without any notification, unlike a read or parse
        // failure.
        if (Files.exists(path)) {
            Properties props = new Properties();
            try (FileReader reader = new FileReader(path.toFile())) {
                props.load(reader);
                
                // The imported theme is named after the file, not after the comment that
                // exportTheme writes, so exporting theme dark to mine.properties imports as theme
                // mine.
                String themeName = path.getFileName().toString().replace(".properties", "");
                Theme theme = new Theme(themeName);
                Map<String, Map<String, String>> accentsData = new HashMap<>();
                String defaultAccentName = null;

                for (String key : props.stringPropertyNames()) {
                    String val = props.getProperty(key);
                    try {
                        // Parsing mirrors loadTheme, including the silent drop of a known color
                        // with a malformed value.
                        ThemeColor themeColor = ThemeColor.valueOf(key);
                        int color = (int) Long.parseLong(val.substring(2), 16);
                        theme.setColor(themeColor, color);
                    } catch (IllegalArgumentException e) {
                        if (key.equals("defaultAccent")) {
                            defaultAccentName = val;
                        } else if (key.startsWith("accent.")) {
                            String[] parts = key.substring("accent.".length()).split("\\.", 2);
                            if (parts.length == 2) {
                                accentsData.computeIfAbsent(parts[0], k -> new HashMap<>()).put(parts[1], val);
                            }
                        }
                    }
                }

                for (Map.Entry<String, Map<String, String>> accentEntry : accentsData.entrySet()) {
                    String accentName = accentEntry.getKey();
                    Map<String, String> data = accentEntry.getValue();
                    Accent accent;
                    if (data.containsKey("baseColor")) {
                        int c = (int) Long.parseLong(data.get("baseColor").substring(2), 16);
                        accent = Accent.fromBaseColor(accentName, c);
                    } else {
                        int accentColor = (int) Long.parseLong(data.get("accentColor").substring(2), 16);
                        int accentHoverColor = (int) Long.parseLong(data.get("accentHoverColor").substring(2), 16);
                        int accentDarkColor = (int) Long.parseLong(data.get("accentDarkColor").substring(2), 16);
                        int accentDarkHoverColor = (int) Long.parseLong(data.get("accentDarkHoverColor").substring(2), 16);
                        int bottomColor = (int) Long.parseLong(data.get("bottomColor").substring(2), 16);
                        int bottomHoverColor = (int) Long.parseLong(data.get("bottomHoverColor").substring(2), 16);
                        int outerBorderColor = (int) Long.parseLong(data.get("outerBorderColor").substring(2), 16);
                        accent = new Accent(accentName, accentHoverColor, accentColor, accentDarkHoverColor, accentDarkColor, bottomHoverColor, bottomColor, outerBorderColor);
                    }
                    theme.addAccent(accent);
                }

                if (defaultAccentName != null) {
                    theme.setDefaultAccentName(defaultAccentName);
                }

                // The theme is only returned: it is neither registered with ThemeManager nor saved
                // into the themes folder here.
                return theme;

            } catch (IOException | RuntimeException e) {
                // Failures surface to the user through a Notification instead of the console used
                // by the startup paths.
                new Notification("Import Failed", e.getMessage(), Notification.Type.ERROR);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Export a theme to a file.
     */
    public static void exportTheme(Theme theme, Path path) {
        // Writes the same layout as saveTheme, but to a caller-chosen path, so the file can be
        // read back by importTheme.
        Properties props = new Properties();
        
        for (Map.Entry<ThemeColor, Integer> entry : theme.getColors().entrySet()) {
            props.setProperty(entry.getKey().name(), String.format("0x%08X", entry.getValue()));
        }

        for (Accent accent : theme.getAccents().values()) {
            String prefix = "accent." + accent.getName() + ".";
            if (accent.getBaseColor() != null) {
                props.setProperty(prefix + "baseColor", String.format("0x%08X", accent.getBaseColor()));
            } else {
                props.setProperty(prefix + "accentColor", String.format("0x%08X", accent.getAccentColor()));
                props.setProperty(prefix + "accentHoverColor", String.format("0x%08X", accent.getAccentHoverColor()));
                props.setProperty(prefix + "accentDarkColor", String.format("0x%08X", accent.getAccentDarkColor()));
                props.setProperty(prefix + "accentDarkHoverColor", String.format("0x%08X", accent.getAccentDarkHoverColor()));
                props.setProperty(prefix + "bottomColor", String.format("0x%08X", accent.getBottomColor()));
                props.setProperty(prefix + "bottomHoverColor", String.format("0x%08X", accent.getBottomHoverColor()));
                props.setProperty(prefix + "outerBorderColor", String.format("0x%08X", accent.getOuterBorderColor()));
            }
        }
        
        // The theme name goes only into the header comment, which importTheme ignores.
        props.setProperty("defaultAccent", theme.getDefaultAccentName());
        
        try (FileWriter writer = new FileWriter(path.toFile())) {
            props.store(writer, "ReScreen Theme: " + theme.getName());
        } catch (IOException e) {
            // Write failures are reported to the user, and nothing is returned to the caller.
            new Notification("Export Failed", e.getMessage(), Notification.Type.ERROR);
        }
    }
}
