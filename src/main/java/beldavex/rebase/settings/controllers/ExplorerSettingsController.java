/*
 * Builds one "File Explorer" settings group with five options bound to RebaseConfigManager getters
 * and setters. Only the custom explorer toggle calls save() right after setting its value; the
 * other options only call their setters.
 */
package beldavex.rebase.settings.controllers;

import java.util.List;

import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.options.ConfigOption;

/**
 * Requires RebaseConfigManager, because the explorer accessors exist only on that type.
 */
public class ExplorerSettingsController {
    private final RebaseConfigManager configManager;

    public ExplorerSettingsController(RebaseConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Returns a single-element immutable list holding the File Explorer group.
     */
    public List<Setting> getSettings() {
        Setting.Builder explorerBuilder = new Setting.Builder("File Explorer");
        
        explorerBuilder.addOption(ConfigOption.<Boolean>builder("Use Custom File Explorer")
                .description("Enable the integrated custom file explorer implementation.")
                .bind(configManager::isUseCustomExplorer, val -> { configManager.setUseCustomExplorer(val); configManager.save(); })
                .defaultValue(true)
                .build());

        explorerBuilder.addOption(ConfigOption.<String>builder("Default Sort")
                .description("Set the default sort order for files.")
                .options(List.of("Name", "Modified", "Size", "-Name", "-Modified", "-Size"))
                .bind(configManager::getExplorerSort, configManager::setExplorerSort)
                .defaultValue("Name")
                .build());

        explorerBuilder.addOption(ConfigOption.<Boolean>builder("Remember Last Sort")
                .description("Use the last selected sort when reopening the explorer.")
                .bind(configManager::getExplorerRememberSort, configManager::setExplorerRememberSort)
                .defaultValue(false)
                .build());

        explorerBuilder.addOption(ConfigOption.<Boolean>builder("Sort Per Tab")
                .description("When enabled each tab keeps its own sort mode. Disabled means one global sort across all tabs.")
                .bind(configManager::getExplorerSortPerTab, configManager::setExplorerSortPerTab)
                .defaultValue(false)
                .build());

        explorerBuilder.addOption(ConfigOption.<Boolean>builder("Open On Double Click")
                .description("Require double click to open files and folders.")
                .bind(configManager::getExplorerOpenOnDoubleClick, configManager::setExplorerOpenOnDoubleClick)
                .defaultValue(true)
                .build());

        return List.of(explorerBuilder.build());
    }
}
