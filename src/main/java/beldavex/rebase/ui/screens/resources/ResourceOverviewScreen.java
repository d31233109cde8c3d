/*
 * Shows one online resource from a provider in three tabs: Overview, a Gallery tab that is hidden
 * when there are no images, and a Versions list that can be filtered. A side panel holds the
 * project's details. Details are read from the cache manager first and then fetched fresh. Once
 * they arrive, the versions are fetched, and the list is rebuilt in memory whenever a dropdown
 * filter or the search text changes. With a target instance, each version downloads into that
 * instance along with its required dependencies. Without one, versions install as modpacks:
 * through the instance manager, optionally onto an SSH host, or, in the BeldaVex context, onto an
 * existing or newly purchased BeldaVex server. Purchased-server installs are kept in a JSON file
 * and polled on background threads, so a later visit to the same project resumes them; all widget
 * updates are queued on ScreenManager's executor.
 */
package beldavex.rebase.ui.screens.resources;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceEvent;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.GalleryImage;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.ModrinthProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.service.ResourceInstallationService;
import beldavex.rebase.ui.widgets.ExternalDownloadCenter;
import beldavex.rebase.util.FileUtils;
import beldavex.rebase.util.BeldaVexJavaRuntimeResolver;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.GalleryContainer;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ImageWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.BrowserUtils;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

/**
 * Final fields are fixed at construction. details, versions and installedResource are filled in by
 * futures after init, so every reader checks them for null before use.
 */
public class ResourceOverviewScreen extends ReScreen {
    /**
     * A single Gson instance serves two jobs: it writes resolutions.json for the server and it
     * reads and writes the pending-install list on disk.
     */
    private static final Gson GSON = new Gson();
    /**
     * Number of manually downloaded files sent per FileSystemProvider.upload call. For example, 60
     * files are sent as batches of 25, 25 and 10, shown as 1/3, 2/3 and 3/3.
     */
    private static final int BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE = 25;
    /**
     * Backup polling interval. Against the 600-second timeout below, a backup is checked about 120
     * times before the install gives up.
     */
    private static final int BELDAVEX_BACKUP_POLL_SECONDS = 5;
    /**
     * Ten minutes in seconds. It is converted to milliseconds to form the deadline in
     * waitForBackupCompletion.
     */
    private static final int BELDAVEX_BACKUP_TIMEOUT_SECONDS = 10 * 60;
    /**
     * Ids of pending purchased-server installs that this process is already polling. The set is
     * static, so it spans every instance of this screen. It is synchronized because it is changed
     * both from the UI executor and from future callbacks. The resume step uses the boolean result
     * of add to skip ids that are already being polled.
     */
    private static final Set<String> ACTIVE_PENDING_MODPACK_INSTALLS = Collections.synchronizedSet(new HashSet<>());
    /**
     * The resource as passed in by the caller. details replaces it for most purposes once loaded,
     * and many actions pick details first and fall back to this object.
     */
    private final OnlineResource resource;
    private final IResourceProvider provider;
    private final @Nullable Instance instance;
    /**
     * True exactly when no instance was passed. For the whole life of the screen, version buttons
     * then install the version as a modpack instead of downloading it into an instance.
     */
    private final boolean modpackInstallMode;

    /**
     * May be null. Wherever a type is needed, it is then derived from resource.projectType through
     * ResourceType.getTypeFromString.
     */
    private final ResourceType resourceType;
    /**
     * Passed to new Instance templates through setServer, to the instance manager's modpack
     * install and to AuthorScreen. Together with a MODPACK type, it also adds per-file rows to the
     * versions list.
     */
    private final boolean isServerContext;
    /**
     * When set, a non-BeldaVex modpack install builds an SSH BackendConfig from this host's
     * address, user and key settings.
     */
    private final @Nullable RemoteHost remoteHostForNewInstall;
    /**
     * Most recent full record. It is set from the cache manager first and then overwritten by the
     * provider's fresh response.
     */
    private OnlineResource details;
    /**
     * Every version last returned by the provider. Filtering and searching work on this list in
     * memory, so changing a dropdown does not refetch.
     */
    private List<OnlineResourceVersion> versions;
    /**
     * Entry already present in the target instance with the same project id, or null if there is
     * none. Its version id decides which row shows a delete button instead of install.
     */
    private InstanceResource installedResource;
    /**
     * Right-hand panel rebuilt by applyDetailsToUI. onTabSwitch shows it only on the Overview tab.
     */
    private SidePanel detailsSidePanel;
    
    // Containers
    private Container overviewContainer;
    /**
     * The three tab containers share the same bounds, and updatePositions resizes all of them
     * together.
     */
    private Container versionsContainer;
    private GalleryContainer galleryContainer;
    /**
     * Kept so the Gallery tab can be hidden or shown as the loaded details gain or lack images.
     */
    private TabsManager.Tab galleryTab;
    /**
     * Multi-select dropdowns support both positive and negative choices. Their items come from the
     * loaded versions, and each has Any as its first entry.
     */
    private DropDownWidget<String> versionGameVersionDropdown;
    private DropDownWidget<String> versionLoaderDropdown;
    private DropDownWidget<String> versionTypeDropdown;
    /**
     * Header search shown only while the Versions tab is active. Pressing Enter passes the text to
     * onVersionsSearch.
     */
    private SearchMode versionsSearchMode;
    /**
     * Set by onTabSwitch. updatePositions lays out the filter dropdowns only while this is true.
     */
    private boolean versionsTabActive = false;
    /**
     * First non-Any choice of each dropdown, stored as a plain string. loadVersions sends the
     * loader and game version to the provider as query filters.
     * refreshVersionFiltersFromLoadedVersions resets each to Any when the value is no longer
     * offered.
     */
    private String selectedGameVersion = "Any";
    private String selectedLoader = "Any";
    private String selectedVersionType = "Any";
    /**
     * Lowercased search text. An empty string means no text filter.
     */
    private String versionsSearchQuery = "";
    /**
     * Raised while dropdown items are replaced from code, so the onSelectionChanged handlers
     * return at once instead of refiltering on half-updated state.
     */
    private boolean updatingVersionFilters = false;
    /**
     * Whether each dropdown offers more than Any; a dropdown with only Any stays hidden. These
     * start true, but updateVersionsFilterOptions clears them in init until versions arrive.
     */
    private boolean hasVersionTypeFilter = true;
    private boolean hasVersionGameVersionFilter = true;
    private boolean hasVersionLoaderFilter = true;

    // Overview Widgets
    private ImageWidget iconWidget;
    private MarkdownWidget descriptionTextWidget;
    private ImageWidget expandedImageWidget;
    /**
     * Screen that closeScreen switches back to.
     */
    private final ReScreen parent;

    // Accents
    private final Accent ACCENT_NICE = ThemeManager.getAccent("nice");
    /**
     * The danger accent marks the delete button of the installed version. The nice accent marks
     * install buttons and the first listed version, and the calm accent marks the installed row
     * and server-pack rows.
     */
    private final Accent ACCENT_DANGER = ThemeManager.getAccent("danger");
    private final Accent ACCENT_CALM = ThemeManager.getAccent("calm");
    /**
     * Kept in a field so removed() passes removeListener the same object that init registered. A
     * second this::onResourceChanged expression is not guaranteed to be equal to the first.
     */
    private ResourceStateManager.ResourceChangeListener resourceChangeListener;
    /**
     * Turns on the BeldaVex paths: the server install popup in modpack mode, and the resuming of
     * stored pending installs during init.
     */
    private final boolean isBeldaVexContext;

    /**
     * Shorthand for the non-BeldaVex case.
     */
    public ResourceOverviewScreen(ReScreen parent, IResourceProvider provider, OnlineResource resource, @Nullable Instance instance, ResourceType resourceType, boolean isServerContext, @Nullable RemoteHost remoteHostForNewInstall) {
        this(parent, provider, resource, instance, resourceType, isServerContext, remoteHostForNewInstall, false);
    }

    /**
     * Only stores its arguments. Widgets, tabs and listeners are created in init.
     */
    public ResourceOverviewScreen(ReScreen parent, IResourceProvider provider, OnlineResource resource, @Nullable Instance instance, ResourceType resourceType, boolean isServerContext, @Nullable RemoteHost remoteHostForNewInstall, boolean isBeldaVexContext) {
        this.provider = provider;
        this.resource = resource;
        this.instance = instance; // Can be null if no target instance (selection mode)
        // Fixed for the screen's lifetime: a null instance always means modpack mode.
        this.modpackInstallMode = instance == null;
        this.parent = parent;
        this.resourceType = resourceType;
        this.isServerContext = isServerContext;
        this.remoteHostForNewInstall = remoteHostForNewInstall;
        this.isBeldaVexContext = isBeldaVexContext;
        this.resourceChangeListener = this::onResourceChanged;
    }

    @Override
    public String getDesktopAppId() {
        return "resource-browser";
    }

    @Override
    public String getDesktopAppTitle() {
        return "Resource Browser";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "download.png";
    }

    @Override
    public void init() {
        super.init();
        Main.setTitle("Rebase | Resource Details - " + resource.title);

        // Header
        if (!Config.desktopMode) {
            // Desktop mode leaves the close button out of the header.
            header().addRight("close.png", this::closeScreen, "");
        }
        headerBuilder.addRight("external.png", this::openExternally, "Open on " + provider.getName());
        // Acts only in the BeldaVex context. It may restart background polling for checkouts that
        // were started earlier for this same project.
        resumePendingModpackInstallsForResource();
        if (!modpackInstallMode && instance != null) {
            // Offered only with a target instance, because downloadLatestCompatible searches for a
            // version matching that instance.
            headerBuilder.addRight("download.png", this::downloadLatestCompatible, "Download Latest");
        }

        // The header is built here and built again on every tab switch, when the search mode
        // changes.
        headerBuilder.build();

        // Versions search and filter dropdowns
        versionsSearchMode = new SearchMode(false);
        versionsSearchMode.setOnSearchEnter(this::onVersionsSearch);
        versionsSearchMode.setPlaceholder("Search versions...");

        // Placeholder list. updateVersionsFilterOptions replaces it with only Any right away, and
        // the loaded versions later supply the real types.
        List<String> versionTypes = List.of("Any", "Release", "Beta", "Alpha");

        versionTypeDropdown = new DropDownWidget.Builder<>(versionTypes)
                .size(90, 18)
                .onSelectionChanged(s -> {
                    // All three dropdown handlers run the same steps in order: drop an Any entry
                    // that conflicts with a real choice, copy the first real choices into fields,
                    // then rebuild the version list locally.
                    if (updatingVersionFilters) return;
                    normalizeAnySelection(versionTypeDropdown);
                    syncSelectedVersionFilters();
                    applyVersionFilters();
                })
                .multiSelect(true)
                .animateElevation(false)
                .build();
        versionTypeDropdown.setSelectedItem("Any");
        versionTypeDropdown.setPriority(100);
        addDrawableChild(versionTypeDropdown);
        // All three dropdowns start hidden with priority 100. onTabSwitch later shows them only on
        // the Versions tab, and only when they have real options.
        versionTypeDropdown.setVisible(false);

        // The game version and loader dropdowns start with only Any, because their real options
        // come from the loaded versions.
        versionGameVersionDropdown = new DropDownWidget.Builder<>(List.of("Any"))
                .size(90, 18)
                .onSelectionChanged(s -> {
                    if (updatingVersionFilters) return;
                    normalizeAnySelection(versionGameVersionDropdown);
                    syncSelectedVersionFilters();
                    applyVersionFilters();
                })
                .multiSelect(true)
                .animateElevation(false)
                .build();
        versionGameVersionDropdown.setSelectedItem("Any");
        versionGameVersionDropdown.setPriority(100);
        addDrawableChild(versionGameVersionDropdown);
        versionGameVersionDropdown.setVisible(false);

        versionLoaderDropdown = new DropDownWidget.Builder<>(List.of("Any"))
                .size(90, 18)
                .onSelectionChanged(s -> {
                    if (updatingVersionFilters) return;
                    normalizeAnySelection(versionLoaderDropdown);
                    syncSelectedVersionFilters();
                    applyVersionFilters();
                })
                .multiSelect(true)
                .animateElevation(false)
                .build();
        versionLoaderDropdown.setSelectedItem("Any");
        versionLoaderDropdown.setPriority(100);
        addDrawableChild(versionLoaderDropdown);
        versionLoaderDropdown.setVisible(false);
        
        // Initialize/Hide initially
        updateVersionsFilterOptions();

        // Tabs sit at y 36 under the header with a height of 18. This is why containers start at y
        // 60 and the filter dropdowns share row 36 at the right edge.
        tabs().builder().position(5, 36).size(width - 10, 18)
                .onTabSelected(this::onTabSwitch)
                .allowAdd(false).allowClose(false).allowReorder(false).allowRename(false).build();

        // The content area fills the rest of the screen. For a height of 500, the containers are
        // 500 - 5 - 60 = 435 tall, the same sum updatePositions uses on resize.
        int containerY = 60;
        int containerHeight = height - 5 - containerY;

        overviewContainer = createContainer("overviewContainer", 5, containerY,
                width - 10, containerHeight);
        overviewContainer.scrolling(true).layout(new ManagedLayout()).padding(5);

        // Gallery in its resource-overview mode. It gets its items from applyDetailsToUI and is
        // emptied again in removed().
        galleryContainer = new GalleryContainer("galleryContainer", 5, containerY, width - 10, containerHeight)
            .mode(GalleryContainer.GalleryMode.RESOURCE_OVERVIEW);
        
        versionsContainer = createContainer("versionsContainer", 5, containerY, width - 10,
                containerHeight);
        versionsContainer.scrolling(true).layout(new ManagedLayout()).columns(1).padding(5);

        tabs().addTab("Overview", overviewContainer);
        galleryTab = tabs().addTab("Gallery", galleryContainer);
        tabs().addTab("Versions", versionsContainer);
        // Hidden until applyDetailsToUI finds images in the details. rebuildAllTabWidgets makes
        // the tab bar reflect that.
        galleryTab.setVisible(false);
        tabs().rebuildAllTabWidgets();

        // Fixed-width panel that the description's wrap width is measured against.
        detailsSidePanel = createSidePanel("resourceDetailsPanel")
                .width(220)
                .y(containerY)
                .height(containerHeight)
                .show();
        detailsSidePanel.container().layout(new ManagedLayout()).columns(1).padding(8).scrolling(true);

        // The first wrap width reserves 240 pixels for the side panel. applyDetailsToUI recomputes
        // it from the panel's animated width once details are shown.
        descriptionTextWidget = new MarkdownWidget("", 0, 0,
                overviewContainer.getEffectiveWidth() - 2 * overviewContainer.getPadding() - 240, 0);

        overviewContainer.addWidget(descriptionTextWidget);

        // Select the first tab
        tabs().setActiveTab(0);
        onTabSwitch(tabs().getActiveTab()); // Apply tab visibility settings immediately

        // installedResource must be known before the version rows are built. So loadData starts
        // only after the instance's resource list has been searched on the UI executor.
        if (instance != null && !modpackInstallMode) {
            Rebase.get().getResourceManager().getResources(instance)
                    .thenAcceptAsync(resources -> {
                        installedResource = resources.stream()
                                .filter(r -> r.getProjectId() != null && r.getProjectId().equals(resource.id))
                                .findFirst().orElse(null);
                        loadData();
                    }, ScreenManager.getInstance()::execute);
        } else {
            // There is no instance to compare against in modpack mode, so no row is ever marked
            // installed.
            installedResource = null;
            loadData();
        }

        // Registered whenever an instance exists. The matching removeListener call is in
        // removed().
        if (instance != null) {
            Rebase.get().getResourceStateManager().addListener(instance, resourceChangeListener);
        }
    }

