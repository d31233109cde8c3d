/*
 * Keeps the application's preferences as string key/value pairs in the Properties object and
 * config file path it inherits from ConfigManager. Each getter reads one key and falls back to a
 * default when the key is absent. Each setter writes the key back. Most setters change only memory
 * and wait for a later save() call. The Minecraft-asset setters instead save at once, re-run
 * apply() and then notify MinecraftAssetsManager, and the active-account setter saves at once. The
 * backdrop and staging-API setters also push the new value straight to the native window or the
 * BeldaVex singleton.
 */
package beldavex.rebase.config;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import beldavex.rebase.Rebase;
import beldavex.rebase.minecraft.assets.MinecraftAssetsManager;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.ConfigManager;
import beldavex.rescreen.util.windows.WindowsUtils;

/**
 * Depends on the inherited properties and configFile fields, which exist only after
 * super(applicationDir) has run, so every accessor here assumes the superclass constructor
 * finished.
 */
public class RebaseConfigManager extends ConfigManager {
    /**
     * Must name a real BackdropType constant, because getBackdropType's fallback calls valueOf on
     * it; if it didn't, the fallback itself would throw.
     */
    private static final String DEFAULT_BACKDROP_TYPE = "MICA";
    private static final boolean DEFAULT_USE_CUSTOM_EXPLORER = true;
    private static final boolean DEFAULT_AUTO_BACKUP_ENABLED = false;
    /**
     * 24 * 60 = 1440 minutes, so automatic backups default to once per day.
     */
    private static final int DEFAULT_AUTO_BACKUP_INTERVAL_MINUTES = 24 * 60;
    private static final int DEFAULT_AUTO_BACKUP_RETENTION_DAYS = 3;
    private static final boolean DEFAULT_LSP_ENABLED = true;
    private static final boolean DEFAULT_LSP_MANAGED_SUPPORT = true;
    private static final boolean DEFAULT_LSP_ASK_BEFORE_DOWNLOAD = true;
    private static final boolean DEFAULT_LSP_SHOW_SETUP_PROMPTS = true;
    private static final boolean DEFAULT_LSP_SHOW_STATUS_DETAILS = true;
    private static final boolean DEFAULT_LSP_SHOW_PROBLEM_SUMMARY = true;
    private static final boolean DEFAULT_LSP_WORKSPACE_SERVERS = false;
    private static final boolean DEFAULT_MC_ASSETS_ENABLED = true;
    private static final boolean DEFAULT_MC_ASSETS_MANAGED = true;
    private static final boolean DEFAULT_MC_ASSETS_AUTO_DOWNLOAD = true;
    private static final boolean DEFAULT_MC_ASSETS_ASK_BEFORE_DOWNLOAD = true;
    private static final String DEFAULT_MC_ASSETS_VERSION_TARGET = "latest-release";
    /**
     * Held as a constant because setActiveMinecraftAccountId removes this key instead of storing
     * an empty value, and both methods must use the same name.
     */
    private static final String ACTIVE_MINECRAFT_ACCOUNT_KEY = "minecraft.activeAccountId";

    public RebaseConfigManager(Path applicationDir) {
        super(applicationDir);
        // Apply staging toggle to BeldaVex manager on boot to match persisted preference
        BeldaVex.getInstance().setUseStagingApi(isUseStagingApi());
    }

    @Override
    public void save() {
        // FileWriter truncates the file, so every call rewrites all current keys in full rather
        // than appending; Properties.store also writes the header comment and a timestamp line.
        try (FileWriter writer = new FileWriter(configFile.toFile())) {
            properties.store(writer, "Rebase Shared Configuration");
        } catch (IOException e) {
            // A failed write is only logged. The in-memory values stay changed, and the caller
            // gets no error, so the next successful save writes them out.
            Rebase.get().log("Could not save config file: " + e.getMessage());
        }
    }

    @Override
    public void apply() {
        // Apply base settings first
        super.apply();
        // Skips the native call when Main.window is 0, for example when apply runs before a window
        // handle exists, and on non-Windows platforms.
        if (WindowsUtils.isWindows() && Main.window != 0) {
            WindowsUtils.setWindowBackdrop(Main.window, getBackdropType());
        }
    }

