/*
 * The dropdowns form a chain: loadTypes fills Software and calls loadVersions, and a version
 * choice calls loadBuilds. Each reply from InstanceFactory comes back on the UI thread and is
 * dropped if the choices it was asked for are no longer selected. Create reads all the choices,
 * builds the instance through createServer on the IO executor, then calls onCreated and starts
 * installJar. The static createServer and installJar can also be called without a popup. Failures
 * at any step end in a notification, not an exception.
 */
package beldavex.rebase.ui.screens.instance;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import beldavex.rebase.Rebase;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.service.ServerJarInstallationService;
import beldavex.rebase.util.Executors;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * "New Server": a name, then the server software, Minecraft version and build as the server-jar source lists them
 * ({@link InstanceFactory}), each list filled once the choice before it is made. Create lists a local server instance
 * under {@code <root>/instances/<id>/} and installs its server jar, with the progress in a notification. Modpack hands
 * the chosen host ({@code null}: this computer) on to browse modpacks to install there as a new server.
 */
public class CreateInstancePopup extends PopupWidget {
    /**
     * Placeholder shown while a list is being fetched; it is never a key of types, so the checks
     * below treat it as no choice.
     */
    private static final String LOADING = "Loading...";
    private static final String THIS_COMPUTER = "This Computer";

    private final InstanceFactory factory = new InstanceFactory();
    private final Runnable onCreated;
    private final Consumer<RemoteHost> onModpack;
    private final Map<String, InstanceFactory.ServerTypeDescriptor> types = new java.util.LinkedHashMap<>();
    private final TextInputWidget nameInput;
    private final DropDownWidget<String> typeDropdown;
    private final DropDownWidget<String> versionDropdown;
    private final DropDownWidget<InstanceFactory.ServerBuildDescriptor> buildDropdown;
    private final DropDownWidget<String> hostDropdown;
    /**
     * True while a create is running, so a second click on Create does nothing.
     */
    private boolean creating;

    private CreateInstancePopup(Runnable onCreated, Consumer<RemoteHost> onModpack) {
        super(0, 0, 360, 200, "New Server");
        this.onCreated = onCreated;
        this.onModpack = onModpack;
        setLayer(500);

        nameInput = new TextInputWidget.Builder().placeholder("Server name").maxLength(64).build();
        // Software starts with only the placeholder, and its selection handler loadVersions
        // ignores that value because types has no such key.
        typeDropdown = new DropDownWidget.Builder<>(List.of(LOADING)).selectedItem(LOADING)
                .onSelectionChanged(this::loadVersions).size(200, 20).build();
        versionDropdown = new DropDownWidget.Builder<String>(new ArrayList<>())
                .onSelectionChanged(v -> loadBuilds()).size(200, 20).build();
        buildDropdown = new DropDownWidget.Builder<InstanceFactory.ServerBuildDescriptor>(new ArrayList<>())
                .displayFunction(InstanceFactory.ServerBuildDescriptor::displayName).size(200, 20).build();
        // This Computer comes first and is preselected; remote hosts follow, by name.
        List<String> hosts = new ArrayList<>(List.of(THIS_COMPUTER));
        Rebase.get().getInstanceManager().getRemoteHosts().forEach(h -> hosts.add(h.name));
        hostDropdown = new DropDownWidget.Builder<>(hosts).selectedItem(THIS_COMPUTER).size(200, 20).build();

        PopupWidget built = new PopupWidget.Builder(getTitle())
                .setResizable(false)
                .enableCollapseOnClose(false)
                .setExpandWithDropdowns(true)
                .addRow("Name", true, 20, nameInput)
                .addRow("Software", true, 20, typeDropdown)
                .addRow("Version", true, 20, versionDropdown)
                .addRow("Build", true, 20, buildDropdown)
                .addRow("Host", true, 20, hostDropdown)
                .addIconButton("Create", "plus.png", this::create)
                .addIconButton("Modpack", "download.png", () -> {
                    hide();
                    onModpack.accept(selectedHost());
                })
                .build();
        // A separate builder assembles the layout; its rows and title buttons are moved onto this
        // popup, which is the one that gets shown.
        rows.addAll(built.rows);
        titleButtons.addAll(built.titleButtons);
        // Types are fetched only after the rows exist, because the reply fills the dropdowns.
        loadTypes();
    }

