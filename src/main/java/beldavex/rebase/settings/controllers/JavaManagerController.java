/*
 * Builds the Java runtime sections of the settings screen and runs their install and rescan
 * actions. getSettings reads runtimes from the shared JavaManager, splits them into managed and
 * scanned sections, then adds one section for each remote host known to the InstanceManager.
 * Buttons in those sections start asynchronous installs or scans. Each completion or error hands
 * its notification to ScreenManager.execute, and refreshJavaSettings then asks every open settings
 * screen to refresh its "Java" tab.
 */
package beldavex.rebase.settings.controllers;

import java.util.ArrayList;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.java.JavaManager;
import beldavex.rebase.java.JavaRuntime;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Notification;

public class JavaManagerController {
    /**
     * Taken once from Rebase in the constructor; every section, popup and callback below goes
     * through this same instance.
     */
    private final JavaManager javaManager;

    public JavaManagerController() {
        javaManager = Rebase.get().getJavaManager();
    }

    public List<Setting> getSettings() {
        Setting.Builder managedBuilder = new Setting.Builder(Rebase.get().getName() + " Java Runtimes");
        Setting.Builder detectedBuilder = new Setting.Builder("Scanned Java Runtimes");

        // The managed and scanned filters are complementary, so a runtime lands in exactly one of
        // the two sections, provided both getRuntimes calls return the same list.
        List<JavaRuntime> managedRuntimes = javaManager.getRuntimes().stream()
                .filter(JavaRuntime::isManaged)
                .toList();

        for (JavaRuntime runtime : managedRuntimes) {
            // Each runtime gets its own 30-high row with an empty label and a single widget, so
            // rows follow the order of getRuntimes.
            managedBuilder.addRow("", true, false, 30, new Widget[]{createRuntimeWidget(runtime)});
        }

        // Install Java Button
        MountableButtonWidget installButton = new MountableButtonWidget.Builder("Install New Java")
                .description("Download New Java Version")
                .hiddenText("Provided By Adoptium")
                .onClick(this::showInstallPopup)
                .build();
        installButton.accentType = ThemeManager.getAccent("nice");
        // Added after the runtime rows, so the install button is always last. The managed section
        // has no empty-state row, so with no managed runtimes it holds only this button.
        managedBuilder.addRow("", true, false, 30, new Widget[]{installButton});

        List<JavaRuntime> systemRuntimes = javaManager.getRuntimes().stream()
                .filter(r -> !r.isManaged())
                .toList();

        // Unlike the managed section, an empty scanned list gets a 20-high text placeholder
        // instead of nothing.
        if (systemRuntimes.isEmpty()) {
            detectedBuilder.addRow("No system runtimes detected.", true, 20);
        } else {
            for (JavaRuntime runtime : systemRuntimes) {
                detectedBuilder.addRow("", true, false, 30, new Widget[]{createRuntimeWidget(runtime)});
            }
        }

        // Section order is managed, scanned, then one section per remote host in the order
        // getRemoteHosts returns them.
        List<Setting> settings = new ArrayList<>();
        settings.add(managedBuilder.build());
        settings.add(detectedBuilder.build());

        for (RemoteHost host : InstanceManager.getInstance().getRemoteHosts()) {
            settings.add(createRemoteHostSetting(host));
        }

        return settings;
    }

    /**
     * Display-only card with no click handler: the runtime's name is the title and its path is the
     * description.
     */
    private MountableButtonWidget createRuntimeWidget(JavaRuntime runtime) {
        return new MountableButtonWidget.Builder(runtime.getName())
                .description(runtime.getPath())
                .build();
    }