    @Override
    public void removed() {
        // Clears the icon and banner futures on both the caller's resource and the loaded details,
        // and empties the gallery, before calling super.removed().
        MarkdownWidget.clearCaches(); // Clean up markdown resources
        if (resource != null) {
            resource.iconFuture = null;
            resource.bannerFuture = null;
        }
        if (details != null) {
            details.iconFuture = null;
            details.bannerFuture = null;
        }
        if (galleryContainer != null) {
            galleryContainer.setItems(Collections.emptyList());
        }
        super.removed();
        if (this.instance != null) {
            Rebase.get().getResourceStateManager().removeListener(instance, resourceChangeListener);
        }
    }

    /**
     * Ignores load lifecycle events. Any other change to the instance's resources, such as an
     * install or delete done elsewhere, re-reads the instance list so the delete button and the
     * calm accent move to the right row. The list is rebuilt without refetching versions.
     */
    private void onResourceChanged(ResourceEvent event) {
        if (event.type() == ResourceEvent.EventType.LOAD_STARTED ||
            event.type() == ResourceEvent.EventType.LOAD_COMPLETED ||
            event.type() == ResourceEvent.EventType.LOAD_FAILED) {
            return;
        }

        // Both the lookup and its result run through the UI executor, so installedResource is
        // written only there.
        ScreenManager.getInstance().execute(() -> {
            if (!modpackInstallMode && instance != null) {
                // Refresh local lists
                Rebase.get().getResourceManager().getResources(instance)
                        .thenAcceptAsync(resources -> {
                            installedResource = resources.stream()
                                    .filter(r -> r.getProjectId() != null && r.getProjectId().equals(resource.id))
                                    .findFirst().orElse(null);
                            applyVersionFilters(); // Update UI based on new state
                        }, ScreenManager.getInstance()::execute);
            }
        });
    }

    // --- Install Logic ---
    private void showBeldaVexInstallPopup(OnlineResourceVersion version,
            @Nullable OnlineResourceVersion.VersionFile specificFile) {
        // Servers and plans are fetched in parallel. A failed fetch becomes an empty list, so one
        // failing call still lets the popup offer the other mode.
        CompletableFuture<List<ServerModels.ClientServerView>> serversFuture = BeldaVex.getInstance().getApi()
                .getServers()
                .exceptionally(ex -> List.of());
        CompletableFuture<List<ServerModels.Plan>> plansFuture = BeldaVex.getInstance().getApi().getPlans()
                .exceptionally(ex -> List.of());
        // allOf has completed before this body runs, so the joins below return at once. All widget
        // work happens inside execute on the UI executor.
        CompletableFuture.allOf(serversFuture, plansFuture).thenRunAsync(() ->
                ScreenManager.getInstance().execute(() -> {
                    List<ServerModels.ClientServerView> servers = serversFuture.join();
                    List<ServerModels.Plan> plans = plansFuture.join();
                    // Entries without a usable name are dropped, because names are what the
                    // dropdown shows and what the confirm step matches on. Plans named custom are
                    // also excluded from the plan list.
                    List<ServerModels.ClientServerView> safeServers = servers == null ? List.of() : servers.stream()
                            .filter(s -> s != null && s.name != null && !s.name.isBlank())
                            .toList();
                    List<ServerModels.Plan> safePlans = plans == null ? List.of() : plans.stream()
                            .filter(p -> p != null && p.name != null && !p.name.isBlank())
                            .filter(p -> !"custom".equalsIgnoreCase(p.name))
                            .toList();
                    // Each mode is offered only if it has something to pick. With neither, a
                    // warning is shown and no popup opens.
                    boolean canInstallOnExisting = !safeServers.isEmpty();
                    boolean canCreateNew = !safePlans.isEmpty();

                    if (!canInstallOnExisting && !canCreateNew) {
                        new Notification("No Install Targets", "No Existing Servers Or Plans Found.",
                                Notification.Type.WARN);
                        return;
                    }

                    // modeIndex mirrors the switch index, but it is always tested together with
                    // canInstallOnExisting. When only Create New is offered, that option sits at
                    // index 0, and the guard still routes it to the create path.
                    int initialModeIndex = canInstallOnExisting ? 0 : 1;
                    // One-element arrays hold values that the lambdas below must change, since
                    // captured locals have to be effectively final.
                    final int[] modeIndex = {initialModeIndex};

                    PopupWidget.Builder b = new PopupWidget.Builder("Install Modpack")
                            .size(360, 220);
                    List<String> modeOptions = new ArrayList<>();
                    if (canInstallOnExisting)
                        modeOptions.add("Install Existing");
                    if (canCreateNew)
                        modeOptions.add("Create New");
                    // The handler is empty for now. It is replaced at 446 once popupRef and
                    // updateModeRows exist.
                    TabSwitchWidget modeSwitch = new TabSwitchWidget.Builder()
                            .options(modeOptions)
                            .currentIndex(0)
                            .onChange(() -> {
                            })
                            .build();
                    b.addRow("Action", true, 20, modeSwitch);

                    List<String> serverNames = safeServers.stream().map(s -> s.name).toList();
                    // Defaults to the first server so Continue works without opening the dropdown.
                    // The value is null when there are no servers.
                    String[] selectedServerName = {canInstallOnExisting ? serverNames.getFirst() : null};
                    DropDownWidget<String> serverDropdown = new DropDownWidget.Builder<>(serverNames)
                            .onSelectionChanged(s -> selectedServerName[0] = s)
                            .size(220, 20)
                            .animateElevation(false)
                            .build();
                    if (selectedServerName[0] != null)
                        serverDropdown.setSelectedItem(selectedServerName[0]);
                    b.addRow("existingServerRow", "Target Server", true, 20, serverDropdown);

                    // Backup Toggle
                    boolean[] backupServer = {true};
                    // Backup defaults to on. The flag is read only on the existing-server path.
                    ToggleWidget backupToggle = new ToggleWidget.Builder()
                            .toggled(true)
                            .onChange(val -> backupServer[0] = val)
                            .build();
                    b.addRow("backupServerRow", "Backup Server", true, 20, backupToggle);

                    // Proposed name for a new server: the resource title followed by " Server".
                    TextInputWidget serverNameInput = new TextInputWidget.Builder()
                            .text(resource.title + " Server")
                            .build();
                    b.addRow("newServerNameRow", "Server Name", true, 20, serverNameInput);

                    // Tracks the plan by name and starts at the first plan. The null-safe lambda
                    // keeps a cleared selection from throwing.
                    String[] selectedPlanName = {canCreateNew ? safePlans.getFirst().name : null};
                    DropDownWidget<ServerModels.Plan> planDropdown = new DropDownWidget.Builder<>(safePlans)
                            .displayFunction(this::formatPlanOption)
                            .onSelectionChanged(p -> selectedPlanName[0] = p != null ? p.name : null)
                            .size(220, 20)
                            .animateElevation(false)
                            .build();
                    if (canCreateNew)
                        planDropdown.setSelectedItem(safePlans.getFirst());
                    b.addRow("newPlanRow", "Plan", true, 20, planDropdown);

                    // An optional field. A blank entry is sent on as null.
                    TextInputWidget subdomainInput = new TextInputWidget.Builder()
                            .text("")
                            .build();
                    b.addRow("newSubdomainRow", "Subdomain", true, 20, subdomainInput);

                    // Row visibility can only be set on the built popup, which does not exist
                    // until b.build(). The reference bridges that gap, and updateModeRows does
                    // nothing until it is set.
                    AtomicReference<PopupWidget> popupRef = new AtomicReference<>();
                    Runnable updateModeRows = () -> {
                        PopupWidget p = popupRef.get();
                        if (p == null)
                            return;
                        // The three rows for a new server and the two rows for an existing one are
                        // shown exclusively, depending on the active mode.
                        boolean installExisting = modeIndex[0] == 0 && canInstallOnExisting;
                        p.setRowVisibility("existingServerRow", installExisting);
                        p.setRowVisibility("backupServerRow", installExisting);
                        p.setRowVisibility("newServerNameRow", !installExisting);
                        p.setRowVisibility("newPlanRow", !installExisting);
                        p.setRowVisibility("newSubdomainRow", !installExisting);
                    };
                    modeSwitch.setOnChange(() -> {
                        modeIndex[0] = modeSwitch.getCurrentIndex();
                        updateModeRows.run();
                    });

                    AnimatedButton confirm = new AnimatedButton.Builder()
                            .label("Continue")
                            .size(120, 20)
                            .accentType(ACCENT_NICE)
                            .onClick(() -> {
                                // The mode is read again at click time, so the last tab chosen in
                                // the switch wins.
                                boolean installExisting = modeIndex[0] == 0 && canInstallOnExisting;
                                PopupWidget p = popupRef.get();
                                // The popup hides before validation. After any of the warnings
                                // below, the form is gone and has to be reopened.
                                if (p != null)
                                    p.hide();
                                if (installExisting) {
                                    // The server is found by name. If two servers share a name,
                                    // the first one in the list is used.
                                    ServerModels.ClientServerView server = safeServers.stream()
                                            .filter(s -> Objects.equals(s.name, selectedServerName[0]))
                                            .findFirst()
                                            .orElse(null);
                                    if (server == null) {
                                        new Notification("No Server Selected", "Select A Target Server.",
                                                Notification.Type.WARN);
                                        return;
                                    }
                                    installModpackOnBeldaVexServer(server, version, specificFile, backupServer[0]);
                                } else {
                                    // A null or blank name after trimming stops here with a
                                    // warning. No checkout is started.
                                    String targetServerName = serverNameInput.getText() == null ? ""
                                            : serverNameInput.getText().trim();
                                    if (targetServerName.isBlank()) {
                                        new Notification("Missing Server Name", "Enter A Server Name.",
                                                Notification.Type.WARN);
                                        return;
                                    }
                                    String planName = selectedPlanName[0];
                                    if (planName == null || planName.isBlank()) {
                                        new Notification("Missing Plan", "Select A Plan.", Notification.Type.WARN);
                                        return;
                                    }
                                    String rawSubdomain = subdomainInput.getText();
                                    String subdomain = rawSubdomain == null ? null : rawSubdomain.trim();
                                    if (subdomain != null && subdomain.isBlank())
                                        subdomain = null;
                                    // Starts the checkout flow. The actual install happens later,
                                    // once the purchased server appears.
                                    createBeldaVexServerWithModpack(targetServerName, planName, subdomain, version,
                                            specificFile);
                                }
                            })
                            .build();
                    b.addRow("", true, false, 20, confirm);

                    // updateModeRows runs once after the reference is set, so the rows match the
                    // initial mode before the popup is shown.
                    PopupWidget popup = b.build();
                    popupRef.set(popup);
                    updateModeRows.run();
                    addDrawableChild(popup);
                    popup.show();
                }));
    }

    /**
     * Example: priceCents 1299 gives 12.99, so a plan named Basic reads "Basic - $12.99/Mo".
     * Locale.ROOT keeps the decimal separator a dot.
     */
    private String formatPlanOption(ServerModels.Plan plan) {
        if (plan == null)
            return "Unknown";
        double price = plan.priceCents / 100.0;
        return plan.name + " - $" + String.format(Locale.ROOT, "%.2f", price) + "/Mo";
    }

    /**
     * The notification stays on screen with a loading state and a 0/100 bar until a later update
     * marks it as success or error.
     */
    private Notification createProgressNotification(String message, String description) {
        return new Notification.Builder()
                .message(message)
                .description(description)
                .type(Notification.Type.INFO)
                .loading(true)
                .autoSlideOut(false)
                .progress(0, 100)
                .build();
    }

    /**
     * A negative percentage means the step has no measurable progress, so only the text is
     * changed. Values above 100 are clamped, so 130 shows as 100/100.
     */
    private void updateProgressNotification(Notification notification, String description, int percentage) {
        if (percentage >= 0) {
            notification.updateProgress(description, Math.min(percentage, 100), 100);
        } else {
            notification.update().description(description).commit();
        }
    }

    /**
     * No-backup overload, used by the pending purchased-server flow.
     */
    private CompletableFuture<Void> installModpackOnBeldaVexServer(ServerModels.ClientServerView server,
            OnlineResourceVersion version, @Nullable OnlineResourceVersion.VersionFile specificFile) {
        return installModpackOnBeldaVexServer(server, version, specificFile, false);
    }

