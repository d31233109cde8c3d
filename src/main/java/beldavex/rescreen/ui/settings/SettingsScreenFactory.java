package beldavex.rescreen.ui.settings;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;

/** Builds the global Settings screen from the tabs the product gives it. */
public final class SettingsScreenFactory {
    private SettingsScreenFactory() {
    }

    /**
     * One tab per entry, in the map's order: the tab name and the supplier of its settings (called when the tab
     * is first shown and again on {@link SettingsScreen#refreshTab}). Save applies the pending changes, then writes
     * config.properties and applies it.
     */
    public static SettingsScreen create(Screen parent, Map<String, Supplier<List<Setting>>> tabs) {
        // No close action, so closing only returns to the parent screen.
        return new SettingsScreen(parent, "Settings", tabs, SettingsScreenFactory::saveConfig, null);
    }

    /**
     * Called after every Setting has applied its changes, so the file is written with the new
     * values.
     */
    private static void saveConfig() {
        Config.configManager.save();
        Config.configManager.apply();
    }
}
