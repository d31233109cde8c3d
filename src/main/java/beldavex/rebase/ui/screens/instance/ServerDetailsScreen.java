/*
 * Shows one server instance as tabs for its console, players, settings and installed resources,
 * under a header that shows its state and opens its other screens. Start first checks the server's
 * health and, from the result, reinstalls a missing jar, asks for the EULA or launches; Stop goes
 * through the backend's console API. pendingAction marks a start or stop in progress: it blocks
 * new ones, replaces the state text and disables both buttons. tick polls resource usage while the
 * server is up and, for a local server without a ready terminal, asks the local controller every
 * two seconds whether it ended.
 */
package beldavex.rebase.ui.screens.instance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.backend.feature.ResourceUsageFeature;
import beldavex.rebase.feature.FeatureResolver;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.screens.explorer.FileExplorerScreen;
import beldavex.rebase.ui.screens.resources.InstanceResourcesView;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.localcontrol.LifecycleManager;
import beldavex.rebase.localcontrol.LocalServerControllerClient;
import beldavex.rebase.localcontrol.LocalServerControllerModels;
import beldavex.rebase.settings.controllers.BeldaVexBackupSettingsController;
import beldavex.rebase.settings.controllers.VersionSettingsController;
import beldavex.rebase.settings.controllers.WindowSettingsController;
import beldavex.rebase.ui.screens.git.GitControlScreen;
import beldavex.rebase.ui.widgets.TerminalWidget;
import beldavex.rebase.util.Executors;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.layout.FillLayout;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreenFactory;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * A server instance: its console (the terminal of the running server, a command line, start and stop), its version
 * and window settings, and openers of the instance's other screens. The state in the header is the instance's state
 * as {@link LifecycleManager} resolves it, from the console lines that reach the instance's state parser through its
 * terminal listener.
 */
public class ServerDetailsScreen extends InstanceDetailsScreen implements DesktopWindowBehaviorProvider {
    /**
     * Height of the command line; the output gets the rest of the console less this and a 3-pixel
     * gap.
     */
    private static final int COMMAND_HEIGHT = 18;
    /**
     * Interval in milliseconds shared by the local status check and the usage poll.
     */
    private static final long STATUS_CHECK_MS = 2000L;

    private IconButton stateLabel;
    private IconButton startButton;
    private IconButton stopButton;
    private Container console;
    private TerminalWidget terminal;
    private TextInputWidget commandInput;
    /**
     * Label of the start or stop step in progress ("Checking", "Starting", "Stopping"), or null
     * when there is none; while it is set, start and stop return at once.
     */
    private String pendingAction;
    private long nextStatusCheck;
    private long nextUsagePoll;
    /**
     * Usage text appended to the state label while the server counts as running; empty until the
     * first poll.
     */
    private String usage = "";
    /**
     * Kept so its event listener can be closed when the tab builds a new one or the screen is
     * removed.
     */
    private InstanceResourcesView resourcesView;

    public ServerDetailsScreen(Screen parent, Instance instance) {
        super(parent, instance);
    }

    @Override
    public String getDesktopAppId() {
        return "server-details";
    }

    @Override
    public String getDesktopAppTitle() {
        return "Terminal";
    }

    @Override
    public void init() {
        super.init();
        Main.setTitle("Remotely | " + instance.getName());
        Rebase.get().getDiscordRpcService().setInstanceActive(instance, "Console");
        // Hosted servers have no console here, so only other servers look for a server that is
        // already running.
        if (!hosted()) attachRunningServer();
    }

    /** Its window brought or left in front takes the presence back to this server. */
    @Override
    public void onDesktopWindowActivated() {
        Rebase.get().getDiscordRpcService().setInstanceActive(instance, "Console");
    }

    /** A BeldaVex-hosted server: its API offers cloud backups but no files or console. */
    private boolean hosted() {
        return "BELDAVEX".equalsIgnoreCase(instance.getBackendConfig().type);
    }