    public WindowsUtils.BackdropType getBackdropType() {
        String backdropTypeName = properties.getProperty("backdropType", DEFAULT_BACKDROP_TYPE);
        try {
            // valueOf needs the exact constant name with matching case, so a hand-edited value
            // such as "mica" is treated as unknown and falls back to the default.
            return WindowsUtils.BackdropType.valueOf(backdropTypeName);
        } catch (IllegalArgumentException e) {
            return WindowsUtils.BackdropType.valueOf(DEFAULT_BACKDROP_TYPE);
        }
    }

    /**
     * Changes only the in-memory value, so the choice is kept only if save() is called later. On
     * Windows the backdrop is applied to Main.window right away.
     */
    public void setBackdropType(WindowsUtils.BackdropType type) {
        properties.setProperty("backdropType", type.name());
        if (WindowsUtils.isWindows()) {
            long windowHandle = Main.window;
            WindowsUtils.setWindowBackdrop(windowHandle, type);
        }
    }

    public boolean isUseCustomExplorer() {
        // Boolean.parseBoolean returns true only for "true" in any letter case. A stored "yes" or
        // "1" therefore reads as false even though the default is true, and the same holds for
        // every boolean getter here.
        return Boolean.parseBoolean(properties.getProperty("useCustomExplorer", String.valueOf(DEFAULT_USE_CUSTOM_EXPLORER)));
    }

    public void setUseCustomExplorer(boolean useCustom) {
        properties.setProperty("useCustomExplorer", String.valueOf(useCustom));
    }

    // Update preferences
    public String getUpdateProjectId() {
        return properties.getProperty("update.projectId", "relaunched");
    }

    public void setUpdateProjectId(String projectId) {
        properties.setProperty("update.projectId", projectId);
    }

    public String getUpdateChannel() {
        return properties.getProperty("update.channel", "stable");
    }

    public void setUpdateChannel(String channel) {
        properties.setProperty("update.channel", channel);
    }

    public boolean isUpdateCheckOnStartup() {
        return Boolean.parseBoolean(properties.getProperty("update.checkOnStartup", "true"));
    }

    public void setUpdateCheckOnStartup(boolean enabled) {
        properties.setProperty("update.checkOnStartup", String.valueOf(enabled));
    }

    // UI preferences
    public String getExplorerSort() {
        return properties.getProperty("ui.explorerSort", "Name");
    }

    public void setExplorerSort(String sort) {
        properties.setProperty("ui.explorerSort", sort);
    }

    public boolean getExplorerRememberSort() {
        return Boolean.parseBoolean(properties.getProperty("ui.explorerRememberSort", "false"));
    }

    public void setExplorerRememberSort(boolean remember) {
        properties.setProperty("ui.explorerRememberSort", String.valueOf(remember));
    }

    /**
     * An empty string is the "nothing remembered yet" value, and callers see it until a sort name
     * has been written.
     */
    public String getExplorerLastSort() {
        return properties.getProperty("ui.explorerLastSort", "");
    }

    public void setExplorerLastSort(String sort) {
        properties.setProperty("ui.explorerLastSort", sort);
    }

    public boolean getExplorerSortPerTab() {
        return Boolean.parseBoolean(properties.getProperty("ui.explorerSortPerTab", "false"));
    }

    public void setExplorerSortPerTab(boolean perTab) {
        properties.setProperty("ui.explorerSortPerTab", String.valueOf(perTab));
    }

    public boolean getExplorerOpenOnDoubleClick() {
        return Boolean.parseBoolean(properties.getProperty("ui.explorerOpenOnDoubleClick", "true"));
    }

    public void setExplorerOpenOnDoubleClick(boolean openOnDoubleClick) {
        properties.setProperty("ui.explorerOpenOnDoubleClick", String.valueOf(openOnDoubleClick));
    }

    // Development / testing options
    public boolean isUseStagingApi() {
        return Boolean.parseBoolean(properties.getProperty("useStagingApi", "false"));
    }

    /**
     * The BeldaVex singleton changes at once, but the file changes only on a later save(). Until
     * then, a restart re-applies the previously saved value in the constructor.
     */
    public void setUseStagingApi(boolean useStaging) {
        properties.setProperty("useStagingApi", String.valueOf(useStaging));
        // Apply to BeldaVex manager immediately
        BeldaVex.getInstance().setUseStagingApi(useStaging);
    }

    public boolean isAutoBackupEnabled() {
        return Boolean.parseBoolean(properties.getProperty("backup.auto.enabled", String.valueOf(DEFAULT_AUTO_BACKUP_ENABLED)));
    }

