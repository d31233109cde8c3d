package beldavex.rebase.ui.screens;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.settings.controllers.AppearanceSettingsController;
import beldavex.rebase.settings.controllers.BeldaVexAccountSettingsController;
import beldavex.rebase.settings.controllers.ExplorerSettingsController;
import beldavex.rebase.settings.controllers.JavaManagerController;
import beldavex.rebase.settings.controllers.LspSettingsController;
import beldavex.rebase.settings.controllers.PresetSettingsController;
import beldavex.rebase.settings.controllers.ThemeController;
import beldavex.rebase.settings.controllers.WindowSettingsController;
import beldavex.rebase.ui.screens.auth.BeldaVexLoginScreen;
import beldavex.rebase.ui.screens.feedback.FeedbackBrowserScreen;
import beldavex.rebase.ui.screens.instance.CreateInstancePopup;
import beldavex.rebase.ui.screens.instance.ServerDetailsScreen;
import beldavex.rebase.ui.screens.marketplace.MarketplaceBrowserScreen;
import beldavex.rebase.ui.screens.marketplace.MarketplaceManageScreen;
import beldavex.rebase.ui.screens.notification.InboxScreen;
import beldavex.rebase.ui.screens.pixelart.PixelArtEditorScreen;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.desktop.DesktopBounds;
import beldavex.rescreen.ui.desktop.DesktopMetrics;
import beldavex.rescreen.ui.desktop.DesktopShellScreen;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.screens.DoodleJumpOverlay;
import beldavex.rescreen.ui.screens.SpaceScreen;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.settings.SettingsScreenFactory;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;

/**
 * The home: every server (local ones, then each SSH host's) as a row that opens its details, and the header
 * that opens the app's other screens. In desktop mode it is the desktop, its header the taskbar at the bottom.
 */
public class ServerManagerScreen extends DesktopShellScreen {
    /** The marketplace the browser shows first, managed from here. */
    private static final String DEFAULT_MARKETPLACE = "resync-extensions";

    private final Map<Instance, Consumer<InstanceState>> stateListeners = new HashMap<>();
    private Container instancesContainer;

    @Override
    public String getDesktopAppIconPath() {
        return "remotely.png";
    }

    /** The home is the desktop itself, never a window. */
    @Override
    public boolean shouldForceSuperScreen() {
        return true;
    }

    @Override
    public void init() {
        super.init();
        Main.setTitle(Rebase.get().getName());
        Rebase.get().getDiscordRpcService().setHomeActive("Server Manager");
        if (Config.desktopMode) setupDesktopTaskbar(DesktopMetrics.DEFAULT_TASKBAR_HEIGHT);
        header().addLeft("plus.png", () -> CreateInstancePopup.open(this::refreshInstances), "New Server")
                .addLeft("settings.png", () -> client.setScreen(createSettings()), "Settings")
                .addLeft("user.png", () -> client.setScreen(new BeldaVexLoginScreen(this, null)), "BeldaVex Sign-in")
                .addLeft("download.png", () -> client.setScreen(new MarketplaceBrowserScreen(this)), "Marketplace")
                .addLeft("edit.png", () -> client.setScreen(new MarketplaceManageScreen(this, DEFAULT_MARKETPLACE)), "Manage Marketplace")
                .addLeft("report.png", () -> client.setScreen(new FeedbackBrowserScreen(this, Rebase.get().getName().toLowerCase())), "Feedback")
                .addLeft("bell.png", () -> client.setScreen(new InboxScreen(this)), "Inbox")
                .addLeft("circle.png", () -> client.setScreen(new PixelArtEditorScreen(this, new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB))), "New Pixel Art")
                .addLeft("map.png", () -> client.setScreen(new SpaceScreen()), "Space")
                .addLeft("up.png", () -> client.addOverlay(new DoodleJumpOverlay()), "Doodle Jump");
        header().build();
        if (Config.desktopMode) attachDesktopTaskbar(header().leftButtons.size());

        DesktopBounds.Bounds area = Config.desktopMode
                ? desktopBounds().content()
                : new DesktopBounds.Bounds(0, header().getHeaderSize(), width, height - header().getHeaderSize());
        instancesContainer = createContainer("instances", area.x() + 5, area.y() + 5, area.width() - 10, area.height() - 10);
        instancesContainer.layout(new ManagedLayout()).columns(1).padding(5).scrolling(true);
        setActiveContainer(instancesContainer);
        refreshInstances();
    }

    /** Rebuilds the list: the local servers, then each remote host's under its name. */
    private void refreshInstances() {
        unwatchInstances();
        instancesContainer.clearWidgets();
        InstanceManager manager = Rebase.get().getInstanceManager();
        addGroup("Local", manager.getLocalInstances());
        for (RemoteHost host : manager.getRemoteHosts()) {
            addGroup(host.name + " (" + host.getUser() + "@" + host.getIp() + ")", manager.getRemoteInstances(host));
        }
        instancesContainer.updateWidgetPositions();
    }

    private void addGroup(String title, List<Instance> instances) {
        instancesContainer.addWidget(new MarkdownWidget("## " + title, 0, 0, 200, 20));
        if (instances.isEmpty()) {
            instancesContainer.addWidget(new MarkdownWidget("No servers yet.", 0, 0, 200, 14));
        }
        for (Instance instance : instances) {
            MountableButtonWidget row = new MountableButtonWidget.Builder(instance.getName())
                    .description(describe(instance))
                    .onClick(() -> client.setScreen(new ServerDetailsScreen(this, instance)))
                    .build();
            Consumer<InstanceState> listener = state -> execute(() -> row.setDescription(describe(instance)));
            instance.addStateListener(listener);
            stateListeners.put(instance, listener);
            instancesContainer.addWidget(row);
        }
    }

    /** Server type, version and state, e.g. "Paper 1.21.4 - Running". */
    private static String describe(Instance instance) {
        String state = instance.getState().name();
        return instance.getModLoader() + " " + instance.getVersionId() + " - " + state.charAt(0) + state.substring(1).toLowerCase();
    }

    private SettingsScreen createSettings() {
        RebaseConfigManager config = Rebase.get().getConfigManager();
        ThemeController themes = new ThemeController();
        Map<String, Supplier<List<Setting>>> tabs = new LinkedHashMap<>();
        tabs.put("Appearance", new AppearanceSettingsController(config)::getSettings);
        tabs.put("Themes", themes::getThemeSettings);
        tabs.put("Accents", themes::getAccentSettings);
        tabs.put("Window", new WindowSettingsController(null, config)::getSettings);
        tabs.put("Explorer", new ExplorerSettingsController(config)::getSettings);
        tabs.put("Java", new JavaManagerController()::getSettings);
        tabs.put("LSP", new LspSettingsController(config)::getSettings);
        tabs.put("Presets", new PresetSettingsController(this)::getSettings);
        tabs.put("Account", new BeldaVexAccountSettingsController()::getSettings);
        return SettingsScreenFactory.create(this, tabs);
    }

    private void unwatchInstances() {
        stateListeners.forEach(Instance::removeStateListener);
        stateListeners.clear();
    }

    @Override
    public void onDesktopModeChanged(boolean enabled) {
        init();
    }

    @Override
    public void removed() {
        unwatchInstances();
        super.removed();
    }
}
