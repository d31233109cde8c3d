/*
 * Builds the settings tab for language-server support. It has three sections: boolean options
 * bound to the config manager, a managed-support card with install, open and remove buttons, and a
 * static list of supported languages. The card's badge, description, icon and click action are
 * computed from the LspManager when getSettings runs. They stay fixed until refreshLspSettings
 * asks the current SettingsScreen to rebuild its "LSP" tab. Removing support calls that refresh
 * directly, and installing passes it to LspManager as a callback. Each controller constructs its
 * own LspManager from the config's application directory.
 */
package beldavex.rebase.settings.controllers;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.ui.screens.editor.lsp.LspManager;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Notification;

public class LspSettingsController {
    private final RebaseConfigManager configManager;
    private final LspManager lspManager;

    public LspSettingsController(RebaseConfigManager configManager) {
        // A null argument falls back to the global Rebase config manager. The next line reads the
        // resolved field rather than the parameter, so it must run after this assignment.
        this.configManager = configManager != null ? configManager : Rebase.get().getConfigManager();
        this.lspManager = new LspManager(this.configManager.getApplicationDir());
    }

    public List<Setting> getSettings() {
        Setting.Builder generalBuilder = new Setting.Builder("LSP");

        // Each option reads and writes its value through the config manager's getter and setter
        // pair.
        ConfigOption<Boolean> lspEnabled = ConfigOption.<Boolean>builder("Enable LSP")
                .description("Enable language servers for supported editors.")
                .bind(configManager::isLspEnabled, configManager::setLspEnabled)
                .defaultValue(true)
                .build();
        generalBuilder.addOption(lspEnabled);

        // The two option objects are kept in locals so later options can name them in dependsOn.
        // This forms a chain: the download and prompt options hang off managedSupport, which
        // itself hangs off lspEnabled.
        ConfigOption<Boolean> managedSupport = ConfigOption.<Boolean>builder("Managed Support")
                .description("Allow Rebase to install and manage shared LSP support.")
                .bind(configManager::isLspManagedSupportEnabled, configManager::setLspManagedSupportEnabled)
                .defaultValue(true)
                .dependsOn(lspEnabled)
                .build();
        generalBuilder.addOption(managedSupport);

        generalBuilder.addOption(ConfigOption.<Boolean>builder("Ask Before Download")
                .description("Prompt before downloading managed LSP support.")
                .bind(configManager::isLspAskBeforeDownload, configManager::setLspAskBeforeDownload)
                .defaultValue(true)
                .dependsOn(managedSupport)
                .build());

        generalBuilder.addOption(ConfigOption.<Boolean>builder("Prompt When Needed")
                .description("Show setup prompts when managed support is needed.")
                .bind(configManager::isLspShowSetupPrompts, configManager::setLspShowSetupPrompts)
                .defaultValue(true)
                .dependsOn(managedSupport)
                .build());

        // This is the only option here whose default is false.
        generalBuilder.addOption(ConfigOption.<Boolean>builder("Workspace Servers")
                .description("Run language servers inside the workspace (node_modules, .venv): trusted projects only.")
                .bind(configManager::isLspWorkspaceServersEnabled, configManager::setLspWorkspaceServersEnabled)
                .defaultValue(false)
                .dependsOn(lspEnabled)
                .build());

        generalBuilder.addOption(ConfigOption.<Boolean>builder("Show Status Details")
                .description("Show richer LSP status details inside the editor status bar.")
                .bind(configManager::isLspShowStatusDetails, configManager::setLspShowStatusDetails)
                .defaultValue(true)
                .dependsOn(lspEnabled)
                .build());

        generalBuilder.addOption(ConfigOption.<Boolean>builder("Show Problem Summary")
                .description("Show diagnostic counts inside the editor status bar.")
                .bind(configManager::isLspShowProblemSummary, configManager::setLspShowProblemSummary)
                .defaultValue(true)
                .dependsOn(lspEnabled)
                .build());

        Setting.Builder supportBuilder = new Setting.Builder("Managed Support");
        // The card is built once per getSettings call, so it reflects the install state at that
        // moment until the tab is rebuilt.
        supportBuilder.addRow("", true, false, 30, new Widget[]{createManagedSupportWidget()});

        Setting.Builder languagesBuilder = new Setting.Builder("Supported Languages");
        languagesBuilder.addRow("Shared Support", true, 20);
        languagesBuilder.addRow("JavaScript, TypeScript, JSON, YAML, Python", true, 20);

        // The sections are returned in display order: general options, the support card, then the
        // language list.
        return List.of(generalBuilder.build(), supportBuilder.build(), languagesBuilder.build());
    }