    /** Shows the popup over the current screen; {@code onCreated} runs on the UI thread once the instance is listed. */
    public static CreateInstancePopup open(Runnable onCreated, Consumer<RemoteHost> onModpack) {
        CreateInstancePopup popup = new CreateInstancePopup(onCreated, onModpack);
        popup.show();
        return popup;
    }

    /**
     * Lists a new local server instance of that software, Minecraft version and build ({@code null}: the latest) in
     * {@code <root>/instances/<instanceId>/}; its server jar is not installed yet.
     */
    public static Instance createServer(String name, InstanceFactory.ServerTypeDescriptor type, String mcVersion,
                                        @Nullable String buildNumber) throws IOException {
        return createServer(name, type, mcVersion, buildNumber, null);
    }

    /** As above, on the given SSH host ({@code null}: this computer); connects to the host, so not on the UI thread. */
    public static Instance createServer(String name, InstanceFactory.ServerTypeDescriptor type, String mcVersion,
                                        @Nullable String buildNumber, @Nullable RemoteHost host) throws IOException {
        InstanceManager manager = Rebase.get().getInstanceManager();
        // The instance id comes from the new Instance, and its folder is that id under the
        // manager's instances directory, made absolute.
        Instance created = new Instance(name, mcVersion, "");
        created.setServer(true);
        created.setPath(manager.getInstancesDir().resolve(created.getInstanceId()).toAbsolutePath().toString());
        created.applyServerSoftware(type.type(), type.categories(), type.compatibility());
        created.setServerBuildNumber(buildNumber);
        // With a host, the instance is placed on it before being added to the manager.
        if (host != null) manager.placeOnHost(created, host);
        return manager.addInstance(created);
    }

    /** Installs the instance's server jar from the URL its build has, with the progress in a notification. */
    public static CompletableFuture<Path> installJar(Instance target) {
        Notification progress = new Notification.Builder().message("Installing " + target.getName())
                .description(target.getServerSoftwareType() + " " + target.getVersionId())
                .type(Notification.Type.INFO).loading(true).autoSlideOut(false).build();
        // The state is INSTALLING while the install runs, and it returns to STOPPED afterwards
        // whether the install succeeded or failed.
        target.setState(InstanceState.INSTALLING);
        return ServerJarInstallationService.getInstance().installServerJar(target, progress)
                .whenComplete((jar, error) -> ScreenManager.getInstance().execute(() -> {
                    target.setState(InstanceState.STOPPED);
                    // When the error has a cause, the cause supplies the message.
                    Throwable cause = error != null && error.getCause() != null ? error.getCause() : error;
                    // The same notification changes from a loading message to a success or error
                    // message that slides out by itself.
                    progress.update()
                            .message(error == null ? "Server Jar Installed" : "Server Jar Not Installed")
                            .description(error == null ? target.getName() + ": " + jar.getFileName() : String.valueOf(cause.getMessage()))
                            .type(error == null ? Notification.Type.SUCCESS : Notification.Type.ERROR)
                            .loading(false).autoSlideOut(true).commit();
                }));
    }

    private void loadTypes() {
        factory.getServerTypes().whenComplete((found, error) -> ScreenManager.getInstance().execute(() -> {
            // An error or an empty result clears Software and reports the problem, leaving Version
            // and Build empty.
            if (error != null || found.isEmpty()) {
                typeDropdown.setItems(List.of(), null);
                failed("Server Software", error);
                return;
            }
            types.clear();
            types.putAll(found);
            List<String> names = new ArrayList<>(found.keySet());
            // The first type is selected, and its versions are loaded directly.
            typeDropdown.setItems(names, names.getFirst());
            loadVersions(names.getFirst());
        }));
    }