    public void setAutoBackupEnabled(boolean enabled) {
        properties.setProperty("backup.auto.enabled", String.valueOf(enabled));
    }

    public int getAutoBackupIntervalMinutes() {
        // An absent, blank, unparsable or non-positive value never reaches callers as-is. See
        // parsePositiveInt: "abc" gives 1440 and "0" gives 1.
        return parsePositiveInt(properties.getProperty("backup.auto.intervalMinutes"), DEFAULT_AUTO_BACKUP_INTERVAL_MINUTES);
    }

    public void setAutoBackupIntervalMinutes(int minutes) {
        // Clamps to at least 1, so setAutoBackupIntervalMinutes(0) or -10 stores "1". Together
        // with the getter's clamp, a value below 1 can't be read back.
        properties.setProperty("backup.auto.intervalMinutes", String.valueOf(Math.max(1, minutes)));
    }

    public int getAutoBackupRetentionDays() {
        return parsePositiveInt(properties.getProperty("backup.auto.retentionDays"), DEFAULT_AUTO_BACKUP_RETENTION_DAYS);
    }

    public void setAutoBackupRetentionDays(int days) {
        properties.setProperty("backup.auto.retentionDays", String.valueOf(Math.max(1, days)));
    }

    public String getResourceBrowserLastProvider(String loaderKey) {
        // Normalizes the loader key so that lookups ignore letter case: null or blank maps to
        // "default", and "Fabric" reads "ui.resourceBrowser.lastProvider.fabric". Locale.ROOT
        // keeps the lowercasing the same in every locale.
        String key = loaderKey == null || loaderKey.isBlank() ? "default" : loaderKey.toLowerCase(Locale.ROOT);
        return properties.getProperty("ui.resourceBrowser.lastProvider." + key, "");
    }

    public void setResourceBrowserLastProvider(String loaderKey, String providerName) {
        // A null or blank provider is ignored and the previous value stays, so this method cannot
        // clear a stored provider.
        if (providerName == null || providerName.isBlank()) return;
        String key = loaderKey == null || loaderKey.isBlank() ? "default" : loaderKey.toLowerCase(Locale.ROOT);
        properties.setProperty("ui.resourceBrowser.lastProvider." + key, providerName);
    }

    public Path getApplicationDir() {
        // Derived from the config file's location rather than stored, so it is whatever directory
        // holds configFile.
        return configFile.getParent();
    }