    private MountableButtonWidget createManagedSupportWidget() {
        // Both flags are read once and shared by the badge and the description, so the two agree
        // on the same snapshot.
        boolean installed = lspManager.isManagedSupportInstalled();
        boolean runtimeInstalled = lspManager.isManagedRuntimeInstalled();
        String hiddenText = resolveSupportBadge(installed, runtimeInstalled);
        String description = resolveSupportDescription(installed, runtimeInstalled);

        // When support is installed, this button shows the reload icon and a repair hint, but it
        // still runs the same install routine.
        SquareButtonWidget installButton = new SquareButtonWidget.Builder()
                .imagePath(installed ? "reload.png" : "download.png")
                .hint(installed ? "Repair Support" : "Install Support")
                .onClick(this::installManagedSupport)
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        SquareButtonWidget openButton = new SquareButtonWidget.Builder()
                .imagePath("explorer.png")
                .hint("Open Support Dir")
                .onClick(this::openManagedSupportDir)
                .build();

        SquareButtonWidget removeButton = new SquareButtonWidget.Builder()
                .imagePath("delete.png")
                .hint("Remove Support")
                .onClick(this::removeManagedSupport)
                .accentType(ThemeManager.getAccent("danger"))
                .build();

        // Clicking the card body opens the support directory when support is installed, and starts
        // an install otherwise.
        MountableButtonWidget widget = new MountableButtonWidget.Builder("Shared LSP Support")
                .hiddenText(hiddenText)
                .description(description)
                .onClick(installed ? this::openManagedSupportDir : this::installManagedSupport)
                .addButton(installButton)
                .addButton(openButton)
                .addButton(removeButton)
                .build();

        // The accent is assigned on the built widget's field rather than through the builder.
        widget.accentType = installed ? ThemeManager.getAccent("nice") : ThemeManager.getDefaultAccent();
        return widget;
    }

    /**
     * Checks run in priority order: global switch, managed switch, installed flag, then the
     * "typescript" provisioning state. For example, with both switches on, support not installed
     * and state FAILED, the result is "Error". For any state not listed, it shows "Runtime" if the
     * runtime exists and "Missing" if not.
     */
    private String resolveSupportBadge(boolean installed, boolean runtimeInstalled) {
        if (!configManager.isLspEnabled()) {
            return "Off";
        }
        if (!configManager.isLspManagedSupportEnabled()) {
            return "Disabled";
        }
        if (installed) {
            return "Ready";
        }
        return switch (lspManager.getProvisionState("typescript")) {
            case INSTALLING -> "Installing";
            case WAITING_CONSENT -> "Setup";
            case FAILED -> "Error";
            case DECLINED -> "Later";
            case READY -> "Ready";
            default -> runtimeInstalled ? "Runtime" : "Missing";
        };
    }

    private String resolveSupportDescription(boolean installed, boolean runtimeInstalled) {
        // A non-blank provisioning detail for "typescript" wins over every other case, even when
        // LSP is globally disabled.
        String detail = lspManager.getProvisionDetail("typescript");
        if (detail != null && !detail.isBlank()) {
            return detail;
        }
        if (!configManager.isLspEnabled()) {
            return "LSP is disabled globally.";
        }
        if (!configManager.isLspManagedSupportEnabled()) {
            return "Managed support is disabled. Local servers can still be used when available.";
        }
        if (installed) {
            return "Managed shared support is ready for JavaScript, TypeScript, JSON, YAML, and Python.";
        }
        if (runtimeInstalled) {
            return "Managed Node runtime is ready. Shared LSP packages are not installed yet.";
        }
        return "Install managed shared support for JavaScript, TypeScript, JSON, YAML, and Python.";
    }

    private void installManagedSupport() {
        Screen current = ScreenManager.getInstance().getCurrentScreen();
        // If the current screen is not a ReScreen, null is passed as the screen argument instead.
        ReScreen screen = current instanceof ReScreen reScreen ? reScreen : null;
        lspManager.installManagedSupport(screen, this::refreshLspSettings, true);
    }

    private void removeManagedSupport() {
        lspManager.removeManagedSupport();
        // The notification and refresh follow unconditionally once removeManagedSupport returns.
        new Notification("LSP Setup", "Managed support removed", Notification.Type.INFO);
        refreshLspSettings();
    }

    private void openManagedSupportDir() {
        Path dir = lspManager.getManagedSupportDir();
        try {
            // The directory is created first so that it can be opened even before anything is
            // installed. If it already exists, this does nothing.
            Files.createDirectories(dir);
            // The AWT Desktop route is tried first, and the return skips the OS-specific fallback.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(dir.toFile());
                return;
            }

            // The fallback picks a launcher by substring of os.name. A missing property becomes
            // the empty string, which matches neither test and so ends up at xdg-open.
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", dir.toString()});
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", dir.toString()});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", dir.toString()});
            }
        } catch (IOException e) {
            new Notification("Open Failed", e.getMessage(), Notification.Type.ERROR);
        }
    }

    private void refreshLspSettings() {
        Screen current = ScreenManager.getInstance().getCurrentScreen();
        // The refresh only happens when the settings screen is currently shown. Otherwise nothing
        // changes until getSettings builds the card again.
        if (current instanceof SettingsScreen settingsScreen) {
            settingsScreen.refreshTab("LSP");
        }
    }
}