    @Override
    protected void setupHeader() {
        header().addLeft("goback.png", this::closeScreen, "Back");
        // autoWidthOnTextChange lets the label grow as updateStateLabel adds the state and the
        // usage.
        stateLabel = new IconButton.Builder().label(instance.getName()).size(160, 18).centered(false)
                .autoWidthOnTextChange(true).build();
        header().addLeft(stateLabel);
        // One opener per instance screen; Files, Resources, Backups and Players join these
        if (!hosted()) header().addRight("git.png", () -> client.setScreen(new GitControlScreen(this, instance)), "Git")
                .addRight("save.png", () -> client.setScreen(new InstanceBackupsScreen(this, instance)), "Backups")
                .addRight("explorer.png", () -> client.setScreen(new FileExplorerScreen(this, instance)), "Files");
        // The controller refreshes its list in a settings screen's "Backups" tab
        else header().addRight("save.png", () -> client.setScreen(SettingsScreenFactory.create(this,
                Map.of("Backups", new BeldaVexBackupSettingsController(this, instance)::getSettings))), "Cloud Backups");
        header().build();
    }

    @Override
    protected void setupTabs() {
        tabsManager = tabs().builder()
                .position(5, 36)
                .size(width - 10, 18)
                .allowAdd(false).allowClose(false).allowRename(false).allowReorder(false)
                .onTabSelected(this::onTabSelected)
                .build();

        TabContext consoleTab = addTab("Console");
        // buildConsole runs first in this argument list and creates startButton and stopButton
        // before the list uses them; hosted servers get no toolbar buttons.
        consoleTab.addView(buildConsole(), "start.png", "Console", hosted() ? List.of() : List.of(startButton, stopButton));
        TabContext playersTab = addTab("Players");
        playersTab.addLazyView("steve.png", "Players", () -> PlayersView.create(instance));
        TabContext settingsTab = addTab("Settings");
        settingsTab.addLazyView("settings.png", "Settings", this::buildSettings);
        TabContext resourcesTab = addTab("Resources");
        // Each build closes the previous view first, so only the newest one keeps listening for
        // resource events.
        resourcesTab.addLazyView("download.png", "Resources", () -> {
            if (resourcesView != null) resourcesView.close();
            resourcesView = new InstanceResourcesView(this, instance, width - 10, height - 65);
            return resourcesView.components();
        });
        tabsManager.setActiveTab(0);
    }

    private TabContext addTab(String name) {
        // Each tab gets a container below the tab strip that fills the screen less a 5-pixel
        // margin, the same size the views are built with.
        Container main = createContainer(name.toLowerCase(), 5, 60, width - 10, height - 65)
                .layout(new FillLayout()).scrolling(false).backgroundDrawing(false);
        TabContext context = new TabContext(instance, name);
        context.mainContainer = main;
        registerTab(tabs().addTab(name, main), context);
        return context;
    }

    // --- Console ---

    private Container buildConsole() {
        startButton = new IconButton.Builder().label("Start").imagePath("start.png").size(70, 18).onClick(this::start).build();
        stopButton = new IconButton.Builder().label("Stop").imagePath("close.png").size(70, 18).onClick(this::stop).build();
        commandInput = new TextInputWidget.Builder().placeholder("Command (Enter to send)").build();
        commandInput.setHeight(COMMAND_HEIGHT);
        commandInput.addOnEnter(w -> sendCommand());
        // Resizes the first widget, which is the output or the idle message, before layout so the
        // command line keeps its height: a content height of 300 leaves 279 for the output, and
        // never less than 20.
        console = new Container(0, 0, width - 10, height - 65) {
            @Override
            public void updateWidgetPositions() {
                // The output fills what the command line leaves
                if (!getWidgets().isEmpty()) getWidgets().getFirst().setHeight(Math.max(20, getContentHeight() - COMMAND_HEIGHT - 3));
                super.updateWidgetPositions();
            }
        };
        console.padding(0).scrolling(false).backgroundDrawing(false);
        // A cached terminal for this instance is reused, so reopening the screen keeps the
        // console's output; without one, a centered message stands in until connectTerminal
        // replaces it.
        terminal = TerminalWidget.getCached(instance.getInstanceId());
        console.addWidget(terminal != null ? terminal : idleMessage(hosted()
                ? "The hosted server's console is not available here." : "The server is not running. Press Start to run it."));
        console.addWidget(commandInput);
        return console;
    }