    public boolean isLspEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.enabled", String.valueOf(DEFAULT_LSP_ENABLED)));
    }

    public void setLspEnabled(boolean enabled) {
        properties.setProperty("ui.lsp.enabled", String.valueOf(enabled));
    }

    public boolean isLspManagedSupportEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.managedSupport", String.valueOf(DEFAULT_LSP_MANAGED_SUPPORT)));
    }

    public void setLspManagedSupportEnabled(boolean enabled) {
        properties.setProperty("ui.lsp.managedSupport", String.valueOf(enabled));
    }

    public boolean isLspAskBeforeDownload() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.askBeforeDownload", String.valueOf(DEFAULT_LSP_ASK_BEFORE_DOWNLOAD)));
    }

    public void setLspAskBeforeDownload(boolean enabled) {
        properties.setProperty("ui.lsp.askBeforeDownload", String.valueOf(enabled));
    }

    public boolean isLspShowSetupPrompts() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.showSetupPrompts", String.valueOf(DEFAULT_LSP_SHOW_SETUP_PROMPTS)));
    }

    public void setLspShowSetupPrompts(boolean enabled) {
        properties.setProperty("ui.lsp.showSetupPrompts", String.valueOf(enabled));
    }

    public boolean isLspShowStatusDetails() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.showStatusDetails", String.valueOf(DEFAULT_LSP_SHOW_STATUS_DETAILS)));
    }

    public void setLspShowStatusDetails(boolean enabled) {
        properties.setProperty("ui.lsp.showStatusDetails", String.valueOf(enabled));
    }

    public boolean isLspShowProblemSummary() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.showProblemSummary", String.valueOf(DEFAULT_LSP_SHOW_PROBLEM_SUMMARY)));
    }

    public void setLspShowProblemSummary(boolean enabled) {
        properties.setProperty("ui.lsp.showProblemSummary", String.valueOf(enabled));
    }

    public boolean isLspWorkspaceServersEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.lsp.workspaceServers", String.valueOf(DEFAULT_LSP_WORKSPACE_SERVERS)));
    }

    public void setLspWorkspaceServersEnabled(boolean enabled) {
        properties.setProperty("ui.lsp.workspaceServers", String.valueOf(enabled));
    }

    public boolean isMinecraftAssetsEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.mcassets.enabled", String.valueOf(DEFAULT_MC_ASSETS_ENABLED)));
    }

    public void setMinecraftAssetsEnabled(boolean enabled) {
        // Each asset setter follows the same order: store, persist, re-apply the whole config
        // (which also re-sets the window backdrop on Windows), then notify. MinecraftAssetsManager
        // is told only after the new value is in memory and written to disk.
        properties.setProperty("ui.mcassets.enabled", String.valueOf(enabled));
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public boolean isMinecraftAssetsManagedEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.mcassets.managed", String.valueOf(DEFAULT_MC_ASSETS_MANAGED)));
    }

    public void setMinecraftAssetsManagedEnabled(boolean enabled) {
        properties.setProperty("ui.mcassets.managed", String.valueOf(enabled));
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public boolean isMinecraftAssetsAutoDownloadEnabled() {
        return Boolean.parseBoolean(properties.getProperty("ui.mcassets.autoDownload", String.valueOf(DEFAULT_MC_ASSETS_AUTO_DOWNLOAD)));
    }

    public void setMinecraftAssetsAutoDownloadEnabled(boolean enabled) {
        properties.setProperty("ui.mcassets.autoDownload", String.valueOf(enabled));
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public boolean isMinecraftAssetsAskBeforeDownload() {
        return Boolean.parseBoolean(properties.getProperty("ui.mcassets.askBeforeDownload", String.valueOf(DEFAULT_MC_ASSETS_ASK_BEFORE_DOWNLOAD)));
    }

    public void setMinecraftAssetsAskBeforeDownload(boolean enabled) {
        properties.setProperty("ui.mcassets.askBeforeDownload", String.valueOf(enabled));
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public String getMinecraftAssetsVersionTarget() {
        return properties.getProperty("ui.mcassets.versionTarget", DEFAULT_MC_ASSETS_VERSION_TARGET);
    }

    public void setMinecraftAssetsVersionTarget(String versionTarget) {
        // Null or blank resets to "latest-release", and other input is trimmed, so "  1.20.1 " is
        // stored as "1.20.1".
        String normalized = versionTarget == null || versionTarget.isBlank()
                ? DEFAULT_MC_ASSETS_VERSION_TARGET
                : versionTarget.trim();
        properties.setProperty("ui.mcassets.versionTarget", normalized);
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public String getMinecraftAssetsResolvedVersion() {
        return properties.getProperty("ui.mcassets.resolvedVersion", "");
    }

    public void setMinecraftAssetsResolvedVersion(String resolvedVersion) {
        // Null is stored as an empty string, the same value the getter returns when nothing has
        // been resolved.
        properties.setProperty("ui.mcassets.resolvedVersion", resolvedVersion == null ? "" : resolvedVersion.trim());
        save();
        apply();
        MinecraftAssetsManager.notifyConfigurationChanged();
    }

    public Properties getProperties() {
        // Returns the live object, not a copy. Writes made through it skip the normalization in
        // the setters and are persisted by the next save().
        return properties;
    }

    public String getActiveMinecraftAccountId() {
        return properties.getProperty(ACTIVE_MINECRAFT_ACCOUNT_KEY, "");
    }

    public void setActiveMinecraftAccountId(String accountId) {
        // A null or blank id removes the key, so the getter then returns "". The method saves but
        // doesn't call apply() or notify anyone.
        if (accountId == null || accountId.isBlank()) {
            properties.remove(ACTIVE_MINECRAFT_ACCOUNT_KEY);
        } else {
            properties.setProperty(ACTIVE_MINECRAFT_ACCOUNT_KEY, accountId);
        }
        save();
    }

    private int parsePositiveInt(String value, int fallback) {
        // A missing key arrives here as null because the callers pass no default to getProperty.
        if (value == null || value.isBlank()) {
            return fallback;
        }

        try {
            // The value is trimmed first because Integer.parseInt rejects surrounding spaces. " 90
            // " gives 90, "-5" is clamped to 1, and text that overflows int, such as
            // "99999999999", throws and returns the fallback.
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
