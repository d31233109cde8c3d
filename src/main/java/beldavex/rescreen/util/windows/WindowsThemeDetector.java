/*
 * Reports dark mode only when the current user's AppsUseLightTheme registry value exists and
 * equals 0. A missing value, any other number, or a registry or native-library failure gives
 * false, so light is the default.
 */
package beldavex.rescreen.util.windows;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/** Reads the app theme (light/dark) the user chose in Windows' personalisation settings. */
public class WindowsThemeDetector {
    private static final String PERSONALIZE_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
    private static final String APPS_USE_LIGHT_THEME = "AppsUseLightTheme";

    public boolean isDark() {
        try {
            // Checking first makes a missing value return light instead of throwing.
            if (!Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, PERSONALIZE_KEY, APPS_USE_LIGHT_THEME)) {
                return false;
            }
            return Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, PERSONALIZE_KEY, APPS_USE_LIGHT_THEME) == 0;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