    private AnimatedWidget idleMessage(String text) {
        AnimatedWidget idle = new AnimatedWidget(0, 0, 10, 10, text) {
            @Override
            protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
                int w = TextRenderer.getTr().getWidth(message);
                // Centers the text horizontally in the widget.
                ctx.drawText(message, getX() + (getWidth() - w) / 2, getY() + getHeight() / 2 - 4,
                        ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
            }
        };
        // A plain message, so it neither rises nor changes color under the mouse.
        idle.animateElevation = false;
        idle.enableHoverColors = false;
        return idle;
    }

    /** Shows a new terminal on the instance's console, in place of what the console shows. */
    private void connectTerminal() {
        // Does nothing before buildConsole has run.
        if (console == null) return;
        AnimatedWidget previous = console.getWidgets().isEmpty() ? null : console.getWidgets().getFirst();
        terminal = new TerminalWidget(0, 0, console.getWidth(), Math.max(20, console.getHeight() - COMMAND_HEIGHT - 3), instance);
        // The old first widget, the idle message or an earlier terminal, is removed, and the new
        // terminal takes index 0, which the console's resize treats as the output.
        if (previous != null) console.removeWidget(previous);
        console.insertWidget(terminal, 0);
    }

    /** Attaches the console to a server that already runs (started earlier, or kept running by the controller). */
    private void attachRunningServer() {
        // Nothing to do while a terminal is already ready.
        if (terminal != null && terminal.isTerminalReady()) return;
        // A non-local server gets a terminal straight away; for a local one the controller is
        // asked on the IO pool first, off the screen thread.
        if (!LifecycleManager.isLocal(instance)) {
            connectTerminal();
            return;
        }
        Executors.IO.execute(() -> {
            LocalServerControllerModels.StatusResponse status = LocalServerControllerClient.status(instance);
            // No answer, or any state other than RUNNING, leaves the idle message in place.
            if (status == null || !"RUNNING".equalsIgnoreCase(status.state)) return;
            execute(() -> {
                if (instance.getState() == InstanceState.STOPPED || instance.getState() == InstanceState.CRASHED) {
                    // Its console replays the server's output, whose ready line then marks it running
                    LifecycleManager.requestStart(instance);
                    instance.setState(InstanceState.STARTING);
                }
                connectTerminal();
            });
        });
    }

    private void sendCommand() {
        String command = commandInput.getText().trim();
        // Blank input is ignored and stays in the field.
        if (command.isEmpty()) return;
        if (terminal == null || !terminal.isTerminalReady()) {
            new Notification("Server Not Running", "Start the server to send commands.", Notification.Type.WARN);
            return;
        }
        // The field is cleared only once the command is going to be sent.
        commandInput.setText("");
        // The controller takes an exit it did not ask for as a crash, so a typed stop goes through it like Stop
        if (command.equalsIgnoreCase("stop") && LifecycleManager.isLocal(instance)) stop();
        else terminal.executeCommand(command);
    }

    private void start() {
        // Ignored while another start or stop is pending, so a double click runs one check.
        if (pendingAction != null) return;
        setPending("Checking");
        InstanceApi.of(instance).health().check().whenComplete((health, error) -> execute(() -> {
            setPending(null);
            if (error != null) {
                new Notification("Start Failed", rootMessage(error), Notification.Type.ERROR);
            } else if (!health.hasServerJar()) {
                // A jar whose install failed or was removed is installed again; Start then runs it
                CreateInstancePopup.installJar(instance);
            } else if (!health.eulaAccepted()) {
                askEula();
            } else {
                launch();
            }
        }));
    }