    private void loadVersions(String type) {
        // Ignores the placeholder and any name that is not among the loaded types.
        if (!types.containsKey(type)) return;
        versionDropdown.setItems(List.of(LOADING), LOADING);
        // Builds are cleared right away, so an old build cannot be chosen while the new versions
        // load.
        buildDropdown.setItems(List.of(), null);
        factory.getServerVersions(type).whenComplete((found, error) -> ScreenManager.getInstance().execute(() -> {
            // A reply for a type that is no longer selected is discarded.
            if (!type.equals(typeDropdown.getSelectedItem())) return;
            // Supported versions, newest first
            List<String> versions = error == null ? found.values().stream()
                    .filter(InstanceFactory.ServerVersionDescriptor::supported)
                    .sorted(Comparator.comparing(InstanceFactory.ServerVersionDescriptor::created,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .map(InstanceFactory.ServerVersionDescriptor::version).toList() : List.of();
            // Versions with no created value go last; the newest version is preselected, and its
            // builds are loaded.
            versionDropdown.setItems(versions, versions.isEmpty() ? null : versions.getFirst());
            if (versions.isEmpty()) failed("Versions Of " + type, error);
            else loadBuilds();
        }));
    }

    private void loadBuilds() {
        String type = typeDropdown.getSelectedItem();
        String version = versionDropdown.getSelectedItem();
        // Nothing is fetched until both a real type and a real version are selected.
        if (!types.containsKey(type) || version == null || LOADING.equals(version)) return;
        buildDropdown.setItems(List.of(), null);
        factory.getServerBuilds(type, version).whenComplete((found, error) -> ScreenManager.getInstance().execute(() -> {
            // The reply is discarded if the type or the version changed in the meantime.
            if (!type.equals(typeDropdown.getSelectedItem()) || !version.equals(versionDropdown.getSelectedItem())) return;
            List<InstanceFactory.ServerBuildDescriptor> builds = error == null ? found : List.of();
            // The first build in the factory's list is preselected.
            buildDropdown.setItems(builds, builds.isEmpty() ? null : builds.getFirst());
            if (builds.isEmpty()) failed("Builds Of " + type + " " + version, error);
        }));
    }

    private static void failed(String what, Throwable error) {
        // The message comes from the error's cause when it has one; with no error, the list was
        // simply empty and "None found" is shown.
        new Notification("Could Not Load " + what,
                error != null ? String.valueOf(error.getCause() != null ? error.getCause().getMessage() : error.getMessage()) : "None found",
                Notification.Type.ERROR);
    }

    private @Nullable RemoteHost selectedHost() {
        // Matched by the dropdown text, so This Computer gives null unless a remote host has
        // exactly that name.
        return Rebase.get().getInstanceManager().getRemoteHosts().stream()
                .filter(h -> h.name != null && h.name.equals(hostDropdown.getSelectedItem())).findFirst().orElse(null);
    }

    private void create() {
        String name = nameInput.getText().trim();
        InstanceFactory.ServerTypeDescriptor type = types.get(typeDropdown.getSelectedItem());
        String version = versionDropdown.getSelectedItem();
        InstanceFactory.ServerBuildDescriptor build = buildDropdown.getSelectedItem();
        RemoteHost host = selectedHost();
        // Name, software, version and build must all be set, and the placeholder version counts as
        // missing; the host may be null.
        if (name.isEmpty() || type == null || version == null || LOADING.equals(version) || build == null) {
            new Notification("Missing Choice", "Give a name and choose the software, version and build.", Notification.Type.WARN);
            return;
        }
        // Checked after validation, so an incomplete form still shows the warning while a create
        // is running.
        if (creating) return;
        creating = true;
        // createServer may connect to an SSH host, so it runs on the IO executor instead of the UI
        // thread.
        CompletableFuture.supplyAsync(() -> {
            try {
                return createServer(name, type, version, build.buildNumber(), host);
            } catch (IOException e) {
                // The IOException is wrapped so it can travel through the future; the handler
                // below reads it back through getCause.
                throw new CompletionException(e);
            }
        }, Executors.IO).whenComplete((created, error) -> ScreenManager.getInstance().execute(() -> {
            // Reset on both outcomes, so Create works again after a failure.
            creating = false;
            if (error != null) {
                new Notification("Could Not Create " + name, String.valueOf((error.getCause() != null ? error.getCause() : error).getMessage()),
                        Notification.Type.ERROR);
                return;
            }
            // On success the popup closes and the listener is told; only then does the jar install
            // start.
            hide();
            if (onCreated != null) onCreated.run();
            installJar(created);
        }));
    }
}