    private CompletableFuture<Void> installModpackOnBeldaVexServer(ServerModels.ClientServerView server,
            OnlineResourceVersion version,
            @Nullable OnlineResourceVersion.VersionFile specificFile, boolean backupFirst) {
        // A missing server or version completes at once without creating a notification.
        if (server == null || version == null) {
            return CompletableFuture.completedFuture(null);
        }
        Notification progressNotification = createProgressNotification("Installing Modpack", "Starting Install");
        OnlineResource resourceToInstall = details != null ? details : resource;
        // A throwaway Instance whose BELDAVEX backend config carries only the server identifier.
        // It gives the preparation and install steps a backend to reach that server through.
        Instance template = new Instance(server.name, "unknown", "");
        template.setServer(isServerContext);
        Map<String, String> creds = new HashMap<>();
        creds.put("identifier", server.identifier);
        beldavex.rebase.backend.BackendConfig config =
                new beldavex.rebase.backend.BackendConfig("BELDAVEX", creds);
        template.setBackendConfig(config);

        // When a backup is requested, it must finish successfully before preparation starts. A
        // failed or timed-out backup fails the whole chain.
        CompletableFuture<Void> backupFuture = backupFirst
                ? createBackupBeforeModpackInstall(server, resourceToInstall, progressNotification)
                : CompletableFuture.completedFuture(null);
        // Order: backup, then download URL resolution and preflight uploads, then installModpack
        // with the prepared version copy.
        CompletableFuture<Void> installFuture = backupFuture
                .thenCompose(ignored -> prepareBeldaVexModpackInstall(template, version, specificFile,
                        progressNotification))
                .thenCompose(preparedVersion -> ResourceInstallationService.getInstance().installModpack(
                template,
                provider.getName(),
                resourceToInstall.id,
                version.id,
                preparedVersion,
                (cur, total) -> ScreenManager.getInstance().execute(() -> {
                    // Progress is reported only when the total is known. For example, 3 of 8 gives
                    // (3 * 100) / 8 = 37, computed in long.
                    if (total > 0) {
                        updateProgressNotification(
                                progressNotification,
                                "Installing",
                                (int) ((cur * 100L) / total));
                    }
                })));

        // Notification handling hangs off a side branch. The method still returns installFuture
        // itself, so callers see a failure; waitForProvisionedServerAndInstall relies on this to
        // mark a pending install failed.
        installFuture
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Modpack Installed",
                            "Server " + server.name + " Is Being Reinstalled With The Modpack.",
                            Notification.Type.SUCCESS);
                    progressNotification.update()
                            .message("Modpack Installed")
                            .description(server.name)
                            .type(Notification.Type.SUCCESS)
                            .loading(false)
                            .autoSlideOut(true)
                            .progress(100, 100)
                            .commit();
                }))
                .exceptionally(e -> {
                    // Only the progress notification changes here. Returning null completes this
                    // side branch normally.
                    ScreenManager.getInstance().execute(() -> progressNotification.update()
                            .message("Installation Failed")
                            .description(e.getMessage())
                            .type(Notification.Type.ERROR)
                            .loading(false)
                            .autoSlideOut(true)
                            .commit());
                    return null;
                });

        return installFuture;
    }

    private CompletableFuture<Void> createBackupBeforeModpackInstall(ServerModels.ClientServerView server,
            OnlineResource resourceToInstall,
            Notification progressNotification) {
        // Runs on the common pool because the body blocks on join and sleeps while polling.
        return CompletableFuture.supplyAsync(() -> {
            ScreenManager.getInstance().execute(() -> updateProgressNotification(progressNotification, "Backing Up", -1));
            // Example: a resource titled " My Pack " gives "Before Modpack Install - My Pack". A
            // missing title falls back to Modpack.
            String backupName = "Before Modpack Install - " + safeBackupName(
                    resourceToInstall != null ? resourceToInstall.title : "Modpack");
            ServerModels.Backup backup;
            try {
                backup = BeldaVex.getInstance().getApi().createBackup(server.identifier, backupName, null, false)
                        .join();
            } catch (java.util.concurrent.CompletionException e) {
                throw e;
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
            // A null result from createBackup is treated as failure, because there is nothing to
            // poll.
            if (backup == null) {
                throw new IllegalStateException("Backup Failed");
            }
            // Blocks this pool thread until the backup completes, fails or times out.
            waitForBackupCompletion(server.identifier, backup, backupName, progressNotification);
            return null;
        });
    }

    /**
     * Polls every 5 seconds until the backup reports a non-blank completedAt or the 10-minute
     * deadline passes. A completed backup with isSuccessful false and a timeout both throw
     * IllegalStateException.
     */
    private void waitForBackupCompletion(String serverId, ServerModels.Backup createdBackup, String backupName,
            Notification progressNotification) {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(BELDAVEX_BACKUP_TIMEOUT_SECONDS);
        while (System.currentTimeMillis() < deadline) {
            // Refreshed on every poll so the notification keeps showing the waiting step.
            ScreenManager.getInstance()
                    .execute(() -> updateProgressNotification(progressNotification, "Waiting For Backup", -1));
            ServerModels.Backup backup = findBackup(serverId, createdBackup, backupName);
            if (backup != null && backup.completedAt != null && !backup.completedAt.isBlank()) {
                if (backup.isSuccessful) {
                    return;
                }
                throw new IllegalStateException("Backup Failed");
            }
            try {
                TimeUnit.SECONDS.sleep(BELDAVEX_BACKUP_POLL_SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.util.concurrent.CompletionException(e);
            }
        }
        throw new IllegalStateException("Backup Timed Out");
    }

    /**
     * Matches by uuid first. If the created backup has no uuid or is not listed, it falls back to
     * the newest backup with the same name. createdAt is compared as a string, with null treated
     * as empty so it sorts lowest.
     */
    private @Nullable ServerModels.Backup findBackup(String serverId, ServerModels.Backup createdBackup,
            String backupName) {
        List<ServerModels.Backup> backups = BeldaVex.getInstance().getApi().getBackups(serverId).join();
        if (backups == null || backups.isEmpty()) {
            return null;
        }
        if (createdBackup.uuid != null && !createdBackup.uuid.isBlank()) {
            Optional<ServerModels.Backup> byUuid = backups.stream()
                    .filter(backup -> Objects.equals(backup.uuid, createdBackup.uuid))
                    .findFirst();
            if (byUuid.isPresent()) {
                return byUuid.get();
            }
        }
        return backups.stream()
                .filter(backup -> Objects.equals(backup.name, backupName))
                .max(Comparator.comparing(backup -> backup.createdAt == null ? "" : backup.createdAt))
                .orElse(null);
    }

    /**
     * Trims the name, falls back to Modpack when blank, and cuts it to 80 characters, trimming
     * again in case the cut ends on a space.
     */
    private String safeBackupName(String name) {
        String value = name == null ? "Modpack" : name.trim();
        if (value.isBlank()) {
            value = "Modpack";
        }
        if (value.length() > 80) {
            value = value.substring(0, 80).trim();
        }
        return value;
    }
    
    /**
     * Returns a new version object rather than editing the provider's one. Its only file is a copy
     * of the chosen file, marked primary and pointing at the resolved URL. The lists and hashes
     * are shared with the source, not copied.
     */
    private OnlineResourceVersion withResolvedDownloadUrl(OnlineResourceVersion source,
            OnlineResourceVersion.VersionFile originalFile, String downloadUrl) {
        OnlineResourceVersion.VersionFile resolvedPrimary = new OnlineResourceVersion.VersionFile();
        resolvedPrimary.id = originalFile.id;
        resolvedPrimary.projectId = originalFile.projectId;
        resolvedPrimary.url = downloadUrl;
        resolvedPrimary.primary = true;
        resolvedPrimary.filename = originalFile.filename;
        resolvedPrimary.hashes = originalFile.hashes;
        resolvedPrimary.size = originalFile.size;
        resolvedPrimary.isServerPack = originalFile.isServerPack;

        OnlineResourceVersion copy = new OnlineResourceVersion();
        copy.id = source.id;
        copy.projectId = source.projectId;
        copy.projectType = source.projectType;
        copy.versionType = source.versionType;
        copy.versionNumber = source.versionNumber;
        copy.name = source.name;
        copy.loaders = source.loaders;
        copy.gameVersions = source.gameVersions;
        copy.files = List.of(resolvedPrimary);
        copy.dependencies = source.dependencies;
        copy.datePublished = source.datePublished;
        // Carried over as is. uploadBeldaVexResolutions may later set a new id on this copy,
        // leaving the source untouched.
        copy.modpackResolutionId = source.modpackResolutionId;
        return copy;
    }

    /**
     * Resolves a download URL first, then picks the file: the given file, else the primary file,
     * else the first. Only CurseForge and Modrinth providers go on to the preflight step; any
     * other provider gets the prepared copy directly.
     */
    private CompletableFuture<OnlineResourceVersion> prepareBeldaVexModpackInstall(
            Instance template,
            OnlineResourceVersion version,
            @Nullable OnlineResourceVersion.VersionFile specificFile,
            Notification progressNotification) {
        return resolveModpackDownloadUrl(version, specificFile)
                .thenCompose(downloadUrl -> {
                    OnlineResourceVersion.VersionFile selectedFile =
                            specificFile != null ? specificFile : selectModpackFile(version);
                    // Can only fail this way if the version has no files at all and no specific
                    // file was passed.
                    if (selectedFile == null) {
                        return CompletableFuture.failedFuture(new IllegalStateException("No modpack file found"));
                    }
                    OnlineResourceVersion prepared = withResolvedDownloadUrl(version, selectedFile, downloadUrl);
                    if (!(provider instanceof CurseForgeProvider) && !(provider instanceof ModrinthProvider)) {
                        return CompletableFuture.completedFuture(prepared);
                    }
                    return prepareBeldaVexModpackPreflight(template, prepared, selectedFile, downloadUrl,
                            progressNotification);
                });
    }

    /**
     * Example: for files [a, b (primary), c], b is chosen; if none is primary, a is. A null or
     * empty list gives null.
     */
    private OnlineResourceVersion.VersionFile selectModpackFile(OnlineResourceVersion version) {
        if (version == null || version.files == null || version.files.isEmpty()) {
            return null;
        }
        return version.files.stream()
                .filter(file -> file.primary)
                .findFirst()
                .orElse(version.files.getFirst());
    }

    /**
     * Asks the BeldaVex API which files the modpack needs fetched by hand. Each one is downloaded
     * through ExternalDownloadCenter into a temporary folder and checked by SHA-1. The files are
     * then uploaded with a resolutions.json under a fresh id on the server, and the current
     * pointer is set to that id. Everything blocks on a common-pool thread. The caller gets back
     * the same version object, now carrying modpackResolutionId.
     */
    private CompletableFuture<OnlineResourceVersion> prepareBeldaVexModpackPreflight(
            Instance template,
            OnlineResourceVersion version,
            OnlineResourceVersion.VersionFile selectedFile,
            String downloadUrl,
            Notification progressNotification) {
        return CompletableFuture.supplyAsync(() -> {
            Path tempDir = null;
            try {
                ScreenManager.getInstance().execute(() ->
                        updateProgressNotification(progressNotification, "Resolving Downloads", -1));
                // The screen's resource id is preferred. The version's projectId is used only when
                // that is missing.
                String projectId = resource != null && resource.id != null ? resource.id : version.projectId;
                ServerModels.ModpackPreflightResponse preflight = BeldaVex.getInstance().getApi()
                        .preflightModpackInstall(
                                provider.getName().toLowerCase(Locale.ROOT),
                                projectId,
                                version.id,
                                selectedFile.id,
                                downloadUrl,
                                resolveModpackMinecraftVersion(version),
                                resolveModpackSoftware(version))
                        .join();
                // A null response or a null list counts as no manual files.
                List<ServerModels.ModpackManualFile> manualFiles = preflight != null && preflight.manualFiles != null
                        ? preflight.manualFiles
                        : List.of();
                if (manualFiles.isEmpty()) {
                    // Even with nothing to resolve, the pointer file is written as an empty
                    // string, which replaces any resolution id left from an earlier install.
                    setBeldaVexResolutionPointer(template, "").join();
                    return version;
                }

                // Local staging area. The finally block deletes it on both success and failure.
                tempDir = Files.createTempDirectory("beldavex-modpack-resolutions-");
                Path downloadDir = tempDir.resolve("mods");
                Files.createDirectories(downloadDir);
                List<Path> localFiles = new ArrayList<>();
                JsonObject resolutions = new JsonObject();

                List<CompletableFuture<Void>> downloads = new ArrayList<>();
                // localFiles, resolutions and downloads are filled in the same order as
                // manualFiles. verifyLocalResolutions pairs them by index.
                for (ServerModels.ModpackManualFile file : manualFiles) {
                    String filename = safeResolutionFilename(file);
                    Path destination = downloadDir.resolve(filename);
                    localFiles.add(destination);
                    JsonObject resolution = new JsonObject();
                    resolution.addProperty("projectId", file.projectId);
                    resolution.addProperty("fileId", file.fileId);
                    resolution.addProperty("filename", filename);
                    if (file.sha1 != null && !file.sha1.isBlank()) {
                        resolution.addProperty("sha1", file.sha1);
                    }
                    // Keyed by projectId:fileId, for example "123:456". The filename stored is the
                    // safe local name, not the name the server reported.
                    resolutions.add(file.projectId + ":" + file.fileId, resolution);
                    downloads.add(enqueueExternalDownload(
                            "Manual Download " + file.projectId,
                            file.manualUrl,
                            file.filename,
                            destination));
                }

                // Waits for every download to finish. One failed download fails the whole
                // preflight.
                CompletableFuture.allOf(downloads.toArray(new CompletableFuture[0])).join();
                verifyLocalResolutions(localFiles, manualFiles);
                uploadBeldaVexResolutions(template, localFiles, resolutions, version, progressNotification).join();
                return version;
            } catch (Exception e) {
                // Every failure, including a missing file or a hash mismatch, surfaces as a
                // CompletionException wrapping IllegalStateException "Failed To Resolve
                // Downloads", whose cause holds the original error.
                throw new java.util.concurrent.CompletionException(new IllegalStateException("Failed To Resolve Downloads", e));
            } finally {
                // Cleanup is best effort. A failure to delete is swallowed so it does not hide the
                // real result.
                if (tempDir != null) {
                    try {
                        FileUtils.deleteDirectory(tempDir);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Pairs files by index with the expected list. Each file must exist as a regular file. When a
     * SHA-1 is given, it must match ignoring case; without one, only existence is checked.
     */
    private void verifyLocalResolutions(List<Path> localFiles, List<ServerModels.ModpackManualFile> expectedFiles) {
        for (int i = 0; i < localFiles.size(); i++) {
            Path localFile = localFiles.get(i);
            ServerModels.ModpackManualFile expected = expectedFiles.get(i);
            if (!Files.isRegularFile(localFile)) {
                throw new IllegalStateException("Missing Downloaded File " + safeResolutionFilename(expected));
            }
            if (expected.sha1 == null || expected.sha1.isBlank()) {
                continue;
            }
            String actual = FileUtils.calculateSHA1(localFile);
            if (actual == null || !actual.equalsIgnoreCase(expected.sha1)) {
                throw new IllegalStateException("Wrong File For " + safeResolutionFilename(expected));
            }
        }
    }

    /**
     * The enqueue call runs inside ScreenManager.execute, so it happens on the UI executor. The
     * outer future carries back the download future it returns, and thenCompose flattens the two
     * into one.
     */
    private CompletableFuture<Void> enqueueExternalDownload(String label, String url, String expectedFilename,
            Path destination) {
        CompletableFuture<CompletableFuture<Void>> created = new CompletableFuture<>();
        ScreenManager.getInstance().execute(() -> {
            try {
                created.complete(ExternalDownloadCenter.getInstance()
                        .enqueue(this, label, url, expectedFilename, destination, null));
            } catch (Exception e) {
                created.completeExceptionally(e);
            }
        });
        return created.thenCompose(future -> future);
    }

    /**
     * Keeps only the last path segment after turning backslashes into slashes, so "mods\\a.jar"
     * becomes "a.jar". A blank name or one starting with a dot, such as ".hidden", becomes
     * cf-<projectId>-<fileId>.jar.
     */
    private String safeResolutionFilename(ServerModels.ModpackManualFile file) {
        String filename = file.filename != null && !file.filename.isBlank()
                ? file.filename
                : "cf-" + file.projectId + "-" + file.fileId + ".jar";
        filename = filename.replace('\\', '/');
        int slash = filename.lastIndexOf('/');
        if (slash >= 0) {
            filename = filename.substring(slash + 1);
        }
        if (filename.isBlank() || filename.startsWith(".")) {
            filename = "cf-" + file.projectId + "-" + file.fileId + ".jar";
        }
        return filename;
    }

    /**
     * Each call picks a new random resolution id and stores it on the version copy. It connects
     * the backend, uploads the files in batches, writes resolutions.json and finally moves the
     * pointer.
     */
    private CompletableFuture<Void> uploadBeldaVexResolutions(Instance template,
            List<Path> localFiles,
            JsonObject resolutions,
            OnlineResourceVersion version,
            Notification progressNotification) {
        return CompletableFuture.runAsync(() -> {
            try {
                String resolutionId = UUID.randomUUID().toString();
                version.modpackResolutionId = resolutionId;
                ServerBackend backend = template.getBackend();
                backend.connect();
                FileSystemProvider fs = backend.getFileSystem();
                // Remote layout: .beldavex/modpack-resolutions/<id>/mods holds the jars, and
                // resolutions.json sits beside that folder.
                Path remoteRoot = Path.of(".beldavex", "modpack-resolutions", resolutionId);
                Path remoteMods = remoteRoot.resolve("mods");
                for (int i = 0; i < localFiles.size(); i += BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE) {
                    List<Path> batch = localFiles.subList(i,
                            Math.min(i + BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE, localFiles.size()));
                    // batchIndex is 1-based. batchCount is the rounded-up division, for example
                    // (60 + 24) / 25 = 3.
                    int batchIndex = (i / BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE) + 1;
                    int batchCount = (localFiles.size() + BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE - 1)
                            / BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE;
                    ScreenManager.getInstance().execute(() ->
                            updateProgressNotification(progressNotification,
                                    "Uploading Batch " + batchIndex + "/" + batchCount, -1));
                    fs.upload(batch, remoteMods).join();
                }
                fs.write(remoteRoot.resolve("resolutions.json"), GSON.toJson(resolutions)).join();
                // The pointer is written last, so it only ever names a folder whose jars and
                // resolutions.json are already uploaded.
                setBeldaVexResolutionPointer(template, resolutionId).join();
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        });
    }

    /**
     * Creates the modpack-resolutions folder if needed, then overwrites its current file with the
     * id. A null id is written as an empty string.
     */
    private CompletableFuture<Void> setBeldaVexResolutionPointer(Instance template, String resolutionId) {
        return CompletableFuture.runAsync(() -> {
            try {
                ServerBackend backend = template.getBackend();
                backend.connect();
                FileSystemProvider fs = backend.getFileSystem();
                Path root = Path.of(".beldavex", "modpack-resolutions");
                fs.createDirectory(root).join();
                fs.write(root.resolve("current"), resolutionId == null ? "" : resolutionId).join();
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        });
    }

    /**
     * Uses the same file rule as selectModpackFile: the given file, else the primary one, else the
     * first. A non-blank URL on that file is returned directly.
     */
    private CompletableFuture<String> resolveModpackDownloadUrl(OnlineResourceVersion version,
            @Nullable OnlineResourceVersion.VersionFile specificFile) {
        OnlineResourceVersion.VersionFile selectedFile = specificFile != null
                ? specificFile
                : (version.files != null
                        ? version.files.stream()
                                .filter(file -> file.primary)
                                .findFirst()
                                .orElse(version.files.isEmpty() ? null : version.files.getFirst())
                        : null);
        if (selectedFile != null && selectedFile.url != null && !selectedFile.url.isBlank()) {
            return CompletableFuture.completedFuture(selectedFile.url);
        }
        // Without a URL, only CurseForge can still look one up. It needs a project id, taken from
        // the version or else from the screen's resource, plus the version id. Every other case
        // fails.
        if (provider instanceof CurseForgeProvider curseForgeProvider) {
            String projectId = version.projectId;
            if ((projectId == null || projectId.isBlank()) && resource != null) {
                projectId = resource.id;
            }
            if (projectId == null || projectId.isBlank() || version.id == null || version.id.isBlank()) {
                return CompletableFuture.failedFuture(new IllegalStateException("Missing modpack identifiers"));
            }
            return curseForgeProvider.getFileDownloadUrl(projectId, version.id)
                    .thenCompose(url -> {
                        if (url == null || url.isBlank()) {
                            return CompletableFuture.failedFuture(new IllegalStateException("No modpack download URL found"));
                        }
                        return CompletableFuture.completedFuture(url);
                    });
        }
        return CompletableFuture.failedFuture(new IllegalStateException("No modpack download URL found"));
    }

    private void createBeldaVexServerWithModpack(String serverName,
            String planName,
            @Nullable String subdomain,
            OnlineResourceVersion version,
            @Nullable OnlineResourceVersion.VersionFile specificFile) {
        // The server list is read before checkout. The ids that already exist are then excluded
        // when polling for the newly provisioned server.
        BeldaVex.getInstance().getApi().getServers()
                .thenCompose(existingServers -> resolveModpackDownloadUrl(version, specificFile)
                .thenCompose(downloadUrl -> {
                    String minecraftVersion = resolveModpackMinecraftVersion(version);
                    String software = resolveModpackSoftware(version);
                    Map<String, String> environment = new HashMap<>();
                    // VERSION and SOFTWARE are added only when known. resolveModpackSoftware
                    // always returns a value, so in practice only VERSION can be missing.
                    if (minecraftVersion != null) {
                        environment.put("VERSION", minecraftVersion);
                    }
                    if (software != null) {
                        environment.put("SOFTWARE", software);
                    }
                    PendingModpackInstall pending = createPendingModpackInstall(
                            serverName,
                            subdomain,
                            version,
                            specificFile,
                            downloadUrl,
                            minecraftVersion,
                            software);
                    Map<String, Object> pendingPayload = pending.toPayload();
                    // A null server list gives an empty set, so any server with the chosen name
                    // can later match.
                    Set<String> existingIds = existingServers == null
                            ? Set.of()
                            : existingServers.stream()
                            .map(server -> server.identifier)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
                    // The Java runtime image is chosen from the resolved Minecraft version.
                    String javaDockerImage = BeldaVexJavaRuntimeResolver.resolveJavaDockerImage(minecraftVersion);
                    return BeldaVex.getInstance().getApi()
                            .createCheckoutSessionDetails(
                                    serverName,
                                    planName,
                                    null,
                                    environment,
                                    Map.of(),
                                    pendingPayload,
                                    subdomain,
                                    javaDockerImage)
                            .thenApply(checkout -> {
                                // The intent id is kept on the local record. The payload was built
                                // earlier and does not include it.
                                pending.intentId = checkout.intentId;
                                // Saved before polling starts, so a restart during the wait can be
                                // resumed from the file.
                                savePendingModpackInstall(pending);
                                waitForProvisionedServerAndInstall(pending, version, specificFile, existingIds);
                                return checkout.url;
                            });
                }))
                .thenAccept(checkoutUrl -> ScreenManager.getInstance().execute(() -> {
                    // The checkout page opens only once the session and the pending record exist.
                    // The install itself happens later, in the polling task.
                    BrowserUtils.openBrowser(checkoutUrl);
                    new Notification(
                            "Checkout Started",
                            "Complete Checkout Then Rebase Will Install.",
                            Notification.Type.SUCCESS);
                }))
                .exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> {
                        // Unwraps a CompletionException to show its cause. A blank or missing
                        // message falls back to a fixed text.
                        Throwable cause = ex instanceof java.util.concurrent.CompletionException && ex.getCause() != null
                                ? ex.getCause()
                                : ex;
                        String message = cause.getMessage() == null || cause.getMessage().isBlank()
                                ? "Failed to start checkout"
                                : cause.getMessage();
                        new Notification("Checkout Failed", message, Notification.Type.ERROR);
                    });
                    return null;
                });
    }

    private @Nullable String resolveModpackMinecraftVersion(OnlineResourceVersion version) {
        if (version == null) {
            return null;
        }
        return BeldaVexJavaRuntimeResolver.resolveMinecraftVersion(version.gameVersions);
    }

    /**
     * Maps the first loader to a software name. For example, "NeoForge" lowercases to "neoforge"
     * and maps to NEOFORGE. A missing, null or unknown loader maps to PAPER.
     */
    private @Nullable String resolveModpackSoftware(OnlineResourceVersion version) {
        if (version == null || version.loaders == null || version.loaders.isEmpty()) {
            return "PAPER";
        }
        String loader = version.loaders.getFirst();
        if (loader == null) {
            return "PAPER";
        }
        return switch (loader.trim().toLowerCase(Locale.ROOT)) {
            case "paper" -> "PAPER";
            case "purpur" -> "PURPUR";
            case "spigot" -> "SPIGOT";
            case "bukkit" -> "BUKKIT";
            case "fabric" -> "FABRIC";
            case "forge" -> "FORGE";
            case "neoforge", "neo-forge", "neo_forge" -> "NEOFORGE";
            case "quilt" -> "QUILT";
            default -> "PAPER";
        };
    }

    /**
     * Builds the record saved to disk and sent with checkout. It starts as waitingForServer, with
     * the provider name lowercased to match the comparison in
     * resumePendingModpackInstallsForResource.
     */
    private PendingModpackInstall createPendingModpackInstall(
            String serverName,
            @Nullable String subdomain,
            OnlineResourceVersion version,
            @Nullable OnlineResourceVersion.VersionFile specificFile,
            String downloadUrl,
            @Nullable String minecraftVersion,
            @Nullable String software) {
        OnlineResourceVersion.VersionFile selectedFile = specificFile != null ? specificFile : selectModpackFile(version);
        PendingModpackInstall pending = new PendingModpackInstall();
        pending.id = UUID.randomUUID().toString();
        pending.status = "waitingForServer";
        pending.provider = provider.getName().toLowerCase(Locale.ROOT);
        pending.serverName = serverName;
        pending.subdomain = subdomain;
        pending.projectId = resource != null ? resource.id : version.projectId;
        pending.versionId = version.id;
        pending.fileId = selectedFile != null ? selectedFile.id : null;
        pending.downloadUrl = downloadUrl;
        pending.minecraftVersion = minecraftVersion;
        pending.software = software;
        pending.createdAt = Instant.now().toString();
        return pending;
    }

    /**
     * Polls the server list up to 90 times: first after 5 seconds, then every 20. That is 5 + 89 *
     * 20 = 1785 seconds, just under 30 minutes, before giving up. Once the server appears, it
     * hands off to installModpackOnBeldaVexServer without a backup and records the outcome on the
     * pending entry.
     */
    private void waitForProvisionedServerAndInstall(PendingModpackInstall pending,
            OnlineResourceVersion version,
            @Nullable OnlineResourceVersion.VersionFile specificFile,
            Set<String> existingServerIds) {
        // Adding here covers new checkouts. For resumed ones, the id was already added by the
        // resume filter.
        ACTIVE_PENDING_MODPACK_INSTALLS.add(pending.id);
        CompletableFuture.runAsync(() -> {
            for (int attempt = 0; attempt < 90; attempt++) {
                try {
                    TimeUnit.SECONDS.sleep(attempt == 0 ? 5L : 20L);
                    List<ServerModels.ClientServerView> servers = BeldaVex.getInstance().getApi().getServers().join();
                    ServerModels.ClientServerView server = findProvisionedServer(pending, servers, existingServerIds);
                    if (server == null) {
                        continue;
                    }
                    // Once found, serverId is saved with status installing. A resumed poll then
                    // matches this exact server by id rather than by name.
                    pending.serverId = server.identifier;
                    pending.status = "installing";
                    savePendingModpackInstall(pending);
                    ScreenManager.getInstance().execute(() -> {
                        new Notification("Installing Modpack", "Server Ready. Installing Modpack.",
                                Notification.Type.INFO);
                        // The install starts on the UI executor and returns from this loop at
                        // once. The id leaves the active set only when the install future
                        // completes.
                        installModpackOnBeldaVexServer(server, version, specificFile)
                                .thenRun(() -> {
                                    pending.status = "installed";
                                    savePendingModpackInstall(pending);
                                    ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                                })
                                .exceptionally(e -> {
                                    pending.status = "failed";
                                    savePendingModpackInstall(pending);
                                    ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                                    return null;
                                });
                    });
                    return;
                } catch (Exception e) {
                    pending.status = "failed";
                    savePendingModpackInstall(pending);
                    ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                    ScreenManager.getInstance().execute(() ->
                            new Notification("Pending Install Failed", e.getMessage(), Notification.Type.ERROR));
                    return;
                }
            }
            // Reached only after all 90 attempts found no server. The entry is marked failed.
            pending.status = "failed";
            savePendingModpackInstall(pending);
            ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
            ScreenManager.getInstance().execute(() ->
                    new Notification("Server Not Ready", "Open Servers Later To Finish Install.", Notification.Type.WARN));
        });
    }

    /**
     * Prefers the server whose identifier was already recorded on the pending entry. Otherwise it
     * takes the first server that was not present before checkout and carries the chosen name.
     * With an empty existing set, as on resume, any server with that name qualifies.
     */
    private @Nullable ServerModels.ClientServerView findProvisionedServer(PendingModpackInstall pending,
            List<ServerModels.ClientServerView> servers,
            Set<String> existingServerIds) {
        if (servers == null || servers.isEmpty()) {
            return null;
        }
        return servers.stream()
                .filter(server -> server != null && server.identifier != null)
                .filter(server -> Objects.equals(server.identifier, pending.serverId))
                .findFirst()
                .orElseGet(() -> servers.stream()
                        .filter(server -> server != null && server.identifier != null)
                        .filter(server -> !existingServerIds.contains(server.identifier))
                        .filter(server -> Objects.equals(server.name, pending.serverName))
                        .findFirst()
                        .orElse(null));
    }

    /**
     * Stored in a data folder next to the instances folder, as one JSON array for all pending
     * installs.
     */
    private java.nio.file.Path pendingModpackInstallsFile() {
        return Rebase.get().getInstancesDir().getParent().resolve("data").resolve("beldavex-pending-modpack-installs.json");
    }

    /**
     * Read, replace by id, then rewrite the whole file. Any error, including a failed read that
     * yields an empty list, is swallowed and the in-memory record stays as it is.
     */
    private void savePendingModpackInstall(PendingModpackInstall pending) {
        try {
            java.nio.file.Path file = pendingModpackInstallsFile();
            Files.createDirectories(file.getParent());
            List<PendingModpackInstall> pendingInstalls = loadPendingModpackInstalls();
            pendingInstalls.removeIf(existing -> Objects.equals(existing.id, pending.id));
            pendingInstalls.add(pending);
            Files.writeString(file, GSON.toJson(pendingInstalls), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing file, a null parse result or any read or parse error all give an empty, mutable
     * list.
     */
    private List<PendingModpackInstall> loadPendingModpackInstalls() {
        try {
            java.nio.file.Path file = pendingModpackInstallsFile();
            if (!Files.isRegularFile(file)) {
                return new ArrayList<>();
            }
            PendingModpackInstall[] pending = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    PendingModpackInstall[].class);
            if (pending == null) {
                return new ArrayList<>();
            }
            return new ArrayList<>(Arrays.asList(pending));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Resumes stored installs for this exact provider and project that are still waitingForServer
     * or installing. For each one it reloads the version and file by id off the UI thread, then
     * restarts polling. A version that cannot be loaded marks the entry failed.
     */
    private void resumePendingModpackInstallsForResource() {
        if (!isBeldaVexContext || resource == null || provider == null) {
            return;
        }
        List<PendingModpackInstall> pendingInstalls = loadPendingModpackInstalls().stream()
                .filter(pending -> pending != null && pending.id != null)
                .filter(pending -> "waitingForServer".equals(pending.status) || "installing".equals(pending.status))
                .filter(pending -> Objects.equals(pending.provider, provider.getName().toLowerCase(Locale.ROOT)))
                .filter(pending -> Objects.equals(pending.projectId, resource.id))
                .filter(pending -> ACTIVE_PENDING_MODPACK_INSTALLS.add(pending.id))
                .toList();
        for (PendingModpackInstall pending : pendingInstalls) {
            CompletableFuture.supplyAsync(() -> {
                OnlineResourceVersion pendingVersion = provider.getResourceVersion(pending.versionId).join();
                OnlineResourceVersion.VersionFile pendingFile = null;
                if (pendingVersion != null && pendingVersion.files != null && pending.fileId != null) {
                    pendingFile = pendingVersion.files.stream()
                            .filter(file -> Objects.equals(file.id, pending.fileId))
                            .findFirst()
                            .orElse(null);
                }
                return new PendingInstallResume(pendingVersion, pendingFile);
            }).thenAccept(resume -> {
                if (resume.version == null) {
                    pending.status = "failed";
                    savePendingModpackInstall(pending);
                    ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                    return;
                }
                // An empty existing-server set is passed, because the snapshot taken before
                // checkout is not stored.
                waitForProvisionedServerAndInstall(pending, resume.version, resume.file, Set.of());
            }).exceptionally(e -> {
                pending.status = "failed";
                savePendingModpackInstall(pending);
                ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                return null;
            });
        }
    }

    private void installModpackVersion(OnlineResourceVersion version) {
        installModpackVersion(version, null);
    }

    /**
     * In the BeldaVex context, modpack mode goes to the server popup. Otherwise the instance
     * manager installs the version, with the details record preferred over the base resource.
     */
    private void installModpackVersion(OnlineResourceVersion version, @Nullable OnlineResourceVersion.VersionFile specificFile) {
        if (version == null)
            return;
        if (isBeldaVexContext && modpackInstallMode) {
            showBeldaVexInstallPopup(version, specificFile);
            return;
        }
        Notification progressNotification = createProgressNotification("Installing Modpack", "Starting Install");
        // Prefer the detailed project if available, fallback to base resource
        OnlineResource resourceToInstall = details != null ? details : resource;

        // Stays null unless a remote host was given. In that case it carries an SSH BackendConfig
        // with host, port, user, password, auth mode and, when non-blank, key path and passphrase.
        Instance template = null;
        if (remoteHostForNewInstall != null) {
            template = new Instance(resourceToInstall.title, "unknown", "");
            template.setServer(isServerContext);
            Map<String, String> creds = new HashMap<>();
            creds.put("host", remoteHostForNewInstall.getIp());
            creds.put("port", String.valueOf(remoteHostForNewInstall.getPort()));
            creds.put("user", remoteHostForNewInstall.getUser());
            creds.put("password", remoteHostForNewInstall.getPassword());
            creds.put("authMode", remoteHostForNewInstall.getAuthMode());
            if (remoteHostForNewInstall.getKeyPath() != null && !remoteHostForNewInstall.getKeyPath().isBlank())
                creds.put("keyPath", remoteHostForNewInstall.getKeyPath());
            String passphrase = remoteHostForNewInstall.getKeyPassphrase();
            if (passphrase != null && !passphrase.isBlank()) {
                creds.put("keyPassphrase", passphrase);
            }
            creds.put("hostId", remoteHostForNewInstall.hostId);
            template.setBackendConfig(new beldavex.rebase.backend.BackendConfig("SSH", creds));
        }

        // Status callbacks can come from any thread, so each update is queued on the UI executor.
        CompletableFuture<Instance> installFuture = Rebase.get().getInstanceManager().installModpackVersion(
                provider, resourceToInstall, version, specificFile, template,
                (status, percentage) -> ScreenManager.getInstance().execute(() -> {
                    if (percentage >= 0) {
                        updateProgressNotification(progressNotification, status, percentage);
                    } else {
                        updateProgressNotification(progressNotification, status, -1);
                    }
                }),
                isServerContext);

        installFuture.thenAccept(newInstance -> ScreenManager.getInstance().execute(() -> {
            new Notification("Modpack Installed", newInstance.getName() + " has been installed.",
                    Notification.Type.SUCCESS);
            progressNotification.update().message("Modpack Installed").description(newInstance.getName())
                    .type(Notification.Type.SUCCESS).loading(false).autoSlideOut(true).progress(100, 100).commit();
        })).exceptionally(e -> {
            // The cause's full stack trace goes to the log. The notification shows its message, or
            // its class name when the message is null.
            Throwable cause = e;
            if (e instanceof java.util.concurrent.CompletionException && e.getCause() != null) {
                cause = e.getCause();
            }

            // Log detailed stack trace
            StringWriter sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));
            Rebase.get().log("Failed to install modpack:\n" + sw);

            String errorMessage = cause.getMessage();
            if (errorMessage == null) errorMessage = cause.getClass().getName();

            final String displayError = errorMessage;
            ScreenManager.getInstance().execute(() ->
                    progressNotification.update().message("Installation Failed").description(
                            "Check logs for details: " + displayError)
                            .type(Notification.Type.ERROR).loading(false).autoSlideOut(true).commit());
            return null;
        });
    }

    /**
     * Requires a target instance. A version whose id equals the installed one's only shows an info
     * notice.
     */
    private void downloadVersion(OnlineResourceVersion versionToDownload) {
        if (versionToDownload == null || instance == null)
            return;

        if (installedResource != null && installedResource.getVersionId() != null
                && installedResource.getVersionId().equals(versionToDownload.id)) {
            new Notification("Already Installed", "This version is already installed.",
                    Notification.Type.INFO);
            return;
        }

        Notification progressNotification = createProgressNotification("Downloading " + resource.title,
                "Starting Download");

        InstanceApi.of(instance);
        // Determine resource type if not provided explicitly
        ResourceType type = this.resourceType;
        // An explicitly given type wins. Otherwise it comes from the project type string.
        if (type == null) {
            type = ResourceType.getTypeFromString(resource.projectType);
        }

        // On a server instance set to install mods as plugins, a MOD is retargeted to PLUGIN. Both
        // resolveDestinationPath and installResource then receive PLUGIN.
        if (instance.isServer() && type == ResourceType.MOD && instance.shouldInstallModsAsPlugins()) {
            type = ResourceType.PLUGIN;
        }

        // An unknown type, or one without a folder name, stops here with an error notice and a
        // failed progress notification.
        if (type == null || type.getDirectoryName() == null) {
            new Notification("Error", "Unknown or unsupported resource type: " + resource.projectType,
                    Notification.Type.ERROR);
            progressNotification.update().message("Download Failed").description(
                    "Unknown or unsupported resource type: " + resource.projectType)
                    .type(Notification.Type.ERROR).loading(false).autoSlideOut(true).commit();
            return;
        }

        // The primary file is used for naming and progress, else the first file. The version must
        // have at least one file, since getFirst on an empty list throws.
        final OnlineResourceVersion.VersionFile fileToDownload = versionToDownload.files.stream()
                .filter(f -> f.primary)
                .findFirst()
                .orElse(versionToDownload.files.getFirst());

        final Path destinationDir = ResourceInstallationService.getInstance().resolveDestinationPath(instance,
                type);

        ResourceInstallationService.getInstance().installResource(instance, provider, versionToDownload,
                (downloaded, total) -> {
                    if (total > 0) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 25. The long arithmetic
                        // keeps 100 * downloaded from overflowing int.
                        int percentage = (int) ((100L * downloaded) / total);
                        ScreenManager.getInstance().execute(() -> updateProgressNotification(
                                progressNotification,
                                "Downloading " + fileToDownload.filename, percentage));
                    }
                }, type, resource.title)
                .thenCompose(v -> installRequiredDependencies(versionToDownload))
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    // The cache is invalidated after dependencies finish, so the next getResources
                    // call sees the main file and its dependencies together.
                    Rebase.get().getResourceManager().invalidateCache(instance);
                    progressNotification.update().message("Download Complete")
                            .description(fileToDownload.filename).type(Notification.Type.SUCCESS)
                            .loading(false).autoSlideOut(true).progress(100, 100).commit();
                }))
                .exceptionally(ex -> {
                    // The browser fallback is taken only for the CurseForge provider, and only
                    // when the file name stays inside destinationDir after normalization. A name
                    // such as "../x.jar" ends with a plain failure notice instead.
                    if ("CurseForge".equalsIgnoreCase(provider.getName())
                            && destinationDir.resolve(fileToDownload.filename).normalize().startsWith(destinationDir.normalize())) {
                        handleCurseForgeBrowserFallback(versionToDownload, fileToDownload, destinationDir,
                                progressNotification);
                    } else {
                        ScreenManager.getInstance()
                                .execute(() -> progressNotification.update().message("Download Failed")
                                        .description(ex.getMessage()).type(Notification.Type.ERROR).loading(false)
                                        .autoSlideOut(true).commit());
                    }
                    return null;
                });

    }

    /**
     * Builds a project download page URL and hands it to downloadWithFallback with the expected
     * file name and target path. The callback passed there installs dependencies, records the
     * file, invalidates the cache and reports success.
     */
    private void handleCurseForgeBrowserFallback(OnlineResourceVersion versionToDownload,
                                                 OnlineResourceVersion.VersionFile fileToDownload, Path destinationDir, Notification progressNotification) {
        // Direct download failed - fall back to browser
        // Construct browser download URL: Project URL + /download/ + version id
        String baseUrl = details != null && details.projectUrl != null ? details.projectUrl : resource.projectUrl;
        if (baseUrl != null && versionToDownload.id != null) {
            String url = baseUrl + "/download/" + versionToDownload.id;
            progressNotification.update().message("Browser Download")
                    .description(fileToDownload.filename)
                    .loading(false).autoSlideOut(true).commit();

            ResourceInstallationService.getInstance().downloadWithFallback(this, fileToDownload.filename, url,
                    fileToDownload.filename, destinationDir.resolve(fileToDownload.filename),
                    () -> installRequiredDependencies(versionToDownload)
                            .thenRun(() -> ResourceInstallationService.getInstance().rememberInstalledFile(provider,
                                    versionToDownload, destinationDir.resolve(fileToDownload.filename)))
                            .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                Rebase.get().getResourceManager().invalidateCache(instance);
                                new Notification("Download Complete",
                                        fileToDownload.filename + " and required dependencies were installed.",
                                        Notification.Type.SUCCESS);
                            }))
                            .exceptionally(ex -> {
                                ScreenManager.getInstance()
                                        .execute(() -> new Notification("Dependency Install Failed",
                                                ex.getMessage(), Notification.Type.ERROR));
                                return null;
                            }));
        } else {
            progressNotification.update().message("Download Failed")
                    .description("Could not construct browser download URL.")
                    .type(Notification.Type.ERROR).loading(false).autoSlideOut(true).commit();
        }
    }

    /**
     * Skips dependencies whose project is already in the instance, or that match this version's
     * own project. Each new project id is added to the set as it is queued, so a project listed
     * twice installs once. All installs run in parallel and the result completes when all of them
     * do.
     */
    private CompletableFuture<Void> installRequiredDependencies(OnlineResourceVersion version) {
        if (instance == null) {
            return CompletableFuture.completedFuture(null);
        }
        return Rebase.get().getResourceManager().getResources(instance)
                .thenCompose(installed -> {
                    Set<String> installedIds = new HashSet<>();
                    for (InstanceResource r : installed)
                        if (r.getProjectId() != null)
                            installedIds.add(r.getProjectId());
                    if (version.projectId != null)
                        installedIds.add(version.projectId);

                    return ResourceInstallationService.getInstance()
                            .resolveDependencies(provider, version, instance)
                            .thenCompose(dependencies -> {
                                List<CompletableFuture<Void>> futures = new ArrayList<>();
                                for (OnlineResourceVersion dependencyVersion : dependencies) {
                                    if (dependencyVersion != null
                                            && dependencyVersion.projectId != null
                                            && !installedIds.contains(dependencyVersion.projectId)) {
                                        installedIds.add(dependencyVersion.projectId);
                                        futures.add(ResourceInstallationService.getInstance().installResource(
                                                instance, provider, dependencyVersion, null));
                                    }
                                }
                                return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
                            });
                });
    }

    /**
     * Resets every dropdown to only Any, clears the selections and hides each filter.
     * refreshVersionFiltersFromLoadedVersions fills them once versions arrive.
     */
    private void updateVersionsFilterOptions() {
        updatingVersionFilters = true;
        versionTypeDropdown.setItems(List.of("Any"), "Any");
        versionGameVersionDropdown.setItems(List.of("Any"), "Any");
        versionLoaderDropdown.setItems(List.of("Any"), "Any");

        selectedVersionType = "Any";
        selectedGameVersion = "Any";
        selectedLoader = "Any";
        hasVersionTypeFilter = false;
        hasVersionGameVersionFilter = false;
        hasVersionLoaderFilter = false;

        updatingVersionFilters = false;
    }

    /**
     * The side panel shows only on Overview. The header search is active only on Versions.
     * Dropdown visibility, positions and the active container are updated here too, and the method
     * is called again after versions load.
     */
    private void onTabSwitch(TabsManager.Tab tab) {
        detailsSidePanel.hide();
        versionsTabActive = tab.getContainer().equals(versionsContainer);
        if (tab.getContainer() == overviewContainer) {
            detailsSidePanel.show();
            headerBuilder.setSearchMode(null, false);
        } else if (tab.getContainer() == versionsContainer) {
            headerBuilder.setSearchMode(versionsSearchMode, true);
        } else {
            headerBuilder.setSearchMode(null, false);
        }

        versionTypeDropdown.setVisible(versionsTabActive);
        // Besides needing the Versions tab, each dropdown also needs more than Any to be shown.
        versionGameVersionDropdown.setVisible(versionsTabActive && hasVersionGameVersionFilter);
        versionLoaderDropdown.setVisible(versionsTabActive && hasVersionLoaderFilter);
        versionTypeDropdown.setVisible(versionsTabActive && hasVersionTypeFilter);

        // Rebuilt so the header reflects the search mode just set.
        headerBuilder.build();
        updatePositions();
        setActiveContainer(tab.getContainer());
    }

    private void closeScreen() {
        // A ResourceBrowserScreen parent is flagged with setReturning(true) before switching back
        // to it.
        if (parent instanceof ResourceBrowserScreen) {
            ((ResourceBrowserScreen) parent).setReturning(true);
        }
        ScreenManager.getInstance().setScreen(parent);
    }

    private void openExternally() {
        // Uses the details' project URL when loaded. A failure to open is only logged.
        OnlineResource res = details != null ? details : resource;
        if (res != null && res.projectUrl != null) {
            try {
                BrowserUtils.openBrowser(res.projectUrl);
            } catch (Exception e) {
                Rebase.get().log("Failed to open URL: " + res.projectUrl + ": " + e.getMessage());
            }
        }
    }

    /**
     * Asks the provider for the newest version that suits the instance and downloads it through
     * downloadVersion, with the same already-installed check.
     */
    private void downloadLatestCompatible() {
        if (instance == null)
            return;
        ResourceType type = resourceType;
        if (type == null) {
            type = ResourceType.getTypeFromString(resource.projectType);
        }

        Instance searchInstance = instance;
        // An instance on "latest" is matched as the newest local release. Release times are
        // compared as strings, with nulls lowest, and "any" is used when there is no release.
        if ("latest".equalsIgnoreCase(instance.getVersionId())) {
            String latestVersion = Rebase.get().getLocalBaseVersions().stream()
                    .filter(v -> "release".equalsIgnoreCase(v.getType()))
                    .max(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsFirst(String::compareTo)))
                    .map(GameVersion::getId)
                    .orElse("any");
            // The search uses a copy with that version id, so the real instance keeps "latest".
            searchInstance = new Instance(instance, instance.getName());
            searchInstance.setVersionId(latestVersion);
        }

        provider.getLatestCompatibleVersion(resource.id, searchInstance, type)
                .thenAcceptAsync(opt -> {
                    if (opt.isPresent()) {
                        ScreenManager.getInstance().execute(() -> downloadVersion(opt.get()));
                    } else {
                        ScreenManager.getInstance().execute(
                                () -> new Notification("No Version Found", "No compatible version found.",
                                        Notification.Type.WARN));
                    }
                }, ScreenManager.getInstance()::execute);
    }

    private void deleteInstalledResource() {
        if (installedResource == null)
            return;
        // Captured in a local variable because the field can change before the delete completes.
        // The notification and reload use this copy.
        InstanceResource resourceToDelete = installedResource;
        Rebase.get().getResourceManager().delete(instance, resourceToDelete)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Deleted " + resourceToDelete.getName(), "", Notification.Type.SUCCESS);
                    installedResource = null;
                    // installedResource is cleared first, then loadData rebuilds the details and
                    // versions without the installed marker.
                    loadData();
                })).exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Delete Failed", ex.getMessage(),
                            Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * The changelog is shown as Markdown in a resizable popup. A missing or blank changelog gets a
     * fixed text.
     */
    private void showChangelogPopup(OnlineResourceVersion version) {
        PopupWidget.Builder builder = new PopupWidget.Builder(
                version.name + "'s Changelog (" + version.versionNumber + ")")
                .size(450, 350)
                .setResizable(true);

        String changelog = version.changelog;
        if (changelog == null || changelog.trim().isEmpty()) {
            changelog = "No Changelog Provided For This Version.";
        }

        builder.addMarkdown("", changelog, 300).setAntiOutOfBound(true);

        PopupWidget popup = builder.build();
        // Added to whichever screen is current when the button is pressed.
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    private void loadData() {
        // Cached details, when present, are shown at once. The provider's fresh response then
        // replaces them, so applyDetailsToUI may run twice.
        OnlineResource cached = Rebase.get().getCacheManager().get(provider.getName(), resource.id);
        if (cached != null) {
            details = cached;
            applyDetailsToUI(cached);
        }

        provider.getResourceDetails(resource.id)
                .thenAcceptAsync(detailsLoaded -> {
                    this.details = detailsLoaded;
                    applyDetailsToUI(detailsLoaded);
                    // Versions load only after fresh details arrive, and on the UI executor.
                    ScreenManager.getInstance().execute(this::loadVersions);
                }, ScreenManager.getInstance()::execute)
                .exceptionally(ex -> {
                    // Catches a failure of the fetch or of the UI callback. Versions are not
                    // loaded in that case.
                    ScreenManager.getInstance().execute(
                            () -> descriptionTextWidget.setText("Failed to load details: " + ex.getMessage()));
                    return null;
                });

        // Load Icon
        HttpUtils.loadImage(resource.iconUrl).thenAcceptAsync(image -> {
            if (iconWidget != null) {
                iconWidget.setImage(image);
            }
        }, ScreenManager.getInstance()::execute);
    }

    private void applyDetailsToUI(OnlineResource d) {
        // Clears the side panel before adding sections, so a second call with fresh details
        // replaces the cached content instead of duplicating it.
        if (d == null) return;

        // Side Panel
        detailsSidePanel.container().clearWidgets();
        MarkdownWidget titleWidget = new MarkdownWidget("## " + d.title, 0, 0, 160, 24);
        detailsSidePanel.addWidget(titleWidget);

        // Compatibility Section
        createCompatibilitySection(d);
        createLinksSection(d);

        // Creators Section
        createCreatorsSection(d);

        // Details Section
        createDetailsSection(d);

        // Description
        descriptionTextWidget.setText(Objects.requireNonNullElse(d.body, "No description provided."));
        // Adjust wrapping
        descriptionTextWidget.setWidth((int) (overviewContainer.getEffectiveWidth() - 2 * overviewContainer.getPadding() - detailsSidePanel.getAnimatedWidth()));

        // Gallery
        if (d.gallery != null && !d.gallery.isEmpty()) {
            // Gallery timestamps come from each image's ISO-8601 created field. A missing or
            // unparsable value becomes 0.
            List<GalleryContainer.GalleryItem> items = new ArrayList<>();
            for (GalleryImage gi : d.gallery) {
                long ts = 0;
                try {
                    ts = gi.created != null ? java.time.Instant.parse(gi.created).toEpochMilli() : 0;
                } catch (Exception ignored) {
                }
                items.add(new GalleryContainer.GalleryItem(gi.url, gi.raw_url, null, gi.title, gi.description, ts, gi));
            }
            galleryContainer.setItems(items);
            updateGalleryTabVisibility(true);
        } else {
            galleryContainer.setItems(Collections.emptyList());
            updateGalleryTabVisibility(false);
        }
    }

    /**
     * Acts only when visibility actually changes. Hiding the gallery while it is the active tab
     * first switches to the first tab, so no hidden tab stays selected.
     */
    private void updateGalleryTabVisibility(boolean visible) {
        if (galleryTab != null && galleryTab.isVisible() != visible) {
            if (!visible && tabs().getActiveTab() != null && tabs().getActiveTab().getContainer() == galleryContainer) {
                tabs().setActiveTab(0);
            }
            galleryTab.setVisible(visible);
            tabs().rebuildAllTabWidgets();
        }
    }

    /**
     * Adds rows only for data that exists. Client and server sides marked "unknown" are left out,
     * and the other values are capitalized, for example "required" becomes "Client: Required".
     */
    private void createCompatibilitySection(OnlineResource d) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Compatibility").enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        if (d.supportedMcVersions != null && !d.supportedMcVersions.isEmpty()) {
            builder.addRow("Minecraft", true, 20, new FlowButtonsWidget(d.supportedMcVersions));
        }
        if (d.loaders != null && !d.loaders.isEmpty()) {
            builder.addRow("Loaders", true, 20, new FlowButtonsWidget(capitalize(d.loaders)));
        }

        List<String> envs = new ArrayList<>();
        if (d.clientSide != null && !d.clientSide.equals("unknown"))
            envs.add("Client: " + capitalize(d.clientSide));
        if (d.serverSide != null && !d.serverSide.equals("unknown"))
            envs.add("Server: " + capitalize(d.serverSide));

        if (!envs.isEmpty()) {
            builder.addRow("Environments", true, 20, new FlowButtonsWidget(envs));
        }

        PopupWidget widget = builder.build();
        widget.collapse(false);
        detailsSidePanel.addWidget(widget);
    }

    private void createLinksSection(OnlineResource d) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Links").enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        // URLs are deduplicated after trimming. If the project page and website share one URL,
        // only the first label appears.
        Set<String> addedUrls = new LinkedHashSet<>();
        boolean hasLinks = false;
        // Each addLink result is ORed in, so the section is added only if at least one link was
        // kept.
        hasLinks |= addLink(builder, addedUrls, "Project Page", "external.png", d.projectUrl);
        hasLinks |= addLink(builder, addedUrls, "Website", "external.png", d.websiteUrl);
        hasLinks |= addLink(builder, addedUrls, "Documentation", "info.png", d.documentationUrl);
        hasLinks |= addLink(builder, addedUrls, "Report Issue", "report.png", d.issuesUrl);
        hasLinks |= addLink(builder, addedUrls, "View Source", "snippets.png", d.sourceUrl);
        hasLinks |= addLink(builder, addedUrls, "Visit Wiki", "info.png", d.wikiUrl);
        hasLinks |= addLink(builder, addedUrls, "Discord", "discord.png", d.discordUrl);
        if (d.license != null) {
            hasLinks |= addLink(builder, addedUrls, "License", "info.png", d.license.url);
        }
        if (d.donationUrls != null) {
            for (OnlineResource.DonationUrl donationUrl : d.donationUrls) {
                if (donationUrl == null || donationUrl.url == null || donationUrl.url.isBlank()) {
                    continue;
                }
                String label = donationUrl.platform != null && !donationUrl.platform.isBlank()
                        ? "Donate " + donationUrl.platform
                        : "Donate";
                hasLinks |= addLink(builder, addedUrls, label, "external.png", donationUrl.url);
            }
        }
        if (d.additionalLinks != null) {
            for (Map.Entry<String, String> entry : d.additionalLinks.entrySet()) {
                String label = entry.getKey() != null && !entry.getKey().isBlank() ? entry.getKey() : "External Link";
                hasLinks |= addLink(builder, addedUrls, label, "external.png", entry.getValue());
            }
        }

        // No section is added when every URL was missing, blank or a duplicate.
        if (hasLinks) {
            PopupWidget widget = builder.build();
            widget.collapse(false);
            detailsSidePanel.addWidget(widget);
        }
    }

    private void createCreatorsSection(OnlineResource d) {
        // With no authors, no Creators section is added at all.
        if (d.authors == null || d.authors.isEmpty())
            return;

        PopupWidget.Builder builder = new PopupWidget.Builder("Creators").enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        for (String authorName : d.authors) {
            MountableButtonWidget.Builder btnBuilder = new MountableButtonWidget.Builder(authorName)
                    .iconPath("user.png");

            final MountableButtonWidget widget = btnBuilder.build();
            widget.setHeight(30);
            builder.addRow("", true, 30, widget);

            // Uses the author's id from authorIds when there is one, and the display name
            // otherwise.
            String authorIdentifier = d.authorIds != null && d.authorIds.containsKey(authorName)
                    ? d.authorIds.get(authorName)
                    : authorName;

            // Rows appear at once with just the name. Download count, role, avatar and click
            // action are filled in when the author lookup returns. A null author leaves the row as
            // it is.
            provider.getAuthor(authorIdentifier).thenAcceptAsync(author -> {
                if (author != null) {
                    ScreenManager.getInstance().execute(() -> {
                        widget.setHiddenText(formatCount(author.totalDownloads) + " downloads");
                        widget.setDescription(author.role);
                        
                        if (author.id != null && author.avatarUrl != null) {
                            beldavex.rebase.beldavex.BeldaVex.loadAvatar(author.id, author.avatarUrl).thenAccept(img -> {
                                if (img != null) {
                                    widget.setIcon(img);
                                }
                            });
                        }
                        
                        // Opens the author's screen, with this screen as its parent.
                        widget.setOnClick(() -> ScreenManager.getInstance()
                                .setScreen(new AuthorScreen(this, author, provider, instance, isServerContext)));
                    });
                }
            });
        }

        PopupWidget widget = builder.build();
        widget.collapse(false);
        detailsSidePanel.addWidget(widget);
    }

    private void createDetailsSection(OnlineResource d) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Details")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        if (d.license != null) {
            // Shows the license's name, or its id when the name is blank. Nothing is shown if both
            // are blank.
            String licenseName = d.license.name != null && !d.license.name.isBlank() ? d.license.name : d.license.id;
            if (licenseName != null && !licenseName.isBlank()) {
                addDetailRow(builder, "License: " + licenseName);
            }
        }

        if (d.dateCreated != null)
            addDetailRow(builder, "Published at " + TimeUtils.timeSense(parseDate(d.dateCreated)));
        if (d.dateUpdated != null)
            addDetailRow(builder, "Updated at " + TimeUtils.timeSense(parseDate(d.dateUpdated)));

        addDetailRow(builder, formatCount(d.downloads) + " Downloads");
        addDetailRow(builder, formatCount(d.followers) + " Followers");
        // A rating is shown only when it is above 0. The count is added in parentheses when there
        // are ratings, for example "4.50 Rating (1.2k)".
        if (d.averageRating > 0) {
            if (d.ratingCount > 0) {
                addDetailRow(builder, String.format(Locale.ROOT, "%.2f Rating (%s)", d.averageRating, formatCount(d.ratingCount)));
            } else {
                addDetailRow(builder, String.format(Locale.ROOT, "%.2f Rating", d.averageRating));
            }
        }

        if (d.categories != null && !d.categories.isEmpty()) {
            addDetailRow(builder, "Categories: " + String.join(", ", d.categories));
        }

        PopupWidget widget = builder.build();
        widget.collapse(false);
        detailsSidePanel.addWidget(widget);
    }

    /**
     * An inactive MountableButtonWidget serves as a plain text row.
     */
    private void addDetailRow(PopupWidget.Builder builder, String label) {
        MountableButtonWidget widget = new MountableButtonWidget.Builder(label).build();
        widget.active = false;
        widget.setHeight(20);
        builder.addRow("", true, 20, widget);
    }

    /**
     * Rebuilds the version rows from the in-memory list. Type is matched as one value, while game
     * versions and loaders are matched as lists. Excluded values always reject a version, chosen
     * values need at least one hit, and the search text must appear in the version number or name.
     */
    private void applyVersionFilters() {
        if (versions == null) return;

        versionsContainer.clearWidgets();

        // Selections are re-read here too, so the fields stay current even when this runs from a
        // listener or a search rather than a dropdown change.
        syncSelectedVersionFilters();
        Set<String> positiveTypes = getSelectionSet(versionTypeDropdown, true);
        Set<String> negativeTypes = getSelectionSet(versionTypeDropdown, false);
        Set<String> positiveGameVersions = getSelectionSet(versionGameVersionDropdown, true);
        Set<String> negativeGameVersions = getSelectionSet(versionGameVersionDropdown, false);
        Set<String> positiveLoaders = getSelectionSet(versionLoaderDropdown, true);
        Set<String> negativeLoaders = getSelectionSet(versionLoaderDropdown, false);

        List<OnlineResourceVersion> filteredVersions = versions.stream().filter(v -> {
            boolean matchesType = matchesScalarSelection(v.versionType, positiveTypes, negativeTypes);
            boolean matchesGameVersion = matchesListSelection(v.gameVersions, positiveGameVersions, negativeGameVersions);
            boolean matchesLoader = matchesListSelection(v.loaders, positiveLoaders, negativeLoaders);
            boolean matchesSearch = versionsSearchQuery.isEmpty()
                    || (v.versionNumber != null && v.versionNumber.toLowerCase().contains(versionsSearchQuery))
                    || (v.name != null && v.name.toLowerCase().contains(versionsSearchQuery));
            return matchesType && matchesGameVersion && matchesLoader && matchesSearch;
        }).toList();

        if (!filteredVersions.isEmpty()) {
            for (OnlineResourceVersion ver : filteredVersions) {
                // Never true in modpack mode, so no delete button appears there.
                boolean isInstalled = !modpackInstallMode && installedResource != null && installedResource.getVersionId() != null
                        && installedResource.getVersionId().equals(ver.id);
                // The first row of the filtered list gets the nice accent. This relies on the
                // provider's order, not on a date comparison.
                boolean isLatest = filteredVersions.indexOf(ver) == 0;

                SquareButtonWidget actionButton;
                if (modpackInstallMode) {
                    actionButton = new SquareButtonWidget.Builder()
                            .imagePath("download.png")
                            .onClick(() -> installModpackVersion(ver))
                            .accentType(ACCENT_NICE)
                            .hint("Install")
                            .build();
                }
                else if (isInstalled) {
                    actionButton = new SquareButtonWidget.Builder()
                            .imagePath("delete.png")
                            .onClick(this::deleteInstalledResource)
                            .accentType(ACCENT_DANGER)
                            .hint("Delete")
                            .build();
                } else {
                    actionButton = new SquareButtonWidget.Builder()
                            .imagePath("download.png")
                            .onClick(() -> downloadVersion(ver))
                            .accentType(ACCENT_NICE)
                            .hint("Install")
                            .build();
                }
                SquareButtonWidget changelogButton = new SquareButtonWidget.Builder()
                        .imagePath("info.png")
                        .onClick(() -> showChangelogPopup(ver))
                        .hint("Show Changelog")
                        .build();
                List<String> infoParts = new ArrayList<>();
                if (ver.gameVersions != null && !ver.gameVersions.isEmpty()) {
                    infoParts.add(String.join(", ", ver.gameVersions));
                }
                if (ver.loaders != null && !ver.loaders.isEmpty()) {
                    infoParts.add(String.join(", ", capitalize(ver.loaders)));
                }
                String hiddenText = String.join(" | ", infoParts);

                MountableButtonWidget.Builder builder = new MountableButtonWidget.Builder(ver.versionNumber)
                        .description(ver.name)
                        .hiddenText(hiddenText)
                        .addButton(actionButton);
                // The changelog button is added only for the Modrinth provider.
                if (provider.getName().equalsIgnoreCase("Modrinth")) builder.addButton(changelogButton);
                MountableButtonWidget widget = builder.build();
                widget.setHeight(30);
                if (isInstalled) {
                    widget.setAccent(ACCENT_CALM);
                } else if (isLatest) {
                    widget.setAccent(ACCENT_NICE);
                }
                versionsContainer.addWidget(widget);

                // For modpacks in server context, each non-primary file gets its own row under the
                // version, for example a server pack. In modpack mode that row installs that exact
                // file.
                if (isServerContext && resourceType == ResourceType.MODPACK && ver.files != null && !ver.files.isEmpty()) {
                    // Get Client / Server tags
                    OnlineResource resInfo = details != null ? details : resource;
                    String clientSide = resInfo != null ? resInfo.clientSide : null;
                    String serverSide = resInfo != null ? resInfo.serverSide : null;
                    
                    List<OnlineResourceVersion.VersionFile> additionalFiles = ver.files.stream()
                            .filter(f -> !f.primary)
                            .toList();

                    for (OnlineResourceVersion.VersionFile file : additionalFiles) {
                        // The client part shows "Client: Required" or "Client: Optional". Other
                        // known values show just "Client: ". An unknown or missing value shows
                        // nothing.
                        String clientText = (clientSide != null && !clientSide.equals("unknown")) ?
                                (clientSide.equalsIgnoreCase("required") || clientSide.equalsIgnoreCase("optional")) ? "Client: " + capitalize(clientSide) : "Client: " : "";
                        
                        String serverText = (serverSide != null && !serverSide.equals("unknown")) ?
                                " | Server: " + capitalize(serverSide) : "";
                        
                        String envText = clientText + serverText;
                        
                        String fileName = file.filename != null ? file.filename : "Unknown file";
                        long fileSize = file.size;
                        // The size is shortened with formatCount, so 2,500,000 becomes "2.5M". A
                        // size of 0 or less is omitted.
                        String sizeText = fileSize > 0 ? formatCount(fileSize) : "";
                        
                        String typeLabel = file.isServerPack ? "[Server Pack]" : "";
                        
                        String fileDesc = envText + typeLabel + (sizeText.isEmpty() ? "" : " | " + sizeText);

                        SquareButtonWidget fileAction;
                        if (modpackInstallMode) {
                            fileAction = new SquareButtonWidget.Builder().imagePath("download.png").onClick(() -> installModpackVersion(ver, file)).accentType(ACCENT_NICE).hint("Install").build();
                        } else {
                            // Falls back to the generic download of the version's primary file
                            fileAction = new SquareButtonWidget.Builder().imagePath("download.png").onClick(() -> downloadVersion(ver)).accentType(ACCENT_NICE).hint("Install").build();
                        }
                        
                        MountableButtonWidget fileWidget = new MountableButtonWidget.Builder(fileName)
                                .description(fileDesc)
                                .addButton(fileAction)
                                .build();
                        fileWidget.setHeight(30);
                        if (file.isServerPack)
                            fileWidget.setAccent(ACCENT_CALM);
                        
                        versionsContainer.addWidget(fileWidget);
                    }
                }
            }
        }
    }

    /**
     * Opens the link with java.awt.Desktop. Any failure becomes an error notification.
     */
    private void openLink(String url) {
        if (url != null) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                new Notification("Error", "Could not open link", Notification.Type.ERROR);
            }
        }
    }

    /**
     * Parses an ISO-8601 instant into epoch milliseconds. Null or unparsable input gives 0.
     */
    private long parseDate(String dateStr) {
        if (dateStr == null) return 0;
        try {
            return Instant.parse(dateStr).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Uppercases the first character with the default locale, so "fabric" becomes "Fabric". Null
     * and empty strings come back as they are.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * A null list gives an empty list. The elements are capitalized one by one.
     */
    private List<String> capitalize(List<String> list) {
        if (list == null)
            return List.of();
        return list.stream()
            .map(this::capitalize)
            .collect(Collectors.toList());
    }

    /**
     * Fetches versions from the provider, filtered by the first chosen loader and game version;
     * Any sends an empty list. It then refreshes the dropdown options and rebuilds the list on the
     * UI executor.
     */
    private void loadVersions() {
        ResourceType type = this.resourceType;
        if (type == null) {
            type = ResourceType.getTypeFromString(resource.projectType);
        }
        // Without a type nothing is fetched, and the list stays empty.
        if (type == null)
            return;

        List<String> loaders = "Any".equalsIgnoreCase(selectedLoader) ?
                Collections.emptyList() : List.of(selectedLoader);
        List<String> gameVersions = "Any".equalsIgnoreCase(selectedGameVersion) ?
                Collections.emptyList() : List.of(selectedGameVersion);

        CompletableFuture<List<OnlineResourceVersion>> versionsFuture =
                provider.getResourceVersions(resource.id, loaders, gameVersions, type);

        // Old rows are cleared right away, while the fetch is still running.
        versionsContainer.clearWidgets();

        versionsFuture.thenAcceptAsync(versions -> {
            this.versions = versions;
            refreshVersionFiltersFromLoadedVersions();
            applyVersionFilters();
        }, ScreenManager.getInstance()::execute);
    }

    /**
     * Collects game versions, capitalized loaders and capitalized types in first-seen order,
     * skipping null and blank values. Each dropdown starts with Any, and any saved choice that is
     * no longer offered resets to Any.
     */
    private void refreshVersionFiltersFromLoadedVersions() {
        LinkedHashSet<String> gameVersions = new LinkedHashSet<>();
        LinkedHashSet<String> loaders = new LinkedHashSet<>();
        LinkedHashSet<String> versionTypes = new LinkedHashSet<>();

        if (versions != null) {
            for (OnlineResourceVersion version : versions) {
                if (version == null) {
                    continue;
                }
                if (version.gameVersions != null) {
                    for (String gameVersion : version.gameVersions) {
                        if (gameVersion != null && !gameVersion.isBlank()) {
                            gameVersions.add(gameVersion);
                        }
                    }
                }
                if (version.loaders != null) {
                    for (String loader : version.loaders) {
                        if (loader != null && !loader.isBlank()) {
                            loaders.add(capitalize(loader));
                        }
                    }
                }
                if (version.versionType != null && !version.versionType.isBlank()) {
                    versionTypes.add(capitalize(version.versionType));
                }
            }
        }

        List<String> typeItems = new ArrayList<>();
        typeItems.add("Any");
        typeItems.addAll(versionTypes);
        List<String> gameVersionItems = new ArrayList<>();
        gameVersionItems.add("Any");
        gameVersionItems.addAll(gameVersions);
        List<String> loaderItems = new ArrayList<>();
        loaderItems.add("Any");
        loaderItems.addAll(loaders);

        // The guard stays up while setItems runs, so the selection handlers do not refilter
        // halfway through.
        updatingVersionFilters = true;
        if (!typeItems.contains(selectedVersionType)) {
            selectedVersionType = "Any";
        }
        if (!gameVersionItems.contains(selectedGameVersion)) {
            selectedGameVersion = "Any";
        }
        if (!loaderItems.contains(selectedLoader)) {
            selectedLoader = "Any";
        }
        versionTypeDropdown.setItems(typeItems, selectedVersionType);
        versionGameVersionDropdown.setItems(gameVersionItems, selectedGameVersion);
        versionLoaderDropdown.setItems(loaderItems, selectedLoader);
        // A dropdown counts as useful only with a real option besides Any. onTabSwitch reads these
        // flags.
        hasVersionTypeFilter = typeItems.size() > 1;
        hasVersionGameVersionFilter = gameVersionItems.size() > 1;
        hasVersionLoaderFilter = loaderItems.size() > 1;
        updatingVersionFilters = false;

        // The active tab's visibility rules are applied again, so newly useful dropdowns appear
        // without a tab switch.
        TabsManager.Tab activeTab = tabs().getActiveTab();
        if (activeTab != null) {
            onTabSwitch(activeTab);
        }
    }

    /**
     * Returns true only when a button was added. A blank URL or one already added, compared after
     * trimming, gives false.
     */
    private boolean addLink(PopupWidget.Builder builder, Set<String> addedUrls, String label, String iconPath, String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        String normalized = url.trim();
        if (!addedUrls.add(normalized)) {
            return false;
        }
        builder.addWidget("", new IconButton.Builder()
                .label(label)
                .imagePath(iconPath)
                .onClick(() -> openLink(normalized))
                .build(), 20);
        return true;
    }

    /**
     * Copies the first real choice of each dropdown into its field. No real choice gives Any.
     */
    private void syncSelectedVersionFilters() {
        selectedVersionType = getPrimarySelection(versionTypeDropdown);
        selectedGameVersion = getPrimarySelection(versionGameVersionDropdown);
        selectedLoader = getPrimarySelection(versionLoaderDropdown);
    }

    /**
     * Returns the first selected item other than Any, ignoring case. A null dropdown or no real
     * choice gives Any.
     */
    private String getPrimarySelection(DropDownWidget<String> dropdown) {
        if (dropdown == null) {
            return "Any";
        }
        for (String value : dropdown.getSelectedItems()) {
            if (value != null && !value.equalsIgnoreCase("Any")) {
                return value;
            }
        }
        return "Any";
    }

    /**
     * Lowercased choices, either chosen or excluded depending on positive, without Any and nulls.
     * The empty set means no constraint.
     */
    private Set<String> getSelectionSet(DropDownWidget<String> dropdown, boolean positive) {
        if (dropdown == null) {
            return Collections.emptySet();
        }
        List<String> source = positive ? dropdown.getSelectedItems() : dropdown.getNegativeSelectedItems();
        Set<String> result = new HashSet<>();
        for (String value : source) {
            if (value != null && !value.equalsIgnoreCase("Any")) {
                result.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * A null value matches as an empty string. Exclusion is checked first, and an empty chosen set
     * accepts everything else.
     */
    private boolean matchesScalarSelection(String value, Set<String> positive, Set<String> negative) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (!negative.isEmpty() && negative.contains(normalized)) {
            return false;
        }
        if (positive.isEmpty()) {
            return true;
        }
        return positive.contains(normalized);
    }

    /**
     * Example: loaders [fabric, quilt] are rejected by an exclusion of fabric. With only chosen
     * values, {forge} rejects them and {quilt} accepts them.
     */
    private boolean matchesListSelection(List<String> values, Set<String> positive, Set<String> negative) {
        Set<String> normalizedValues = new HashSet<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) {
                    normalizedValues.add(value.toLowerCase(Locale.ROOT));
                }
            }
        }
        if (!negative.isEmpty()) {
            for (String value : negative) {
                if (normalizedValues.contains(value)) {
                    return false;
                }
            }
        }
        if (positive.isEmpty()) {
            return true;
        }
        for (String value : positive) {
            if (normalizedValues.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any mixed with real choices is removed from the chosen list, and Any alone clears it, so
     * both mean no positive constraint. Any is always stripped from the exclusions. The dropdown
     * is written back only when something changed.
     */
    private void normalizeAnySelection(DropDownWidget<String> dropdown) {
        if (dropdown == null) {
            return;
        }

        List<String> positive = new ArrayList<>(dropdown.getSelectedItems());
        List<String> negative = new ArrayList<>(dropdown.getNegativeSelectedItems());
        boolean hasAnyPositive = positive.stream().anyMatch(value -> value != null && value.equalsIgnoreCase("Any"));
        boolean hasNonAnyPositive = positive.stream().anyMatch(value -> value != null && !value.equalsIgnoreCase("Any"));
        boolean changed = false;

        if (hasAnyPositive && hasNonAnyPositive) {
            positive.removeIf(value -> value != null && value.equalsIgnoreCase("Any"));
            changed = true;
        } else if (hasAnyPositive) {
            positive.clear();
            changed = true;
        }

        if (negative.removeIf(value -> value != null && value.equalsIgnoreCase("Any"))) {
            changed = true;
        }

        if (changed) {
            dropdown.setSelectedItems(positive, negative);
        }
    }

    /**
     * Lowercased with the default locale, the same call used on version numbers and names, so
     * matching ignores case.
     */
    private void onVersionsSearch(String query) {
        this.versionsSearchQuery = query.toLowerCase();
        applyVersionFilters();
    }

    /**
     * A wrapping row of flat, inactive label buttons drawn inside a MarkdownWidget. It grows in
     * height as the labels wrap onto more lines.
     */
    private static class FlowButtonsWidget extends MarkdownWidget {
        private final List<AnimatedWidget> buttons = new ArrayList<>();
        /**
         * -1 is never a real width, so the first tick always runs the layout.
         */
        private int lastCalculatedWidth = -1;
        /**
         * Height of all button lines from the last layout. setHeight never drops below it.
         */
        private int neededHeight;

        /**
         * Each button is sized to its label's width plus 10, with a height of 18.
         */
        public FlowButtonsWidget(List<String> labels) {
            super("", 0, 0, 100, 20);
            this.animateElevation = false;
            for (String label : labels) {
                AnimatedButton btn = new AnimatedButton.Builder()
                        .label(label)
                        .flat(true)
                        .active(false)
                        .animateElevation(false)
                        .centered(true)
                        .build();
                int w = TextRenderer.tr.getWidth(label) + 10;
                btn.setSize(w, 18);
                buttons.add(btn);
            }
        }

        @Override
        public void tick() {
            // The layout runs again whenever the width changes after the last layout, as well as
            // on every setWidth or setPosition.
            super.tick();
            if (getWidth() != lastCalculatedWidth) {
                recalculateLayout();
            }
            for (AnimatedWidget btn : buttons) {
                btn.tick();
            }
        }

        @Override
        public void setWidth(int width) {
            super.setWidth(width);
            recalculateLayout();
        }

        // The buttons are placed at absolute positions: moved (a popup row places it after sizing it), they follow
        @Override
        public void setPosition(int x, int y) {
            super.setPosition(x, y);
            recalculateLayout();
        }

        // As tall as its lines of buttons: a row of fixed height does not squeeze them into one another
        @Override
        public void setHeight(int height) {
            super.setHeight(Math.max(height, neededHeight));
        }

        /**
         * Example: width 100 and buttons of 40, 50 and 30 with gap 2. The first goes at 0 and the
         * second at 42, then 94 + 30 passes 100, so the third wraps to x 0, y 20. neededHeight is
         * 20 + 18 = 38.
         */
        private void recalculateLayout() {
            int curX = 0;
            int curY = 0;
            int maxW = getWidth();
            // A zero or negative width, as before the first layout, is treated as 100.
            if (maxW <= 0)
                maxW = 100;

            for (AnimatedWidget btn : buttons) {
                int gap = 2;
                if (curX + btn.getWidth() > maxW && curX > 0) {
                    curX = 0;
                    curY += btn.getHeight() + gap;
                }
                btn.setPosition(getX() + curX, getY() + curY);
                curX += btn.getWidth() + gap;
            }

            neededHeight = curY + 18;
            // setHeight is this class's override, so the stored height is never below
            // neededHeight.
            if (this.height != neededHeight) {
                setHeight(neededHeight);
            }
            lastCalculatedWidth = getWidth();
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // Only the buttons are drawn, because the Markdown text is always empty.
            for (AnimatedWidget btn : buttons) {
                btn.render(ctx, mouseX, mouseY, 0f);
            }
        }

        @Override
        public void renderHintOverlay(IDrawContext context) {
            super.renderHintOverlay(context);
            for (AnimatedWidget btn : buttons) {
                if (btn.isVisible())
                    btn.renderHintOverlay(context);
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // The buttons are built inactive, so a click will most likely fall through to the
            // MarkdownWidget.
            for (AnimatedWidget btn : buttons) {
                if (btn.mouseClicked(mouseX, mouseY, button))
                    return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        /**
         * Empty overrides remove the widget's own border and background, so only the buttons show.
         */
        @Override
        public void drawBorder(IDrawContext ctx) {
        }

        @Override
        public void drawBackground(IDrawContext ctx) {
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // With the gallery's enlarged view open, Escape closes only that view. Otherwise it closes
        // the screen.
        if (keyCode == 256) { // Escape
            if (galleryContainer != null
                    && tabs().getActiveTab() != null
                    && tabs().getActiveTab().getContainer() == galleryContainer
                    && galleryContainer.isOverlayOpen()) {
                galleryContainer.closeOverlayView();
                return true;
            }
            this.closeScreen();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // Dropdowns and containers follow the new size.
        updatePositions();
    }

    @Override
    public void updatePositions() {
        super.updatePositions();

        // Dropdowns are right-aligned on the tab row, from right to left: loader, game version,
        // type, with 1 pixel between them. For width 800 and three 90-wide dropdowns, they land at
        // x 705, 614 and 523.
        if (versionsTabActive && versionTypeDropdown != null
                && versionGameVersionDropdown != null
                && versionLoaderDropdown != null) {
            int y = 36;
            int x = width - 5;
            if (versionLoaderDropdown.isVisible()) {
                x -= versionLoaderDropdown.getWidth();
                versionLoaderDropdown.setPosition(x, y);
                x--;
            }
            if (versionGameVersionDropdown.isVisible()) {
                x -= versionGameVersionDropdown.getWidth();
                versionGameVersionDropdown.setPosition(x, y);
                x--;
            }
            if (versionTypeDropdown.isVisible()) {
                x -= versionTypeDropdown.getWidth();
                versionTypeDropdown.setPosition(x, y);
            }
        }

        // Same sums as in init, with margins of 5 on each side and a top of 60. For 800 by 500
        // this gives 790 by 435.
        int newW = width - 10;
        int newH = height - 5 - 60;
        if (overviewContainer != null) {
            overviewContainer.setSize(newW, newH);
            overviewContainer.updateWidgetPositions();
        }
        if (galleryContainer != null) {
            galleryContainer.setSize(newW, newH);
            galleryContainer.updateWidgetPositions();
        }
        if (versionsContainer != null) {
            versionsContainer.setSize(newW, newH);
            versionsContainer.updateWidgetPositions();
        }
    }

    /**
     * The exponent picks the suffix. 1500 gives exponent 1 and "1.5k"; 2,500,000 gives exponent 2
     * and "2.5M". Values under 1000 are shown as they are.
     */
    private String formatCount(long count) {
        if (count < 1000)
            return String.valueOf(count);
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }

    /**
     * Record of one purchased-server install, stored in the pending JSON file through Gson. status
     * moves from waitingForServer to installing, then installed or failed.
     */
    private static class PendingModpackInstall {
        String id;
        String intentId;
        String status;
        String provider;
        String serverName;
        String subdomain;
        String serverId;
        String projectId;
        String versionId;
        String fileId;
        String downloadUrl;
        String minecraftVersion;
        String software;
        String createdAt;

        /**
         * Payload attached to the checkout session, in insertion order. It omits intentId and
         * serverId, which are known only later.
         */
        Map<String, Object> toPayload() {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("id", this.id);
            payload.put("status", this.status);
            payload.put("provider", this.provider);
            payload.put("serverName", this.serverName);
            payload.put("subdomain", this.subdomain);
            payload.put("projectId", this.projectId);
            payload.put("versionId", this.versionId);
            payload.put("fileId", this.fileId);
            payload.put("downloadUrl", this.downloadUrl);
            payload.put("minecraftVersion", this.minecraftVersion);
            payload.put("software", this.software);
            payload.put("createdAt", this.createdAt);
            return payload;
        }
    }

    /**
     * Carries the reloaded version and the matching file, if any, from the background lookup to
     * the resume step.
     */
    private record PendingInstallResume(OnlineResourceVersion version, @Nullable OnlineResourceVersion.VersionFile file) {
    }
}