    private Setting createRemoteHostSetting(RemoteHost host) {
        Setting.Builder builder = new Setting.Builder("SSH Java Runtimes - " + host.name);

        // Shows whatever the manager currently holds for this host; the list only changes after
        // the Refresh button's scan completes and the tab is refreshed.
        List<JavaRuntime> runtimes = javaManager.getRemoteRuntimes(host);
        if (runtimes.isEmpty()) {
            builder.addRow("No remote runtimes detected.", true, 20);
        } else {
            for (JavaRuntime runtime : runtimes) {
                builder.addRow("", true, false, 30, new Widget[]{createRuntimeWidget(runtime)});
            }
        }

        // Refresh Button
        MountableButtonWidget refreshButton = new MountableButtonWidget.Builder("Refresh Remote Java")
                .description(host.getIp())
                .onClick(() -> {
                    // Posted right away on the click, before the scan starts, so the user sees
                    // feedback while the future is pending.
                    new Notification("Remote Java", "Scanning " + host.name, Notification.Type.INFO);
                    // The thenRun callback may run on whichever thread completes the future, so
                    // the notification and tab refresh are passed to ScreenManager.execute rather
                    // than run directly.
                    javaManager.refreshRemoteRuntimes(host).thenRun(() -> {
                        ScreenManager.getInstance().execute(() -> {
                            new Notification("Remote Java", "Scan Complete For " + host.name, Notification.Type.SUCCESS);
                            refreshJavaSettings();
                        });
                    }).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Remote Java Error", "Failed To Scan: " + e.getMessage(), Notification.Type.ERROR));
                        // exceptionally must return a value of the stage's type, and null is the
                        // only value a Void stage has; the error is fully handled by the
                        // notification.
                        return null;
                    });
                })
                .build();
        refreshButton.accentType = ThemeManager.getAccent("nice");

        // Install Button
        MountableButtonWidget installButton = new MountableButtonWidget.Builder("Install Remote Java")
                .description(host.getIp())
                .hiddenText("Provided By Adoptium")
                .onClick(() -> showRemoteInstallPopup(host))
                .build();
        installButton.accentType = ThemeManager.getAccent("nice");

        // Refresh and install rows come after the runtime rows or the placeholder, so they stay at
        // the bottom of each host section.
        builder.addRow("", true, false, 30, new Widget[]{refreshButton});
        builder.addRow("", true, false, 30, new Widget[]{installButton});

        return builder.build();
    }

    // Install Java Popup
    private void showInstallPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Install Java Runtime")
                .size(240, 120)
                .setResizable(false);

        // Offered versions are fixed here, with 21 preselected; the remote popup uses the same
        // list but preselects 25.
        List<Integer> versions = List.of(8, 11, 16, 17, 21, 22, 25);
        DropDownWidget<Integer> versionDropdown = new DropDownWidget.Builder<>(versions)
                .displayFunction(v -> "Java " + v)
                .selectedItem(21)
                .size(150, 18)
                .build();

        SquareButtonWidget installButton = new SquareButtonWidget.Builder()
                .imagePath("download.png")
                .onClick(() -> {
                    Integer version = versionDropdown.getSelectedItem();
                    // Guards against the dropdown having no selection, so nothing is started and
                    // the popup stays open.
                    if (version == null) {
                        new Notification("Error", "Please Select Java Version.", Notification.Type.ERROR);
                        return;
                    }
                    // Reached through the builder because the popup variable is declared further
                    // down and cannot be referenced inside this lambda; hiding it first stops a
                    // second click while the download runs.
                    builder.getWidget().setVisible(false);
                    new Notification("Java Installation", "Download Started For " + version, Notification.Type.INFO);

                    // Same completion pattern as the remote scan: success and failure both hop
                    // back through ScreenManager.execute before touching the UI.
                    javaManager.installJavaRuntime(version).thenRun(() -> {
                        ScreenManager.getInstance().execute(() -> {
                            new Notification("Success!", "Java " + version + " Was Installed.", Notification.Type.SUCCESS);
                            refreshJavaSettings();
                        });
                    }).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Error While Installing Java", "Failed To Install: " + e.getMessage(), Notification.Type.ERROR));
                        return null;
                    });
                })
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        builder.addRow("Select Version", true, 20, versionDropdown, installButton);

        PopupWidget popup = builder.build();
        // Attached only to the current screen, not to any desktop window, and shown straight after
        // it is added.
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /**
     * Mirrors showInstallPopup, but is wider, preselects 25, names the host in its notifications
     * and calls installRemoteJavaRuntime with the host.
     */
    private void showRemoteInstallPopup(RemoteHost host) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Install Remote Java")
                .size(260, 120)
                .setResizable(false);

        List<Integer> versions = List.of(8, 11, 16, 17, 21, 22, 25);
        DropDownWidget<Integer> versionDropdown = new DropDownWidget.Builder<>(versions)
                .displayFunction(v -> "Java " + v)
                .selectedItem(25)
                .size(150, 18)
                .build();

        SquareButtonWidget installButton = new SquareButtonWidget.Builder()
                .imagePath("download.png")
                .onClick(() -> {
                    Integer version = versionDropdown.getSelectedItem();
                    if (version == null) {
                        new Notification("Error", "Please Select Java Version.", Notification.Type.ERROR);
                        return;
                    }
                    // Hidden before the remote install starts for the same reason as the local
                    // popup.
                    builder.getWidget().setVisible(false);
                    new Notification("Remote Java Installation", "Download Started For " + host.name, Notification.Type.INFO);

                    javaManager.installRemoteJavaRuntime(host, version).thenRun(() -> {
                        ScreenManager.getInstance().execute(() -> {
                            new Notification("Success!", "Java " + version + " Was Installed On " + host.name, Notification.Type.SUCCESS);
                            refreshJavaSettings();
                        });
                    }).exceptionally(e -> {
                        ScreenManager.getInstance().execute(() -> new Notification("Error While Installing Java", "Failed To Install: " + e.getMessage(), Notification.Type.ERROR));
                        return null;
                    });
                })
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        builder.addRow("Select Version", true, 20, versionDropdown, installButton);

        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /** Refreshes the Java tab of the settings shown, as the current screen or (desktop mode) in a window. */
    private void refreshJavaSettings() {
        ScreenManager screens = ScreenManager.getInstance();
        // Collects the current screen plus, when the desktop windows overlay exists, the screen of
        // each window, so a settings screen open in a window is refreshed too.
        List<Screen> shown = new ArrayList<>();
        shown.add(screens.getCurrentScreen());
        if (screens.getDesktopWindowsOverlay() != null) {
            for (ScreenWindowWidget window : screens.getDesktopWindowsOverlay().getWindows()) shown.add(window.getScreen());
        }
        for (Screen screen : shown) {
            // The instanceof pattern skips screens that are not settings screens, including a null
            // current screen, so no null check is needed.
            if (screen instanceof SettingsScreen settings) settings.refreshTab("Java");
        }
    }
}
