/*
 * Builds one "Window Properties" settings group of fullscreen, width and height options. Each
 * option's getter and setter lambdas read and write either the shared config manager or a single
 * instance. Which one is fixed at construction.
 */
package beldavex.rebase.settings.controllers;

import java.util.List;

import beldavex.rebase.instance.Instance;
import beldavex.rescreen.config.ConfigManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.options.ConfigOption;

public class WindowSettingsController {

    private final Instance instance;
    private final ConfigManager configManager;
    private final boolean isGlobal;

    public WindowSettingsController(Instance instance, ConfigManager configManager) {
        this.instance = instance;
        this.configManager = configManager;
        // A null instance selects global mode, in which every lambda uses configManager and never
        // touches instance.
        this.isGlobal = (instance == null);
    }

    public List<Setting> getSettings() {
        Setting.Builder general = new Setting.Builder("Window Properties");

        // Global-mode labels get a "Default " prefix, so the width option is named "Default Window
        // Width".
        String lbl = isGlobal ? "Default " : "";

        general.addOption(ConfigOption.<Boolean>builder(lbl + "Fullscreen")
                .description("Launch in fullscreen mode.")
                .bind(
                        () -> isGlobal ? configManager.getWindowX() == -2 : instance.isFullscreen(),
                        val -> { if (isGlobal) configManager.setWindowX(val ? -2 : -1); else instance.setFullscreen(val); }
                )
                .defaultValue(false)
                .build());

        general.addOption(ConfigOption.<Integer>builder(lbl + "Window Width")
                .description("Initial width of the window.")
                .bind(
                        () -> isGlobal ? configManager.getWindowWidth() : instance.getWindowWidth(),
                        val -> { if (isGlobal) configManager.setWindowWidth(val); else instance.setWindowWidth(val); }
                )
                .defaultValue(854)
                .build());

        general.addOption(ConfigOption.<Integer>builder(lbl + "Window Height")
                .description("Initial height of the window.")
                .bind(
                        () -> isGlobal ? configManager.getWindowHeight() : instance.getWindowHeight(),
                        val -> { if (isGlobal) configManager.setWindowHeight(val); else instance.setWindowHeight(val); }
                )
                .defaultValue(480)
                .build());

        // Returns a single group holding all three options.
        return List.of(general.build());
    }
}
