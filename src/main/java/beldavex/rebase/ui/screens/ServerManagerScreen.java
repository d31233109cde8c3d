/*
 * Builds the home screen's scrolling list and the header buttons that lead to the other screens
 * and popups. refreshInstances rebuilds the whole list from the instance manager, the per-host
 * connection text in hostStatus and the last fetched hosted servers. Host discovery, the
 * hosted-server fetch, instance state changes and sign-in events all finish through execute before
 * they touch widgets, and most of them end in a rebuild. init registers the auth and instance
 * listeners and removed unregisters them. Every rebuild, and removed, first detaches the
 * per-instance state listeners left by the previous build.
 */
package beldavex.rebase.ui.screens;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.beldavex.AuthStateListener;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.resource.ResourceType;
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
import beldavex.rebase.ui.screens.resources.ResourceBrowserScreen;
import beldavex.rebase.util.Executors;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.desktop.DesktopBounds;
import beldavex.rescreen.ui.desktop.DesktopMetrics;
import beldavex.rescreen.ui.desktop.DesktopShellScreen;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.screens.DoodleJumpOverlay;
import beldavex.rescreen.ui.screens.SpaceScreen;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.settings.SettingsScreenFactory;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * The home: every server (local ones, then each SSH host's) as a row that opens its details, and the header
 * that opens the app's other screens. In desktop mode it is the desktop, its header the taskbar at the bottom.
 * SSH hosts are added from the header and edited or removed from their rows; on opening, the home connects to each
 * host and lists the servers found in its ~/servers.
 */
public class ServerManagerScreen extends DesktopShellScreen implements DesktopWindowBehaviorProvider {
    /** The marketplace the browser shows first, managed from here. */
    private static final String DEFAULT_MARKETPLACE = "resync-extensions";

    /**
     * One state listener per listed instance, kept so unwatchInstances can detach it; without
     * this, each rebuild would add listeners that keep updating rows already thrown away.
     */
    private final Map<Instance, Consumer<InstanceState>> stateListeners = new HashMap<>();
    /** Per host id: "Connecting...", "Connected" or why it is not. */
    private final Map<String, String> hostStatus = new ConcurrentHashMap<>();
    /**
     * Created in init and null before it, which is why the async callbacks check it before
     * rebuilding.
     */
    private Container instancesContainer;
    /** A server listed from elsewhere (a modpack installed as a new server) shows at once. */
    private final Runnable instancesListener = () -> execute(this::refreshInstances);
    /** The signed-in account's BeldaVex-hosted servers, as last fetched. */
    private List<ServerModels.ClientServerView> hostedServers = List.of();
    /** Signing in lists the hosted servers; signing out hides them. */
    private final AuthStateListener authListener = new AuthStateListener() {
        @Override
        public void onLogin(String email) {
            // Only starts the fetch; the list is rebuilt when the fetch completes.
            loadHostedServers();
        }

        @Override
        public void onLogout() {
            // hostedServers is kept, but the BeldaVex section is only built while signed in, so a
            // rebuild is enough to hide it.
            execute(ServerManagerScreen.this::refreshInstances);
        }

        @Override
        public void onSessionExpired() {
            // An expired session is handled exactly like a sign-out.
            onLogout();
        }
    };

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
        // The taskbar is set up before the header buttons are added, then attached afterwards with
        // the count of left buttons.
        if (Config.desktopMode) setupDesktopTaskbar(DesktopMetrics.DEFAULT_TASKBAR_HEIGHT);
        // The new-server popup gets refreshInstances to relist and browseModpacks for installing a
        // modpack as a server.
        header().addLeft("plus.png", () -> CreateInstancePopup.open(this::refreshInstances, this::browseModpacks), "New Server")
                .addLeft("folder.png", () -> beldavex.rebase.ui.screens.instance.ImportInstancesPopup.open(this::refreshInstances), "Import")
                .addLeft("settings.png", () -> client.setScreen(createSettings()), "Settings")
                .addLeft("user.png", () -> client.setScreen(new BeldaVexLoginScreen(this, null)), "BeldaVex Sign-in")
                .addLeft("download.png", () -> client.setScreen(new MarketplaceBrowserScreen(this)), "Marketplace")
                .addLeft("edit.png", () -> client.setScreen(new MarketplaceManageScreen(this, DEFAULT_MARKETPLACE)), "Manage Marketplace")
                .addLeft("report.png", () -> client.setScreen(new FeedbackBrowserScreen(this, Rebase.get().getName().toLowerCase())), "Feedback")
                .addLeft("bell.png", () -> client.setScreen(new InboxScreen(this)), "Inbox")
                .addLeft("circle.png", () -> client.setScreen(new PixelArtEditorScreen(this, new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB))), "New Pixel Art")
                .addLeft("map.png", () -> client.setScreen(new SpaceScreen()), "Space")
                .addLeft("up.png", () -> client.addOverlay(new DoodleJumpOverlay()), "Doodle Jump")
                .addLeft("link.png", () -> openHostPopup(null), "Add SSH Host");
        header().build();
        if (Config.desktopMode) attachDesktopTaskbar(header().leftButtons.size());

        // In desktop mode the list fills the desktop's content area; otherwise it takes the full
        // width below the header.
        DesktopBounds.Bounds area = Config.desktopMode
                ? desktopBounds().content()
                : new DesktopBounds.Bounds(0, header().getHeaderSize(), width, height - header().getHeaderSize());
        // A 5-pixel margin on every side, hence 10 taken from each dimension.
        instancesContainer = createContainer("instances", area.x() + 5, area.y() + 5, area.width() - 10, area.height() - 10);
        instancesContainer.layout(new ManagedLayout()).columns(1).padding(5).scrolling(true);
        setActiveContainer(instancesContainer);
        refreshInstances();
        // Only hosts without a status entry are contacted; hostStatus survives a second init on
        // the same screen, so a desktop-mode switch does not reconnect hosts already tried.
        for (RemoteHost host : Rebase.get().getInstanceManager().getRemoteHosts()) {
            if (!hostStatus.containsKey(host.hostId)) connect(host);
        }
        // Removing before adding keeps a repeated init from registering this same listener object
        // twice.
        BeldaVex.getInstance().removeListener(authListener);
        BeldaVex.getInstance().addListener(authListener);
        Rebase.get().getInstanceManager().removeListener(instancesListener);
        Rebase.get().getInstanceManager().addListener(instancesListener);
        // When already signed in, onLogin will not fire, so the hosted servers are fetched here.
        if (BeldaVex.getInstance().isAuthenticated()) loadHostedServers();
    }

    /** Rebuilds the list: the local servers, then each remote host (a row that edits it) with its servers. */
    private void refreshInstances() {
        // Listeners are detached before the rows are cleared, so none is left pointing at a
        // discarded row.
        unwatchInstances();
        instancesContainer.clearWidgets();
        InstanceManager manager = Rebase.get().getInstanceManager();
        addGroup(new MarkdownWidget("## Local", 0, 0, 200, 20), manager.getLocalInstances());
        for (RemoteHost host : manager.getRemoteHosts()) {
            // A host never contacted has no status, and its row then shows only user@address:port.
            String status = hostStatus.getOrDefault(host.hostId, "");
            addGroup(new MountableButtonWidget.Builder(host.name)
                    .description(host.getUser() + "@" + host.getIp() + ":" + host.getPort() + (status.isEmpty() ? "" : " - " + status))
                    .onClick(() -> openHostPopup(host))
                    .build(), manager.getRemoteInstances(host));
        }
        // Hosted servers are listed only while signed in.
        if (BeldaVex.getInstance().isAuthenticated()) {
            instancesContainer.addWidget(new MarkdownWidget("## BeldaVex", 0, 0, 200, 20));
            instancesContainer.addWidget(new MountableButtonWidget.Builder("New Hosted Server")
                    .description("A modpack on a BeldaVex plan, bought at checkout")
                    .onClick(() -> client.setScreen(new ResourceBrowserScreen(this, null, ResourceType.MODPACK, true, null, true)))
                    .build());
            if (hostedServers.isEmpty()) instancesContainer.addWidget(new MarkdownWidget("No hosted servers.", 0, 0, 200, 18));
            for (ServerModels.ClientServerView server : hostedServers) {
                instancesContainer.addWidget(new MountableButtonWidget.Builder(server.name)
                        .description(server.loader + " " + server.version + " - " + server.ip + ":" + server.port)
                        .onClick(() -> openHosted(server))
                        .build());
            }
        }
        // Positions are laid out once, after every widget has been added.
        instancesContainer.updateWidgetPositions();
    }

    private void addGroup(AnimatedWidget title, List<Instance> instances) {
        instancesContainer.addWidget(title);
        if (instances.isEmpty()) {
            instancesContainer.addWidget(new MarkdownWidget("No servers yet.", 0, 0, 200, 18));
        }
        for (Instance instance : instances) {
            MountableButtonWidget row = new MountableButtonWidget.Builder(instance.getName())
                    .description(describe(instance))
                    .onClick(() -> client.setScreen(new ServerDetailsScreen(this, instance)))
                    .build();
            // State changes are passed through execute before the row is touched, and the
            // description is recomputed from the instance rather than from the state argument.
            Consumer<InstanceState> listener = state -> execute(() -> row.setDescription(describe(instance)));
            instance.addStateListener(listener);
            stateListeners.put(instance, listener);
            instancesContainer.addWidget(row);
        }
    }

    /** Server type, version and state, e.g. "Paper 1.21.4 - Running". */
    private static String describe(Instance instance) {
        String state = instance.getState().name();
        // The enum name is title-cased, e.g. STOPPED becomes "Stopped".
        return instance.getModLoader() + " " + instance.getVersionId() + " - " + state.charAt(0) + state.substring(1).toLowerCase();
    }

    /** Modpacks to install as a new server on this computer ({@code host} null) or on that SSH host. */
    private void browseModpacks(RemoteHost host) {
        client.setScreen(new ResourceBrowserScreen(this, null, ResourceType.MODPACK, true, host));
    }

    /** Connects to the host and lists the servers found there that are not listed yet; the host row tells how it went. */
    private void connect(RemoteHost host) {
        hostStatus.put(host.hostId, "Connecting...");
        // Discovery runs on the IO executor; its IOException is wrapped because a Supplier cannot
        // throw checked exceptions.
        CompletableFuture.supplyAsync(() -> {
            try {
                return Rebase.get().getInstanceManager().discoverRemoteInstances(host);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Executors.IO).whenComplete((found, error) -> execute(() -> {
            // rootMessage looks past the CompletionException wrapper to the underlying reason.
            hostStatus.put(host.hostId, error == null ? "Connected" : "Not connected: " + rootMessage(error));
            if (instancesContainer != null) refreshInstances();
        }));
    }

    private void loadHostedServers() {
        // On failure the list falls back to empty, so the section shows "No hosted servers." along
        // with the error notice.
        BeldaVex.getInstance().getApi().getServers().whenComplete((servers, error) -> execute(() -> {
            if (error != null) new Notification("BeldaVex Servers Not Loaded", rootMessage(error), Notification.Type.ERROR);
            hostedServers = servers != null ? servers : List.of();
            if (instancesContainer != null) refreshInstances();
        }));
    }

    /** Opens the hosted server's instance, first keeping a local record of it (the API gives no file access). */
    private void openHosted(ServerModels.ClientServerView server) {
        InstanceManager manager = Rebase.get().getInstanceManager();
        // Looked up by the server's identifier, so a second open reuses the record added the first
        // time.
        Instance hosted = manager.getHostedInstance(server.identifier);
        if (hosted == null) {
            hosted = new Instance(server.name, server.version != null ? server.version : "", "");
            // The record's folder is the instance id under the instances directory.
            hosted.setPath(manager.getInstancesDir().resolve(hosted.getInstanceId()).toString());
            hosted.setImported(true);
            // The identifier goes into a mutable copy, since Map.of gives a map that cannot be
            // changed.
            hosted.setBackendConfig(new BackendConfig("BELDAVEX", new HashMap<>(Map.of("identifier", server.identifier))));
            try {
                manager.addInstance(hosted);
            } catch (IOException e) {
                // If the record cannot be saved, nothing is opened and the home stays shown.
                new Notification("Server Not Added", e.getMessage(), Notification.Type.ERROR);
                return;
            }
        }
        client.setScreen(new ServerDetailsScreen(this, hosted));
    }

    /** Adds an SSH host ({@code editing} null) or edits that one: address, port, user, and a password or a key. */
    private void openHostPopup(RemoteHost editing) {
        // Editing changes the listed host object itself; adding starts from a new one.
        RemoteHost host = editing != null ? editing : new RemoteHost();
        boolean useKey = "KEY".equals(host.getAuthMode());
        TextInputWidget name = input("Name shown here (default user@address)", host.name);
        TextInputWidget address = input("Host name or IP address", host.getIp());
        TextInputWidget port = input("22", String.valueOf(host.getPort()));
        TextInputWidget user = input("User", host.getUser());
        // The password field always starts empty; when editing, leaving it empty keeps the stored
        // password.
        TextInputWidget password = input(editing != null ? "Unchanged" : "Password", "");
        TextInputWidget keyPath = input("~/.ssh/id_ed25519 (default: the first key in ~/.ssh)", host.getKeyPath());
        TextInputWidget passphrase = input("None (kept for this session only)", host.getKeyPassphrase());
        // A one-element holder so the dropdown callback and buttons, created before the popup
        // exists, can reach it; showSignInRows ignores the still-empty slot.
        PopupWidget[] popup = new PopupWidget[1];
        DropDownWidget<String> auth = new DropDownWidget.Builder<>(List.of("Password", "Key")).selectedItem(useKey ? "Key" : "Password")
                .onSelectionChanged(choice -> showSignInRows(popup[0], "Key".equals(choice))).size(200, 20).build();
        PopupWidget.Builder builder = new PopupWidget.Builder(editing != null ? "Edit SSH Host" : "Add SSH Host")
                .setResizable(false).enableCollapseOnClose(false).setExpandWithDropdowns(true)
                .addRow("Name", true, 20, name)
                .addRow("Address", true, 20, address)
                .addRow("Port", true, 20, port)
                .addRow("User", true, 20, user)
                .addRow("Sign In With", true, 20, auth)
                .addRow("password", "Password", true, 20, password)
                .addRow("key", "Key File", true, 20, keyPath)
                .addRow("passphrase", "Key Passphrase", true, 20, passphrase)
                .addIconButton("Save", "save.png", () -> {
                    String ip = address.getText().trim();
                    String login = user.getText().trim();
                    // parsePort gives -1 for anything not a port, which fails the check below.
                    int portNumber = parsePort(port.getText());
                    if (ip.isEmpty() || login.isEmpty() || portNumber < 0) {
                        new Notification("Missing Host Details", "Give the address, a port from 1 to 65535 and the user.", Notification.Type.WARN);
                        return;
                    }
                    boolean key = "Key".equals(auth.getSelectedItem());
                    // A blank name defaults to login@address, e.g. "root@myhost".
                    host.name = name.getText().isBlank() ? login + "@" + ip : name.getText().trim();
                    host.setIp(ip);
                    host.setPort(portNumber);
                    host.setUser(login);
                    host.setAuthMode(key ? "KEY" : "PASSWORD");
                    host.setKeyPath(keyPath.getText().isBlank() ? null : keyPath.getText().trim());
                    // The passphrase is not trimmed, since spaces may belong to it; empty means
                    // none.
                    host.setTemporaryKeyPassphrase(passphrase.getText().isEmpty() ? null : passphrase.getText());
                    try {
                        if (editing == null) Rebase.get().getInstanceManager().addRemoteHost(host);
                        else Rebase.get().getInstanceManager().updateRemoteHost(host);
                    } catch (IOException e) {
                        new Notification("Host Not Saved", e.getMessage(), Notification.Type.ERROR);
                        return;
                    }
                    // Stored under the host id, so only once the host has one; a key replaces the password
                    if (key) host.setPassword(null);
                    else if (!password.getText().isEmpty()) host.setPassword(password.getText());
                    // connect marks the host "Connecting..." before the rebuild, so the new row
                    // shows that at once.
                    popup[0].hide();
                    connect(host);
                    refreshInstances();
                });
        if (editing != null) builder.addIconButton("Remove Host", "delete.png", () -> {
            // Hidden first: the overlay brings the clicked popup to the front, over one opened by its click
            popup[0].hide();
            confirmRemove(host);
        });
        popup[0] = builder.build();
        showSignInRows(popup[0], useKey);
        popup[0].show();
    }

    private void confirmRemove(RemoteHost host) {
        PopupWidget[] confirm = new PopupWidget[1];
        confirm[0] = new PopupWidget.Builder("Remove " + host.name).setResizable(false)
                .addMarkdown("", "Its servers are no longer listed here. Their files stay on the host.", 30)
                .addIconButton("Remove", "delete.png", () -> {
                    // The host's status is dropped and the list rebuilt even if removal failed,
                    // and the rebuild lists whatever hosts the manager still has.
                    confirm[0].hide();
                    try {
                        Rebase.get().getInstanceManager().removeRemoteHost(host);
                    } catch (IOException e) {
                        new Notification("Host Not Removed", e.getMessage(), Notification.Type.ERROR);
                    }
                    hostStatus.remove(host.hostId);
                    refreshInstances();
                })
                .build();
        confirm[0].show();
    }

    /**
     * Null while the popup is still being built, when the dropdown's callback can already run.
     */
    private static void showSignInRows(PopupWidget popup, boolean key) {
        if (popup == null) return;
        popup.setRowVisibility("password", !key);
        popup.setRowVisibility("key", key);
        popup.setRowVisibility("passphrase", key);
    }

    private static TextInputWidget input(String placeholder, String text) {
        // Null text becomes empty so the widget always gets a string.
        return new TextInputWidget.Builder().placeholder(placeholder).text(text == null ? "" : text).build();
    }

    /** 1 to 65535, else -1. */
    private static int parsePort(String text) {
        try {
            int port = Integer.parseInt(text.trim());
            // " 25565 " gives 25565; "0", "70000" and "abc" give -1.
            return port > 0 && port < 65536 ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String rootMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }

    private SettingsScreen createSettings() {
        RebaseConfigManager config = Rebase.get().getConfigManager();
        ThemeController themes = new ThemeController();
        // Insertion order is kept, so tabs appear in the order they are put here.
        Map<String, Supplier<List<Setting>>> tabs = new LinkedHashMap<>();
        tabs.put("Appearance", new AppearanceSettingsController(config)::getSettings);
        // Themes and Accents share one controller.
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
        // Each stored listener is removed from the instance it was added to.
        stateListeners.forEach(Instance::removeStateListener);
        stateListeners.clear();
    }

    @Override
    public void onDesktopModeChanged(boolean enabled) {
        // Rebuilds the screen, header and list for the new mode by running init again.
        init();
    }

    /** The desktop left in front once its last window closes takes the presence back to the home. */
    @Override
    public void onDesktopWindowActivated() {
        Rebase.get().getDiscordRpcService().setHomeActive("Server Manager");
    }

    @Override
    public void removed() {
        // Stops all three kinds of listener from updating a screen that is no longer shown.
        unwatchInstances();
        BeldaVex.getInstance().removeListener(authListener);
        Rebase.get().getInstanceManager().removeListener(instancesListener);
        super.removed();
    }
}