    /** The server runs only once the user has agreed to the Minecraft EULA, which the instance then records in eula.txt. */
    private void askEula() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Minecraft EULA").setResizable(false);
        builder.getWidget().setWidth(320);
        // One-element array so the button's lambda can reach the popup built in the same
        // expression.
        PopupWidget[] popup = new PopupWidget[1];
        popup[0] = builder
                .addMarkdown("", "Running a Minecraft server requires agreeing to the [Minecraft EULA](https://aka.ms/MinecraftEULA).", 40)
                .addIconButton("I Agree", "checkmark.png", () -> {
                    popup[0].hide();
                    acceptEula();
                })
                .build();
        popup[0].show();
    }

    private void acceptEula() {
        setPending("Starting");
        // Read through the backend, so a remote server's own properties are kept; a new server has none yet
        instance.loadRemoteServerProperties().exceptionally(missing -> null).thenCompose(loaded -> {
            // Runs whether the read succeeded or not, since exceptionally turned a failure into
            // null; launch follows whatever the save's outcome.
            instance.getServerProperties().setProperty("eula", "true");
            return instance.saveServerProperties();
        }).whenComplete((v, e) -> execute(() -> {
            setPending(null);
            launch();
        }));
    }

    private void launch() {
        setPending("Starting");
        // The lifecycle is told and the state set to STARTING before the backend call, so the
        // label and buttons change at once; a failed call then marks the instance CRASHED.
        LifecycleManager.requestStart(instance);
        instance.setState(InstanceState.STARTING);
        InstanceApi.of(instance).console().startServer().whenComplete((command, error) -> execute(() -> {
            setPending(null);
            if (error != null) {
                instance.setState(InstanceState.CRASHED);
                new Notification("Start Failed", rootMessage(error), Notification.Type.ERROR);
                return;
            }
            // beginStart and the new terminal follow only a successful start.
            LifecycleManager.beginStart(instance);
            connectTerminal();
        }));
    }

    private void stop() {
        if (pendingAction != null) return;
        setPending("Stopping");
        // The lifecycle hears of the stop before the backend call; STOPPED is set only when the
        // call succeeds, and a failure leaves the state as it was.
        LifecycleManager.requestStop(instance);
        InstanceApi.of(instance).console().stopServer().whenComplete((v, error) -> execute(() -> {
            setPending(null);
            if (error != null) {
                new Notification("Stop Failed", rootMessage(error), Notification.Type.ERROR);
                return;
            }
            instance.setState(InstanceState.STOPPED);
        }));
    }

    private static String rootMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }

    @Override
    public void tick() {
        super.tick();
        pollUsage();
        // A local server that ends on its own (a typed stop, a crash) closes its console: the controller tells the outcome
        InstanceState state = instance.getState();
        // The check runs only for a local server with no step pending, no ready terminal, a state
        // other than STOPPED, CRASHED or INSTALLING, and the interval passed.
        if (pendingAction != null || !LifecycleManager.isLocal(instance) || System.currentTimeMillis() < nextStatusCheck
                || state == InstanceState.STOPPED || state == InstanceState.CRASHED || state == InstanceState.INSTALLING
                || (terminal != null && terminal.isTerminalReady())) return;
        nextStatusCheck = System.currentTimeMillis() + STATUS_CHECK_MS;
        Executors.IO.execute(() -> {
            LocalServerControllerModels.StatusResponse status = LocalServerControllerClient.status(instance);
            // No answer from the controller counts as STOPPED.
            String ended = status == null ? "STOPPED" : status.state;
            if ("STOPPED".equalsIgnoreCase(ended) || "CRASHED".equalsIgnoreCase(ended)) {
                // Only STOPPED and CRASHED are applied; the upper-cased name is the matching
                // InstanceState constant.
                execute(() -> instance.setState(InstanceState.valueOf(ended.toUpperCase(java.util.Locale.ROOT))));
            }
        });
    }

    /**
     * While the server runs, its backend's memory, CPU, memory limit and uptime are read every few seconds, shown beside
     * its state and handed to the Discord presence with the players its management protocol lists.
     */
    private void pollUsage() {
        InstanceState state = instance.getState();
        ResourceUsageFeature feature = FeatureResolver.resolve(instance, ResourceUsageFeature.class);
        // Polling needs a backend that reports usage and a state other than STOPPED, CRASHED or
        // INSTALLING.
        if (feature == null || System.currentTimeMillis() < nextUsagePoll || state == InstanceState.STOPPED
                || state == InstanceState.CRASHED || state == InstanceState.INSTALLING) return;
        nextUsagePoll = System.currentTimeMillis() + STATUS_CHECK_MS;
        feature.getResources().thenAccept(used -> execute(() -> {
            // E.g. an uptime of 3723000 ms is 3723 s, shown as "Up 1:02:03"; shifting bytes right
            // by 20 gives whole MiB, so 536870912 shows as 512.
            long seconds = used.uptimeMs() / 1000;
            usage = String.format(Locale.ROOT, "  -  Memory %d / %d MB  -  CPU %.1f%%  -  Up %d:%02d:%02d", used.memoryBytes() >> 20,
                    used.memoryLimitBytes() >> 20, used.cpuPercent(), seconds / 3600, seconds / 60 % 60, seconds % 60);
            updateStateLabel();
            Rebase.get().getDiscordRpcService().updateMetrics(instance, instance.getMSMPManager().getCurrentPlayers().size(),
                    used.uptimeMs(), used.cpuPercent(), used.memoryBytes(), used.memoryLimitBytes());
        }));
    }

    // --- State ---

    private void setPending(String action) {
        pendingAction = action;
        updateStateLabel();
    }

    @Override
    protected void onStateChanged(InstanceState newState) {
        // State changes may arrive off the screen thread, so the label is updated through execute.
        execute(this::updateStateLabel);
    }

    private void updateStateLabel() {
        // Nothing to update before setupHeader creates the label.
        if (stateLabel == null) return;
        InstanceState state = instance.getState();
        // The switch expression has no default, so it must name every InstanceState constant; a
        // new constant needs a case here.
        String shown = pendingAction != null ? pendingAction + "..." : switch (state) {
            case STOPPED -> "Stopped";
            case INSTALLING -> "Installing";
            case STARTING -> "Starting";
            case RUNNING -> "Running";
            case SAVING -> "Saving";
            case SAVED -> "Saved";
            case CRASHED -> "Crashed";
        };
        // STARTING through SAVED count as running: the usage is shown, Start is off and Stop is
        // on.
        boolean running = state == InstanceState.STARTING || state == InstanceState.RUNNING
                || state == InstanceState.SAVING || state == InstanceState.SAVED;
        stateLabel.setMessage(instance.getName() + "  -  " + shown + (running ? usage : ""));
        // Start also stays off while installing.
        if (startButton != null) startButton.active = pendingAction == null && !running && state != InstanceState.INSTALLING;
        if (stopButton != null) stopButton.active = pendingAction == null && running;
    }

    // --- Settings ---

    private ViewComponents buildSettings() {
        Container settings = new Container(0, 0, width - 10, height - 65)
                .layout(new ManagedLayout()).columns(1).padding(5).scrolling(true);
        // Version and window settings share one list, so Save applies all of them before a single
        // instance save.
        List<Setting> all = new ArrayList<>(new VersionSettingsController(instance).getSettings());
        all.addAll(new WindowSettingsController(instance, Rebase.get().getConfigManager()).getSettings());
        all.forEach(settings::addWidget);
        IconButton save = new IconButton.Builder().label("Save").imagePath("save.png").size(70, 18).onClick(() -> {
            all.forEach(Setting::applyChanges);
            // Only success is reported, and its notification is posted on the screen thread.
            instance.save().thenRun(() -> execute(() ->
                    new Notification("Settings Saved", instance.getName(), Notification.Type.SUCCESS)));
        }).build();
        return new ViewComponents(settings, List.of(save));
    }

    @Override
    public void removed() {
        super.removed();
        // Closing the resources view stops its listener.
        if (resourcesView != null) resourcesView.close();
        // Polling ends here: the presence counts the players from the management protocol alone
        Rebase.get().getDiscordRpcService().updateMetrics(instance, 0, 0, 0, 0, 0);
        // The first tab was selected during setup, so the state listener was added twice
        instance.removeStateListener(stateListener);
    }

}
