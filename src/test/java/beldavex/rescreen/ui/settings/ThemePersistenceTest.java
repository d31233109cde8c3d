package beldavex.rescreen.ui.settings;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.Theme;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

class ThemePersistenceTest {
    @TempDir
    Path appDir;

    private Path previousAppDir;

    /**
     * Each test points Config.applicationDir at its own temporary folder, so themes are read and
     * written there. The previous value is put back afterwards for the tests that follow.
     */
    @BeforeEach
    void appFolder() {
        previousAppDir = Config.applicationDir;
        Config.applicationDir = appDir;
    }

    @AfterEach
    void restore() {
        Config.applicationDir = previousAppDir;
    }

    private static Theme ocean() {
        Theme theme = new Theme("Ocean");
        theme.setColor(ThemeColor.background, 0xFF10304A);
        theme.setColor(ThemeColor.text, 0xFFE0F0FF);
        theme.setColor(ThemeColor.selection, 0x8040A0FF);
        // "default" gives all seven colours, while "reef" derives them from one base colour, so
        // the round trip covers both kinds of accent.
        theme.addAccent(new Accent("default", 0xFF11, 0xFF22, 0xFF33, 0xFF44, 0xFF55, 0xFF66, 0xFF77));
        theme.addAccent(Accent.fromBaseColor("reef", 0xFF40E0A0));
        // The default accent is the second one added, so a reload that fell back to the first
        // accent would fail here.
        theme.setDefaultAccentName("reef");
        return theme;
    }

    private static List<Object> accentColours(Accent a) {
        // This is the name and every colour in a fixed order, so a single assertEquals compares a
        // whole accent.
        return List.of(a.getName(), String.valueOf(a.getBaseColor()), a.getAccentColor(), a.getAccentHoverColor(),
                a.getAccentDarkColor(), a.getAccentDarkHoverColor(), a.getBottomColor(), a.getBottomHoverColor(),
                a.getOuterBorderColor());
    }

    private static void assertSameTheme(Theme expected, Theme actual) {
        assertEquals(expected, actual); // name and colours
        // Theme equality covers only the name and colours, so the default accent and the accents
        // are checked on their own.
        assertEquals(expected.getDefaultAccentName(), actual.getDefaultAccentName());
        assertEquals(expected.getAccents().keySet(), actual.getAccents().keySet());
        for (Accent accent : expected.getAccents().values()) {
            assertEquals(accentColours(accent), accentColours(actual.getAccent(accent.getName())));
        }
    }

    @Test
    void exportedThemeImportsEqual() throws Exception {
        Path file = Files.createDirectories(appDir.resolve("exports")).resolve("Ocean.properties");
        Theme theme = ocean();

        ThemePersistence.exportTheme(theme, file);
        Theme imported = ThemePersistence.importTheme(file);

        assertNotNull(imported);
        assertSameTheme(theme, imported);
        // Importing a file that does not exist gives null rather than throwing.
        assertNull(ThemePersistence.importTheme(appDir.resolve("missing.properties")));
    }

    @Test
    void themesAreStoredUnderTheAppFolder() {
        ThemePersistence.loadThemesAndAccents(); // creates themes/ in the app folder
        assertTrue(Files.isDirectory(appDir.resolve("themes")));

        Theme theme = ocean();
        ThemePersistence.saveTheme(theme);
        assertTrue(Files.isRegularFile(appDir.resolve("themes/Ocean.properties")));
        assertSameTheme(theme, ThemePersistence.loadTheme("Ocean"));

        ThemePersistence.deleteTheme("Ocean");
        assertFalse(Files.exists(appDir.resolve("themes/Ocean.properties")));
        assertNull(ThemePersistence.loadTheme("Ocean"));

        ThemePersistence.saveTheme(new Theme("default"));
        ThemePersistence.deleteTheme("default"); // the default theme is never deleted
        assertTrue(Files.isRegularFile(appDir.resolve("themes/default.properties")));
    }

    @Test
    void aThemeWithAnIncompleteAccentIsSkippedAtStart() throws Exception {
        Path themes = Files.createDirectories(appDir.resolve("themes"));
        // Accent "x" has only one of its colours, which makes the theme incomplete.
        Files.writeString(themes.resolve("Broken.properties"), "accent.x.accentColor=0xFF000000\n");

        assertDoesNotThrow(ThemeManager::loadConfiguration); // what ThemeManager.init() runs at start

        // Loading goes on past the broken file and leaves that theme out.
        assertNull(ThemeManager.getTheme("Broken"));
    }
}
