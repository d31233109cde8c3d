/*
 * Lets the user browse online resources from one selected provider, with one tab and one scrolling
 * container per resource type, and install, update or select them. It runs in one of three modes:
 * installing into an instance, installing modpacks when there is no instance, or picking entries
 * for a resource collection. After setupProviderSelector has chosen a provider,
 * createTabsAndContainers builds the tabs and onTabSwitch fetches categories and the first page.
 * loadMoreResources resolves the filters, pages through the provider in loadFilteredResourceBatch
 * until enough results survive the local filters, and adds widgets on the screen thread. Per-type
 * maps hold the paging state, and the counters loadRequestSeq and categoriesRequestSeq make late
 * async results for an outdated provider, tab or query get dropped.
 */
package beldavex.rebase.ui.screens.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import beldavex.rebase.Rebase;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.preset.ResourceCollectionEntry;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceEvent;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.HangarProvider;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.ModrinthProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.BeldaVexMarketplaceProvider;
import beldavex.rebase.resource.provider.SpigetProvider;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;

public class ResourceBrowserScreen extends ReScreen {

    /**
     * Page size asked of the provider on each search call, and also the number of filtered results
     * a batch tries to collect; a raw page shorter than this means the provider has no more
     * results.
     */
    private static final int RESOURCE_PAGE_SIZE = 21;

    private final Screen parent;
    private final Instance instance;
    /**
     * True only when there is no instance and no collection is being picked; the screen then shows
     * just the MODPACK tab, puts the loader and version dropdowns in the main filter popup and
     * always applies them.
     */
    private final boolean modpackInstallMode;
    /**
     * Currently selected provider; null when no provider is offered, and most methods return early
     * in that case.
     */
    private IResourceProvider provider;
    /**
     * Per-type state, keyed by the tab's ResourceType and filled by createTabForType; a type
     * without a tab has no entries in these maps.
     */
    private final Map<ResourceType, Container> resourceContainers = new HashMap<>();
    private final Map<ResourceType, List<OnlineResource>> loadedResources = new HashMap<>();
    /**
     * Raw offset into the provider's result list, which can run ahead of the number of shown
     * widgets because local filters drop items from each page.
     */
    private final Map<ResourceType, Integer> providerOffsets = new HashMap<>();
    private final Map<ResourceType, Boolean> hasMore = new HashMap<>();
    private final Map<ResourceType, Boolean> isLoading = new HashMap<>();
    private ResourceType activeResourceType;
    private String currentQuery = "";

    /**
     * Query waiting for the debounce window; null means nothing is pending. performSearch writes
     * it and checkDebouncedSearch, called from render, applies it.
     */
    private String pendingQuery = null;
    private long searchDebounceTime = 0;

    private SidePanel searchSettingsPanel;
    private DropDownWidget<String> categoryDropdown;
    private DropDownWidget<String> environmentDropdown;
    private DropDownWidget<String> sortDropdown;
    private DropDownWidget<String> loaderDropdown;
    private DropDownWidget<String> gameVersionDropdown;
    private ToggleWidget limitUnlockToggle;
    private PopupWidget advancedSettingsPopup;
    private PopupWidget filterSettingsPopup;
    /**
     * Holds the provider sort key (a value of sortOptions), not the label shown in the dropdown.
     */
    private String selectedSort = "relevance";
    /**
     * Maps the label shown in the dropdown to the provider sort key; insertion order fixes the
     * order of the dropdown items.
     */
    private final Map<String, String> sortOptions = new LinkedHashMap<>();
    /**
     * Primary selections, each the first non-Any item of its dropdown, refreshed by
     * syncPrimaryFilterSelections before each load.
     */
    private String selectedCategory = "any";
    private String selectedEnvironment = "Any";
    private String selectedLoader = "any";
    private String selectedGameVersion = "any";
    private boolean limitUnlocked = false;
    /**
     * Set by the async fetches in updateSearchPanelOptions; each is false when the provider offers
     * nothing beyond "Any", which hides the matching advanced row.
     */
    private boolean hasLoaderFilterOptions = true;
    private boolean hasGameVersionFilterOptions = true;

    /**
     * Installed resources of the instance, replaced as a whole on each fetch and matched to online
     * results by project id.
     */
    private final List<InstanceResource> installedResources = new ArrayList<>();
    /**
     * Kept in a field so that removed() unregisters the same listener reference that init
     * registered.
     */
    private final ResourceStateManager.ResourceChangeListener resourceChangeListener = this::onResourceChanged;
    /**
     * returning makes the next init keep the existing widgets; willReturn makes removed() keep
     * loaded results while a child screen is open.
     */
    private boolean returning = false;
    private boolean willReturn = false;

    private DropDownWidget<String> providerSelector;
    private final Map<String, IResourceProvider> providers = new LinkedHashMap<>();
    private SearchMode searchMode;
    private final boolean isServerContext;
    private final RemoteHost remoteHostContext;
    /**
     * Incremented for each category request; a category result is applied only if no newer request
     * has started since.
     */
    private long categoriesRequestSeq = 0;
    private final boolean isBeldaVexContext;
    private IconMessage searchFailedMessage;
    /**
     * Incremented by every load, reload and provider change; async load callbacks compare their
     * own number to it and stop when it has moved on.
     */
    private long loadRequestSeq = 0;
    /**
     * True when a selection callback or a managed collection is given; clicks then toggle
     * selection instead of opening the resource page.
     */
    private final boolean collectionSelectionMode;
    private final Consumer<List<ResourceCollectionEntry>> selectionCallback;
    /**
     * Selected entries keyed as "providerName:projectId"; the LinkedHashMap keeps selection order,
     * which is the order finishSelection writes out.
     */
    private final Map<String, ResourceCollectionEntry> selectedEntries = new LinkedHashMap<>();
    /**
     * Collection being edited in place, or null; when set, finishSelection writes the selection
     * back into it.
     */
    private final ResourceList managedCollection;
    private final Runnable managedCollectionSaveCallback;

    /**
     * Instance browser with no remote host and no selection; delegates through the longer
     * constructors to the private one.
     */
    public ResourceBrowserScreen(Screen parent, Instance instance, ResourceType defaultType, boolean isServerContext) {
        this(parent, instance, defaultType, isServerContext, null, false);
    }

    public ResourceBrowserScreen(Screen parent, Instance instance, ResourceType defaultType, boolean isServerContext, RemoteHost remoteHostContext) {
        this(parent, instance, defaultType, isServerContext, remoteHostContext, false);
    }

    /**
     * Adds the marketplace flag, which is only passed on to the resource overview screen.
     */
    public ResourceBrowserScreen(Screen parent, Instance instance, ResourceType defaultType, boolean isServerContext, RemoteHost remoteHostContext, boolean isBeldaVexContext) {
        this(parent, instance, defaultType, isServerContext, remoteHostContext, isBeldaVexContext, null);
    }

    /**
     * A non-null selectionCallback switches the screen to collection selection mode.
     */
    public ResourceBrowserScreen(Screen parent, Instance instance, ResourceType defaultType, boolean isServerContext, RemoteHost remoteHostContext, boolean isBeldaVexContext, Consumer<List<ResourceCollectionEntry>> selectionCallback) {
        this(parent, instance, defaultType, isServerContext, remoteHostContext, isBeldaVexContext, selectionCallback, null, null);
    }

    /**
     * Edits an existing collection: there is no instance, MOD is the default tab type, and the
     * non-null collection turns on selection mode.
     */
    public ResourceBrowserScreen(Screen parent, ResourceList managedCollection, boolean isServerContext, Runnable managedCollectionSaveCallback) {
        this(parent, null, ResourceType.MOD, isServerContext, null, false, null, managedCollection, managedCollectionSaveCallback);
    }

    /**
     * Derives the mode from what is given: with no instance, no callback and no collection the
     * screen is in modpack mode and starts on MODPACK whatever defaultType says; any callback or
     * collection gives selection mode.
     */
    private ResourceBrowserScreen(Screen parent, Instance instance, ResourceType defaultType, boolean isServerContext, RemoteHost remoteHostContext, boolean isBeldaVexContext, Consumer<List<ResourceCollectionEntry>> selectionCallback, ResourceList managedCollection, Runnable managedCollectionSaveCallback) {
        this.parent = parent;
        this.instance = instance;
        this.isServerContext = isServerContext;
        this.collectionSelectionMode = selectionCallback != null || managedCollection != null;
        this.modpackInstallMode = instance == null && !collectionSelectionMode;
        this.activeResourceType = modpackInstallMode ? ResourceType.MODPACK : defaultType;
        this.remoteHostContext = remoteHostContext;
        this.isBeldaVexContext = isBeldaVexContext;
        this.selectionCallback = selectionCallback;
        this.managedCollection = managedCollection;
        this.managedCollectionSaveCallback = managedCollectionSaveCallback;
        // Server instances default the environment filter to ClientOrServer, all others to Any.
        this.selectedEnvironment = getDefaultEnvironmentFilter();
        // Preloads the collection's entries as selected, under the same key format as
        // toggleSelection; entries without a provider name or project id are skipped.
        if (managedCollection != null) {
            for (ResourceCollectionEntry entry : managedCollection.getEntries()) {
                if (entry.providerName != null && entry.projectId != null) {
                    selectedEntries.put(entry.providerName + ":" + entry.projectId, entry);
                }
            }
        }
        // Labels map to provider sort keys; the dropdown lists the labels in this order.
        sortOptions.put("Relevance", "relevance");
        sortOptions.put("Downloads", "downloads");
        sortOptions.put("Followers", "follows");
        sortOptions.put("Newest", "newest");
        sortOptions.put("Updated", "updated");
    }

    /**
     * Identity, title and icon under which the screen appears when hosted as a desktop app.
     */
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

    /**
     * Marks the next display as a return from a child screen, so init keeps the current widgets
     * instead of rebuilding them.
     */
    public void setReturning(boolean returning) {
        this.returning = returning;
        this.preserveStateOnDisplay = returning;
    }

    @Override
    public void onDisplayed() {
        // Sets the preserve flag again before the base class displays the screen, then refreshes
        // the installed state, which may have changed while a child screen was open.
        if (returning) {
            this.preserveStateOnDisplay = true;
        }
        super.onDisplayed();
        refreshInstalledState();
    }

    @Override
    public void init() {
        // The flag is read once and cleared, so only the first init after setReturning keeps the
        // state; later inits rebuild everything.
        boolean isReturning = returning;
        if (isReturning) {
            returning = false;
            this.preserveStateOnDisplay = true;
        }

        // The base init reads preserveStateOnDisplay; it is reset straight after so that later
        // inits do not keep stale widgets.
        super.init();
        this.preserveStateOnDisplay = false;

        // The selector is created only on the first init, so it is added back whenever the base
        // init has removed it from the widget list.
        if (providerSelector != null && !this.widgets.contains(providerSelector)) {
            this.addDrawableChild(providerSelector);
        }

        // The empty-results message is built once and reused; render adds it to the screen and
        // removes it as needed.
        if (searchFailedMessage == null) {
            searchFailedMessage = new IconMessage(0, 0, 64, 64, "No results found.", "searchFailed.png");
        }

        // Everything in this block runs only on a fresh init; when returning, the panel, tabs,
        // header and loaded results already exist.
        if (!isReturning) {
            setupSearchPanel();
            Main.setTitle("Rebase | Resource Browser");

            if (!Config.desktopMode) {
                header().addRight("close.png", this::closeScreen, "");
            }
            if (collectionSelectionMode) {
                headerBuilder.addRight("checkmark.png", this::finishSelection, managedCollection != null ? "Save Collection" : "Add Selected");
            }
            headerBuilder.addRight("panel.png", () -> searchSettingsPanel.toggle(), "Settings Panel");

            // Enter in the search field only records the query; the search itself runs after the
            // debounce delay.
            searchMode = new ReScreen.SearchMode(false);
            searchMode.setOnSearchEnter(this::performSearch);
            searchMode.setPlaceholder("Search Resources...");
            header().setSearchMode(searchMode, true);
            header().build();

            // The provider has to be chosen before the search panel options and the tabs are
            // built, because both read provider and createTabsAndContainers filters types by
            // provider support.
            setupProviderSelector();
            updateSearchPanelOptions();

            tabs().builder()
                    .position(5, 36)
                    .size(this.width - 10, 18)
                    .onTabSelected(this::onTabSwitch)
                    .allowAdd(false)
                    .allowClose(false)
                    .allowReorder(false)
                    .allowRename(false)
                    .build();
            updateProviderSelectorPosition();

            // Types computed before the installed list arrives, compared with the types computed
            // afterwards in the callback below.
            Set<ResourceType> initialTypes = new HashSet<>(getRelevantResourceTypes());
            createTabsAndContainers();

            if (instance != null) {
                // The fetch finishes off the screen thread, so the list is stored there and all
                // tab and widget work is handed to ScreenManager.execute. The current tab is
                // reloaded in every case, so its widgets are created again now that the installed
                // list is known.
                Rebase.get().getResourceManager().getResources(instance).thenAcceptAsync(resources -> {
                    installedResources.clear();
                    installedResources.addAll(resources);

                    // The installed resources can change which tabs apply, so rebuild them if needed
                    ScreenManager.getInstance().execute(() -> {
                        Set<ResourceType> updatedTypes = new HashSet<>(getRelevantResourceTypes());
                        if (!initialTypes.equals(updatedTypes)) {
                            createTabsAndContainers();
                            updateSearchPanelOptions();
                            if (!tabsManager.getTabs().isEmpty()) {
                                tabsManager.setActiveTab(0);
                                onTabSwitch(tabsManager.getActiveTab());
                            }
                        }
                        reloadCurrentTab();
                    });
                });
            }

            // Activating the first tab fires onTabSwitch, which starts the first page load for
            // that tab.
            if (!tabsManager.getTabs().isEmpty()) {
                tabsManager.setActiveTab(0);
                onTabSwitch(tabsManager.getActiveTab());
            }

            // Only instance-backed screens listen for resource changes; removed() unregisters the
            // listener.
            if (instance != null) {
                Rebase.get().getResourceStateManager().addListener(instance, resourceChangeListener);
            }
        }

        // Runs on every init, including returns, so the installed markers of the widgets are
        // updated.
        refreshInstalledState();
    }

    /**
     * Load start, completion and failure events leave the installed set unchanged and are ignored;
     * every other event re-reads the installed resources on the screen thread.
     */
    private void onResourceChanged(ResourceEvent event) {
        if (event.type() == ResourceEvent.EventType.LOAD_STARTED || event.type() == ResourceEvent.EventType.LOAD_COMPLETED || event.type() == ResourceEvent.EventType.LOAD_FAILED) {
            return;
        }
        ScreenManager.getInstance().execute(this::refreshInstalledState);
    }

    /**
     * When the screen is left for good, the icon and banner futures are released and all loaded
     * results and containers are dropped; when willReturn is set (a resource page was opened),
     * they are kept for the return. willReturn is reset on every removal.
     */
    @Override
    public void removed() {
        MarkdownWidget.clearCaches();
        if (!willReturn) {
            for (List<OnlineResource> resources : loadedResources.values()) {
                if (resources != null) {
                    for (OnlineResource resource : resources) {
                        resource.iconFuture = null;
                        resource.bannerFuture = null;
                    }
                }
            }
            loadedResources.clear();
            resourceContainers.values().forEach(Container::clearWidgets);
            resourceContainers.clear();
        }

        willReturn = false;
        super.removed();
        if (instance != null) {
            Rebase.get().getResourceStateManager().removeListener(instance, resourceChangeListener);
        }
    }

    /**
     * Builds the full provider map, then narrows it to what the context supports. Example: a
     * server with both plugins and mods gets all five plugin providers, and the putIfAbsent calls
     * for mods leave that order unchanged; a modded client gets only ModrinthProvider and
     * CurseForgeProvider; a client without a mod loader gets all five.
     */
    private void setupProviderSelector() {
        providers.clear();
        providers.put("Modrinth", Rebase.get().getResourceProvider("Modrinth"));
        providers.put("CurseForge", Rebase.get().getResourceProvider("CurseForge"));
        providers.put("Hangar", Rebase.get().getResourceProvider("Hangar"));
        providers.put("Spiget", Rebase.get().getResourceProvider("Spiget"));
        providers.put("BeldaVex", Rebase.get().getResourceProvider("BeldaVex"));

        Map<String, IResourceProvider> availableProviders = new LinkedHashMap<>();

        if (instance != null) {
            if (instance.isServer()) {
                if (instance.supportsPlugins()) {
                    availableProviders.put("Modrinth", providers.get("Modrinth"));
                    availableProviders.put("Hangar", providers.get("Hangar"));
                    availableProviders.put("CurseForge", providers.get("CurseForge"));
                    availableProviders.put("Spiget", providers.get("Spiget"));
                    availableProviders.put("BeldaVex", providers.get("BeldaVex"));
                }
                if (instance.supportsMods()) {
                    availableProviders.putIfAbsent("Modrinth", providers.get("Modrinth"));
                    availableProviders.putIfAbsent("CurseForge", providers.get("CurseForge"));
                }
                // A server that reports neither plugin nor mod support still gets the two mod
                // providers rather than an empty list.
                if (availableProviders.isEmpty()) {
                    availableProviders.put("Modrinth", providers.get("Modrinth"));
                    availableProviders.put("CurseForge", providers.get("CurseForge"));
                }
            } else {
                if (instance.getModLoader() != null && ModLoader.isModded(instance.getModLoader())) {
                    availableProviders.put("Modrinth", providers.get("Modrinth"));
                    availableProviders.put("CurseForge", providers.get("CurseForge"));
                } else {
                    availableProviders.putAll(providers);
                }
            }
        } else if (isServerContext) {
            availableProviders.put("Modrinth", providers.get("Modrinth"));
            availableProviders.put("CurseForge", providers.get("CurseForge"));
        } else {
            availableProviders.putAll(providers);
        }

        // providers is narrowed in place, so onProviderChanged can only switch to a provider
        // offered here.
        providers.clear();
        providers.putAll(availableProviders);

        // Dropdown items follow the insertion order of the narrowed map.
        providerSelector = new DropDownWidget.Builder<>(new ArrayList<>(providers.keySet()))
                .size(90, 18)
                .onSelectionChanged(this::onProviderChanged)
                .animateElevation(false)
                .build();

        // The provider remembered for this kind of instance is chosen if it is still offered here;
        // otherwise the first entry is chosen.
        if (!providers.isEmpty()) {
            String rememberedProvider = Rebase.get().getConfigManager().getResourceBrowserLastProvider(getProviderPreferenceKey());
            String selectedProvider = providers.containsKey(rememberedProvider)
                    ? rememberedProvider
                    : providers.keySet().iterator().next();
            providerSelector.setSelectedItem(selectedProvider);
            provider = providers.get(selectedProvider);
        } else provider = null;

        // Priority 100 is set on the selector so it takes precedence over the other widgets.
        this.addDrawableChild(providerSelector).setPriority(100);
    }

    /**
     * Choosing the provider that is already active does nothing. Otherwise the choice is saved
     * under the instance's preference key, every filter goes back to its default, and all per-type
     * results are dropped.
     */
    private void onProviderChanged(String newProviderName) {
        if (provider != null && provider.getName().equals(newProviderName)) return;

        provider = providers.get(newProviderName);
        Rebase.get().getConfigManager().setResourceBrowserLastProvider(getProviderPreferenceKey(), newProviderName);
        Rebase.get().getConfigManager().save();
        selectedCategory = "Any";
        selectedEnvironment = getDefaultEnvironmentFilter();
        selectedLoader = "Any";
        selectedGameVersion = "Any";
        selectedSort = "relevance";

        if (sortDropdown != null) sortDropdown.setSelectedItem("Relevance");
        if (environmentDropdown != null) environmentDropdown.setSelectedItem(selectedEnvironment);

        resourceContainers.values().forEach(Container::clearWidgets);
        resourceContainers.clear();
        loadedResources.clear();
        providerOffsets.clear();
        hasMore.clear();
        isLoading.clear();
        // Bumping loadRequestSeq makes loads still running for the old provider discard their
        // results; category results from the old provider are rejected by the provider-name check
        // in onTabSwitch.
        categoriesRequestSeq = 0;
        loadRequestSeq++;
        // Tabs are rebuilt because providers support different resource types; with no tab left,
        // the active container is cleared.
        createTabsAndContainers();
        updateSearchPanelOptions();

        if (tabsManager.getTabs().isEmpty()) {
            setActiveContainer(null);
        } else {
            tabsManager.setActiveTab(0);
            onTabSwitch(tabsManager.getActiveTab());
        }
    }

    /**
     * Tabs for selection mode are the five installable content types, minus resource and shader
     * packs in a server context. With no instance only MODPACK is shown. A proxy server gets only
     * PLUGIN; other servers get PLUGIN or MOD as supported plus WORLD and DATA_PACK. Modded
     * clients add MOD and MODPACK to the pack and world types.
     */
    private List<ResourceType> getRelevantResourceTypes() {
        if (collectionSelectionMode) {
            List<ResourceType> types = new ArrayList<>(List.of(
                    ResourceType.MOD,
                    ResourceType.PLUGIN,
                    ResourceType.RESOURCE_PACK,
                    ResourceType.SHADER_PACK,
                    ResourceType.DATA_PACK
            ));
            if (isServerContext) {
                types.remove(ResourceType.RESOURCE_PACK);
                types.remove(ResourceType.SHADER_PACK);
            }
            return types;
        }
        if (instance == null) {
            return Collections.singletonList(ResourceType.MODPACK);
        }

        List<ResourceType> types;
        if (instance.isServer()) {
            types = new ArrayList<>();
            if (instance.isProxyServer()) {
                types.add(ResourceType.PLUGIN);
            } else {
                if (instance.supportsPlugins()) {
                    types.add(ResourceType.PLUGIN);
                }
                if (instance.supportsMods()) {
                    types.add(ResourceType.MOD);
                }
                types.add(ResourceType.WORLD);
                types.add(ResourceType.DATA_PACK);
            }
        } else {
            if (instance.getModLoader() != null && ModLoader.isModded(instance.getModLoader())) {
                types = new ArrayList<>(List.of(
                        ResourceType.MOD,
                        ResourceType.MODPACK,
                        ResourceType.RESOURCE_PACK,
                        ResourceType.SHADER_PACK,
                        ResourceType.DATA_PACK,
                        ResourceType.WORLD
                ));
            } else {
                types = new ArrayList<>(List.of(
                        ResourceType.RESOURCE_PACK,
                        ResourceType.SHADER_PACK,
                        ResourceType.DATA_PACK,
                        ResourceType.WORLD
                ));
            }
        }
        // MODPACK is kept only in modpack mode, so an instance browser never offers modpacks.
        if (!modpackInstallMode) {
            types.remove(ResourceType.MODPACK);
        }
        if (isServerContext) {
            types.remove(ResourceType.RESOURCE_PACK);
            types.remove(ResourceType.SHADER_PACK);
        }
        return types;
    }

    /**
     * HangarProvider, SpigetProvider and the marketplace provider serve only plugins;
     * ModrinthProvider serves everything except worlds; any other provider, including null, counts
     * as supporting every type.
     */
    private boolean providerSupportsResourceType(IResourceProvider p, ResourceType type) {
        if (p instanceof HangarProvider || p instanceof SpigetProvider || p instanceof BeldaVexMarketplaceProvider) {
            return type == ResourceType.PLUGIN;
        }
        if (p instanceof ModrinthProvider) {
            return type != ResourceType.WORLD;
        }
        return true;
    }

    /**
     * Clears the tabs and the per-type maps, then adds one tab for each relevant type the provider
     * supports. providerOffsets is not cleared here, but createTabForType resets the offset of
     * each type it creates. Modpack mode skips the provider check.
     */
    private void createTabsAndContainers() {
        tabs().clearTabs();
        resourceContainers.clear();
        loadedResources.clear();
        hasMore.clear();
        isLoading.clear();

        if (modpackInstallMode) {
            List.of(ResourceType.MODPACK).forEach(this::createTabForType);
            return;
        }

        List<ResourceType> relevantTypes = getRelevantResourceTypes();
        for (ResourceType type : relevantTypes) {
            if (providerSupportsResourceType(provider, type)) {
                createTabForType(type);
            }
        }
    }

    /**
     * Places the container below the tab row, starting at y 60 with 5 px side margins, in a
     * three-column grid. Its tab stores the type as data, which onTabSwitch reads back. Paging
     * starts at offset 0, with more results assumed and no load running.
     */
    private void createTabForType(ResourceType type) {
        Container container = createContainer(type.name(), 5, 60, this.width - 10, this.height - 5 - 60);
        container.layout(new ManagedLayout()).columns(3).padding(5);
        container.setSearchMode(this.searchMode);

        TabsManager.Tab tab = tabs().addTab(type.getDisplayName(), container);
        tab.setData(type);

        resourceContainers.put(type, container);
        loadedResources.put(type, new ArrayList<>());
        providerOffsets.put(type, 0);
        hasMore.put(type, true);
        isLoading.put(type, false);
    }


    /**
     * Aligns the selector's right edge 5 px from the screen's right edge, on the tab row at y 36.
     * Example: width 400 and selector width 90 give x = 305.
     */
    private void updateProviderSelectorPosition() {
        if (providerSelector != null && tabsManager != null) {
            int x = this.width - 5 - providerSelector.getWidth();
            int y = 36;
            providerSelector.setPosition(x, y);
        }
    }

    /**
     * Starts two independent fetches, one for the loader list and one for the game version list.
     * Each result is applied only if the provider name and active type captured here still match
     * when it arrives. Each list starts with "Any", followed by the unique values in
     * case-insensitive order, and each update resets that selection to "Any".
     */
    private void updateSearchPanelOptions() {
        if (provider == null) return;

        final String providerName = provider.getName();
        final ResourceType requestedType = activeResourceType;

        provider.getLoaders().thenAcceptAsync(loaders -> {
            List<String> filteredLoaders = filterLoadersForType(loaders, requestedType);
            Set<String> uniqueLoaders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            uniqueLoaders.addAll(filteredLoaders);
            List<String> loaderList = new ArrayList<>();
            loaderList.add("Any");
            loaderList.addAll(uniqueLoaders);

            // Ignore results that arrive after the provider or tab has changed
            ScreenManager.getInstance().execute(() -> {
                if (provider != null && provider.getName().equals(providerName) && activeResourceType == requestedType) {
                    // The loader row is shown only when the type uses loaders and the provider
                    // listed at least one loader beyond "Any".
                    hasLoaderFilterOptions = isLoaderFilterRelevant(requestedType) && loaderList.size() > 1;
                    loaderDropdown.setItems(loaderList, "Any");
                    this.selectedLoader = "Any";
                    updateFilterRowVisibility();
                }
            });
        });

        provider.getGameVersions().thenAcceptAsync(versions -> {
            Set<String> uniqueVersions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            if (versions != null) {
                uniqueVersions.addAll(versions);
            }
            List<String> versionList = new ArrayList<>();
            versionList.add("Any");
            versionList.addAll(uniqueVersions);

            ScreenManager.getInstance().execute(() -> {
                if (provider != null && provider.getName().equals(providerName) && activeResourceType == requestedType) {
                    hasGameVersionFilterOptions = versionList.size() > 1;
                    gameVersionDropdown.setItems(versionList, "Any");
                    this.selectedGameVersion = "Any";
                    updateFilterRowVisibility();
                }
            });
        });
    }

    /**
     * The base resize lays out the screen again; the selector is then moved because its x depends
     * on the new width.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        updateProviderSelectorPosition();
    }

    /**
     * Builds the side panel holding the Filtering popup and, outside modpack mode, the Advanced
     * popup. The same loader and version dropdown objects go into the Filtering popup in modpack
     * mode and into the Advanced popup otherwise, where their rows stay hidden until limits are
     * unlocked.
     */
    private void setupSearchPanel() {
        searchSettingsPanel = createSidePanel("searchSettings");
        searchSettingsPanel.width(120).y(60).height(this.height - 5 - 60);
        Container panelContainer = searchSettingsPanel.container();
        panelContainer.layout(new ManagedLayout()).columns(1).padding(5).scrolling(true);

        PopupWidget.Builder filterPopupBuilder = new PopupWidget.Builder("Filtering")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        sortDropdown = new DropDownWidget.Builder<>(new ArrayList<>(sortOptions.keySet()))
                .onSelectionChanged(s -> {
                    selectedSort = sortOptions.get(s);
                    reloadCurrentTab();
                })
                .size(0, 20)
                .build();
        filterPopupBuilder.addRow("Sort by", true, 20, sortDropdown);

        categoryDropdown = new DropDownWidget.Builder<>(List.of("Any"))
                .onSelectionChanged(s -> {
                    normalizeAnySelection(categoryDropdown);
                    syncPrimaryFilterSelections();
                    reloadCurrentTab();
                })
                .multiSelect(true)
                .size(0, 20)
                .build();
        filterPopupBuilder.addRow("Category", true, 20, categoryDropdown);

        environmentDropdown = new DropDownWidget.Builder<>(List.of("Any", "ClientOnly", "ServerOnly", "ClientAndServer", "ClientOrServer"))
                .onSelectionChanged(s -> {
                    selectedEnvironment = s;
                    reloadCurrentTab();
                })
                .size(0, 20)
                .build();
        // Shows the default chosen in the constructor, which is ClientOrServer for servers.
        environmentDropdown.setSelectedItem(selectedEnvironment);
        filterPopupBuilder.addRow("environment_row", "Mod Type", true, 20, environmentDropdown);

        loaderDropdown = new DropDownWidget.Builder<>(List.of("Any"))
                .onSelectionChanged(s -> {
                    normalizeAnySelection(loaderDropdown);
                    syncPrimaryFilterSelections();
                    reloadCurrentTab();
                })
                .multiSelect(true)
                .size(0, 20)
                .build();

        gameVersionDropdown = new DropDownWidget.Builder<>(List.of("Any"))
                .onSelectionChanged(s -> {
                    normalizeAnySelection(gameVersionDropdown);
                    syncPrimaryFilterSelections();
                    reloadCurrentTab();
                })
                .multiSelect(true)
                .size(0, 20)
                .build();

        if (modpackInstallMode) {
            filterPopupBuilder.addRow("Loader", true, 20, loaderDropdown);
            filterPopupBuilder.addRow("Minecraft Version", true, 20, gameVersionDropdown);
        }

        filterSettingsPopup = filterPopupBuilder.build();
        panelContainer.addWidget(filterSettingsPopup);

        if (!modpackInstallMode) {
            PopupWidget.Builder advancedPopupBuilder = new PopupWidget.Builder("Advanced")
                    .enableCollapseOnClose(true)
                    .setExpandWithDropdowns(true);

            limitUnlockToggle = new ToggleWidget.Builder()
                    .onChange(this::onLimitUnlockToggle)
                    .build();
            advancedPopupBuilder.addRow("Unlock Browsing Limits", true, 18, limitUnlockToggle);
            advancedPopupBuilder.addRow("loader_row", "Loader", true, 20, loaderDropdown);
            advancedPopupBuilder.addRow("game_version_row", "Minecraft Version", true, 20, gameVersionDropdown);

            advancedSettingsPopup = advancedPopupBuilder.build();
            // The advanced popup starts collapsed, and its loader and version rows are hidden
            // until limits are unlocked.
            advancedSettingsPopup.collapse(true);
            panelContainer.addWidget(advancedSettingsPopup);
            advancedSettingsPopup.setRowVisibility("loader_row", false);
            advancedSettingsPopup.setRowVisibility("game_version_row", false);
        }

        // On a fresh screen provider is still null here, so this call returns at once; init calls
        // it again after the provider has been chosen.
        updateSearchPanelOptions();
        updateFilterRowVisibility();
    }

    /**
     * Unlocking switches loadMoreResources from the instance's own version and loader to the
     * dropdown values, and lets applyDropdownFilters use the loader and version selections.
     */
    private void onLimitUnlockToggle() {
        this.limitUnlocked = limitUnlockToggle.getValue();
        updateFilterRowVisibility();
        reloadCurrentTab();
    }

    /**
     * Tabs without a ResourceType as data are ignored, and modpack mode always uses MODPACK.
     * Switching updates the active type, the filter rows and the loader and version lists, starts
     * a category fetch and shows the tab's container.
     */
    private void onTabSwitch(TabsManager.Tab tab) {
        if (tab == null || tab.getData() == null) return;

        final ResourceType newType;
        if (modpackInstallMode) {
            newType = ResourceType.MODPACK;
        } else if (tab.getData() instanceof ResourceType typeData) {
            newType = typeData;
        } else {
            return;
        }
        this.activeResourceType = newType;

        updateFilterRowVisibility();
        updateSearchPanelOptions();

        if (provider != null) {
            // The category result is applied only if three checks still pass: no newer category
            // request, the same provider, and the same active type. Any of them failing means a
            // later switch has replaced it.
            final long seq = ++categoriesRequestSeq;
            final String providerName = provider.getName();
            final ResourceType requestedType = newType;

            provider.getCategories(this.activeResourceType).thenAcceptAsync(categories -> {
                List<String> categoryList = new ArrayList<>();
                categoryList.add("Any");
                if (categories != null) categoryList.addAll(categories);

                ScreenManager.getInstance().execute(() -> {
                    if (seq != categoriesRequestSeq) return;
                    if (provider == null || !provider.getName().equals(providerName)) return;
                    if (this.activeResourceType != requestedType) return;

                    categoryDropdown.setItems(categoryList, "Any");
                    this.selectedCategory = "Any";
                });
            });
        }

        // The first page loads only for a tab with no results yet and no load running, so
        // switching back to a tab keeps its results and scroll content.
        if (loadedResources.get(newType) != null && loadedResources.get(newType).isEmpty() && !isLoading.getOrDefault(newType, false)) {
            loadMoreResources(newType);
        }

        setActiveContainer(tab.getContainer());
    }

    /**
     * Records the query and restarts the 300 ms debounce window; a new query entered within the
     * window replaces the previous one.
     */
    private void performSearch(String query) {
        pendingQuery = query;
        searchDebounceTime = System.currentTimeMillis();
    }

    /**
     * Called every frame from render. Example: a query entered at t = 1000 ms is skipped by a
     * frame at 1250 and applied by the first frame at 1300 or later, which also starts a reload.
     */
    private void checkDebouncedSearch() {
        if (pendingQuery != null && (System.currentTimeMillis() - searchDebounceTime >= 300)) {
            this.currentQuery = pendingQuery;
            pendingQuery = null;
            reloadCurrentTab();
        }
    }

    /**
     * Fetches the next batch for a type. The guard skips a null provider, a load already running
     * and a type with no more results. loading and isLoading stay set until the whenComplete step
     * below.
     */
    private void loadMoreResources(ResourceType type) {
        if (provider == null || isLoading.getOrDefault(type, false) || !hasMore.getOrDefault(type, true)) return;

        isLoading.put(type, true);
        this.loading = true;
        final long requestSeq = ++loadRequestSeq;
        final String providerName = provider.getName();
        int offset = providerOffsets.getOrDefault(type, 0);
        syncPrimaryFilterSelections();

        final String category;
        final String loader;
        final String gameVersion;
        // With limits locked in an instance browser, the instance's own version and loader are
        // used and the advanced dropdowns are ignored; the unlocked and modpack branch sends the
        // dropdown selections instead.
        if (!modpackInstallMode && !limitUnlocked) {
            // Without unlocked limits, results are restricted to what the instance can use
            if (instance != null) {
                category = selectedCategory;
                String instanceVersion = instance.getVersionId();
                // A "latest" instance resolves to the local release with the greatest release
                // time, compared as strings with nulls first; with no local release the version
                // filter becomes "any".
                if ("latest".equalsIgnoreCase(instanceVersion)) {
                    gameVersion = Rebase.get().getLocalBaseVersions().stream()
                            .filter(v -> "release".equalsIgnoreCase(v.getType()))
                            .max(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsFirst(String::compareTo)))
                            .map(GameVersion::getId)
                            .orElse("any");
                } else {
                    gameVersion = instanceVersion;
                }
                loader = resolveImplicitLoaderFilter(type);
            } else {
                category = selectedCategory;
                loader = "any";
                gameVersion = "any";
            }
        } else {
            category = getProviderFilterValue(categoryDropdown, selectedCategory);
            loader = getProviderLoaderFilterValue();
            gameVersion = getProviderFilterValue(gameVersionDropdown, selectedGameVersion);
        }
        // The provider's server-context flag is passed only when the environment filter is Any, so
        // an explicit environment choice is applied by the local filter instead.
        final boolean providerServerContext = isServerContext && "Any".equalsIgnoreCase(selectedEnvironment);

        // In selection mode the first page also fetches the already selected resources for this
        // provider and type, so they appear first; other pages skip that fetch.
        CompletableFuture<List<OnlineResource>> selectedFuture = offset == 0 && collectionSelectionMode
                ? loadSelectedOnlineResources(type, providerName)
                : CompletableFuture.completedFuture(List.of());

        selectedFuture
                .thenCompose(selectedResources -> loadFilteredResourceBatch(
                        type,
                        category,
                        loader,
                        gameVersion,
                        providerServerContext,
                        offset
                ).thenApply(batch -> mergeSelectedBatch(selectedResources, batch)))
                .thenAccept(batch -> {
                    // Offsets and results are written on the thread that completes the future, but
                    // only while the request is still current; stale batches change nothing.
                    if (!isLoadRequestStillValid(type, providerName, requestSeq)) return;

                    providerOffsets.put(type, batch.nextOffset());
                    hasMore.put(type, batch.hasMore());

                    List<OnlineResource> resources = batch.resources();
                    // A batch with no surviving resources still advances the offset and may clear
                    // hasMore, but adds no widgets.
                    if (resources == null || resources.isEmpty()) return;

                    loadedResources.get(type).addAll(resources);

                    // Widgets are created on the screen thread, and validity is checked again
                    // there because a reload may have run in between.
                    ScreenManager.getInstance().execute(() -> {
                        if (!isLoadRequestStillValid(type, providerName, requestSeq)) return;
                        Container container = resourceContainers.get(type);
                        if (container == null) return;

                        for (OnlineResource res : resources) {
                            container.addWidget(createOnlineResourceWidget(res, type));
                        }
                    });
                })
                .whenComplete((v, ex) -> {
                    // A stale request leaves isLoading alone because the newer request now owns
                    // that flag; a current one clears it and logs any failure.
                    if (!isLoadRequestStillValid(type, providerName, requestSeq)) return;
                    if (ex != null) {
                        Rebase.get().log("Error loading resources from " + provider.getName() + ": " + ex.getMessage());
                    }
                    isLoading.put(type, false);
                    this.loading = false;
                    HttpUtils.clearImageCaches();
                });
    }

    /**
     * A load result counts only while three things hold: no newer load has started, the provider
     * is the same, and its type is still the active tab. Example: switching tabs during a load
     * changes activeResourceType, so the result is discarded.
     */
    private boolean isLoadRequestStillValid(ResourceType type, String providerName, long requestSeq) {
        if (requestSeq != loadRequestSeq) return false;
        if (provider == null || !provider.getName().equals(providerName)) return false;
        return activeResourceType == type;
    }

    /**
     * Picks the selected entries of the given provider (name compared ignoring case) and type,
     * where an entry with no type matches any type, then fetches full details for each. A failed
     * fetch yields null and is dropped. join cannot block here because allOf has completed, and
     * results keep the selection order.
     */
    private CompletableFuture<List<OnlineResource>> loadSelectedOnlineResources(ResourceType type, String providerName) {
        if (provider == null || providerName == null || selectedEntries.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }

        List<ResourceCollectionEntry> entries = selectedEntries.values().stream()
                .filter(entry -> entry != null && entry.projectId != null && entry.providerName != null)
                .filter(entry -> entry.providerName.equalsIgnoreCase(providerName))
                .filter(entry -> entry.resourceType == null || entry.resourceType == type)
                .toList();

        if (entries.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }

        List<CompletableFuture<OnlineResource>> futures = entries.stream()
                .map(entry -> provider.getResourceDetails(entry.projectId)
                        .thenApply(resource -> applyEntryMetadata(resource, entry))
                        .exceptionally(ex -> null))
                .toList();

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream()
                        .map(CompletableFuture::join)
                        .filter(Objects::nonNull)
                        .toList());
    }

    /**
     * Fills fields the provider left null or blank with the values saved in the collection entry;
     * values from the provider win when present. The id always falls back to the entry's project
     * id.
     */
    private OnlineResource applyEntryMetadata(OnlineResource resource, ResourceCollectionEntry entry) {
        if (resource == null) return null;
        if ((resource.id == null || resource.id.isBlank())) {
            resource.id = entry.projectId;
        }
        if ((resource.title == null || resource.title.isBlank()) && entry.displayName != null) {
            resource.title = entry.displayName;
        }
        if ((resource.slug == null || resource.slug.isBlank()) && entry.slug != null) {
            resource.slug = entry.slug;
        }
        if ((resource.iconUrl == null || resource.iconUrl.isBlank()) && entry.iconUrl != null) {
            resource.iconUrl = entry.iconUrl;
        }
        if ((resource.projectType == null || resource.projectType.isBlank()) && entry.resourceType != null) {
            resource.projectType = entry.resourceType.getModrinthProjectType();
        }
        return resource;
    }

    /**
     * Puts selected resources first and then the batch, keeping the first copy of each id.
     * Example: selected [a, b] and batch [b, c] give [a, b, c]. Resources without an id are left
     * out, and the batch's offset and hasMore pass through unchanged.
     */
    private FilteredResourceBatch mergeSelectedBatch(List<OnlineResource> selectedResources, FilteredResourceBatch batch) {
        if (selectedResources == null || selectedResources.isEmpty()) {
            return batch;
        }

        List<OnlineResource> merged = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (OnlineResource resource : selectedResources) {
            if (resource != null && resource.id != null && seen.add(resource.id)) {
                merged.add(resource);
            }
        }
        for (OnlineResource resource : batch.resources()) {
            if (resource != null && resource.id != null && seen.add(resource.id)) {
                merged.add(resource);
            }
        }
        return new FilteredResourceBatch(batch.nextOffset(), batch.hasMore(), merged);
    }

    /**
     * Links the widget to the installed resource with the same project id, or to null when none
     * matches. In selection mode a click toggles selection and updates the widget's check state;
     * otherwise it opens the resource page.
     */
    private OnlineResourceWidget createOnlineResourceWidget(OnlineResource res, ResourceType type) {
        InstanceResource installed = installedResources.stream()
                .filter(ir -> ir.getProjectId() != null && ir.getProjectId().equals(res.id))
                .findFirst().orElse(null);

        // Lets the click handler reach the widget before it has been constructed
        final OnlineResourceWidget[] widgetRef = new OnlineResourceWidget[1];
        OnlineResourceWidget widget = new OnlineResourceWidget(res,
                collectionSelectionMode ? resource -> {
                    boolean selected = toggleSelection(resource, type);
                    widgetRef[0].setSelected(selected);
                } : this::openResourcePage,
                instance, provider, installed,
                this::refreshInstalledState,
                () -> quickDownload(res, type),
                () -> quickUpdate(installed)
        );
        widgetRef[0] = widget;
        if (collectionSelectionMode) {
            widget.setSelected(isSelectedResource(res));
        }
        return widget;
    }

    /**
     * Only mods and modpacks are checked, and only when the filter is not Any; other types are
     * returned as given. Resources with no side information at all are kept rather than excluded.
     * The future is already complete when returned.
     */
    private CompletableFuture<List<OnlineResource>> applyEnvironmentFilter(List<OnlineResource> resources, ResourceType type) {
        if ("Any".equalsIgnoreCase(selectedEnvironment)) {
            return CompletableFuture.completedFuture(resources);
        }
        boolean requiresCheck = type == ResourceType.MOD || type == ResourceType.MODPACK;
        if (!requiresCheck) {
            return CompletableFuture.completedFuture(resources);
        }
        List<OnlineResource> filtered = new ArrayList<>();
        for (OnlineResource resource : resources) {
            if (resource == null) continue;
            if (resource.clientSide == null && resource.serverSide == null) {
                filtered.add(resource);
                continue;
            }
            if (matchesEnvironmentFilter(resource)) {
                filtered.add(resource);
            }
        }
        return CompletableFuture.completedFuture(filtered);
    }

    /**
     * Example: clientSide "required" and serverSide "unsupported" give client = true and server =
     * false, so ClientOnly and ClientOrServer accept it while ServerOnly and ClientAndServer
     * reject it.
     */
    private boolean matchesEnvironmentFilter(OnlineResource resource) {
        boolean client = supportsSide(resource.clientSide);
        boolean server = supportsSide(resource.serverSide);
        return switch (selectedEnvironment) {
            case "ClientOnly" -> client && !server;
            case "ServerOnly" -> server && !client;
            case "ClientAndServer" -> client && server;
            case "ClientOrServer" -> client || server;
            default -> true;
        };
    }

    /**
     * A side counts as supported only when it is "required" or "optional", ignoring case; null and
     * any other value count as unsupported.
     */
    private boolean supportsSide(String value) {
        if (value == null) return false;
        return "required".equalsIgnoreCase(value) || "optional".equalsIgnoreCase(value);
    }

    /**
     * Category selections always apply; loader selections apply only with advanced filters and a
     * loader-relevant type, and version selections only with advanced filters. With nothing
     * selected the same list comes back unchanged.
     */
    private List<OnlineResource> applyDropdownFilters(List<OnlineResource> resources) {
        Set<String> positiveCategories = getSelectionSet(categoryDropdown, true);
        Set<String> negativeCategories = getSelectionSet(categoryDropdown, false);
        Set<String> positiveLoaders = shouldApplyAdvancedFilters() && isLoaderFilterRelevant(activeResourceType)
                ? getSelectionSet(loaderDropdown, true, true)
                : Collections.emptySet();
        Set<String> negativeLoaders = shouldApplyAdvancedFilters() && isLoaderFilterRelevant(activeResourceType)
                ? getSelectionSet(loaderDropdown, false, true)
                : Collections.emptySet();
        Set<String> positiveGameVersions = shouldApplyAdvancedFilters()
                ? getSelectionSet(gameVersionDropdown, true)
                : Collections.emptySet();
        Set<String> negativeGameVersions = shouldApplyAdvancedFilters()
                ? getSelectionSet(gameVersionDropdown, false)
                : Collections.emptySet();
        if (positiveCategories.isEmpty() && negativeCategories.isEmpty()
                && positiveLoaders.isEmpty() && negativeLoaders.isEmpty()
                && positiveGameVersions.isEmpty() && negativeGameVersions.isEmpty()) {
            return resources;
        }
        List<OnlineResource> filtered = new ArrayList<>();
        for (OnlineResource resource : resources) {
            if (resource == null) continue;
            if (!matchesSelection(resource.categories, positiveCategories, negativeCategories, false)) continue;
            if (!matchesSelection(resource.loaders, positiveLoaders, negativeLoaders, true)) continue;
            if (!matchesSelection(resource.supportedMcVersions, positiveGameVersions, negativeGameVersions, false)) continue;
            filtered.add(resource);
        }
        return filtered;
    }

    /**
     * Exclusions are checked first and any match rejects the resource; inclusions then need at
     * least one match. Example: categories ["Adventure", "Magic"] become {adventure, magic};
     * excluding {magic} rejects, while including {tech, adventure} accepts. A resource with no
     * values fails any inclusion.
     */
    private boolean matchesSelection(List<String> values, Set<String> positive, Set<String> negative, boolean compatibilityTokens) {
        Set<String> normalizedValues = new HashSet<>();
        if (values != null) {
            for (String value : values) {
                String normalizedValue = normalizeFilterValue(value, compatibilityTokens);
                if (normalizedValue != null) {
                    normalizedValues.add(normalizedValue);
                }
            }
        }
        if (!negative.isEmpty()) {
            for (String negativeValue : negative) {
                if (normalizedValues.contains(negativeValue)) return false;
            }
        }
        if (positive.isEmpty()) return true;
        for (String positiveValue : positive) {
            if (normalizedValues.contains(positiveValue)) return true;
        }
        return false;
    }

    private Set<String> getSelectionSet(DropDownWidget<String> dropdown, boolean positive) {
        return getSelectionSet(dropdown, positive, false);
    }

    /**
     * Collects the included items (positive) or excluded items of a dropdown, normalized the same
     * way as resource values so that they compare equal; "Any" and blank items are left out.
     */
    private Set<String> getSelectionSet(DropDownWidget<String> dropdown, boolean positive, boolean compatibilityTokens) {
        if (dropdown == null) return Collections.emptySet();
        List<String> source = positive ? dropdown.getSelectedItems() : dropdown.getNegativeSelectedItems();
        Set<String> result = new HashSet<>();
        for (String item : source) {
            String normalizedItem = normalizeFilterValue(item, compatibilityTokens);
            if (normalizedItem != null) {
                result.add(normalizedItem);
            }
        }
        return result;
    }

    /**
     * Returns null for null, blank and "Any", so those values never act as filters. Loader values
     * go through the instance's compatibility-token normalizer; everything else is lower-cased
     * with the root locale.
     */
    private @Nullable String normalizeFilterValue(String value, boolean compatibilityTokens) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("Any")) {
            return null;
        }
        if (compatibilityTokens) {
            return Instance.normalizeCompatibilityToken(value);
        }
        return value.toLowerCase(Locale.ROOT);
    }

    private void syncPrimaryFilterSelections() {
        selectedCategory = getPrimarySelection(categoryDropdown);
        selectedLoader = getPrimarySelection(loaderDropdown);
        selectedGameVersion = getPrimarySelection(gameVersionDropdown);
    }

    /**
     * Returns the first included item that is not "Any", or "Any" when there is none or no
     * dropdown.
     */
    private String getPrimarySelection(DropDownWidget<String> dropdown) {
        if (dropdown == null) return "Any";
        for (String value : dropdown.getSelectedItems()) {
            if (value != null && !value.equalsIgnoreCase("Any")) {
                return value;
            }
        }
        return "Any";
    }

    /**
     * Builds the provider-side value from the included items, lower-cased. ModrinthProvider gets
     * all of them joined with "||" and other providers only the first. Example: ["Tech", "Magic"]
     * gives "tech||magic" for Modrinth and "tech" elsewhere; with nothing included the fallback is
     * used.
     */
    private String getProviderFilterValue(DropDownWidget<String> dropdown, String fallbackValue) {
        if (dropdown == null) return fallbackValue;
        List<String> positiveSelections = getProviderSelections(dropdown, false);
        if (positiveSelections.isEmpty()) return fallbackValue;
        if (provider instanceof ModrinthProvider) {
            return String.join("||", positiveSelections);
        }
        return positiveSelections.getFirst();
    }

    /**
     * Same as getProviderFilterValue, but with loader tokens: ModrinthProvider and
     * CurseForgeProvider get all tokens joined with "||", others the first, and "any" is sent when
     * nothing is included.
     */
    private String getProviderLoaderFilterValue() {
        List<String> positiveSelections = getProviderSelections(loaderDropdown, true);
        if (positiveSelections.isEmpty()) return "any";
        if (provider instanceof ModrinthProvider || provider instanceof CurseForgeProvider) {
            return String.join("||", positiveSelections);
        }
        return positiveSelections.getFirst();
    }

    /**
     * Starts a batch with an empty accumulator, seeded with the ids already loaded for the type so
     * that results shown earlier are not added twice.
     */
    private CompletableFuture<FilteredResourceBatch> loadFilteredResourceBatch(ResourceType type, String category, String loader, String gameVersion, boolean providerServerContext, int offset) {
        return loadFilteredResourceBatch(type, category, loader, gameVersion, providerServerContext, offset, new ArrayList<>(), getLoadedResourceIds(type));
    }

    // Keeps fetching pages until a full page survives the local filters or the provider runs out
    private CompletableFuture<FilteredResourceBatch> loadFilteredResourceBatch(ResourceType type, String category, String loader, String gameVersion, boolean providerServerContext, int offset, List<OnlineResource> accumulated, Set<String> seenIds) {
        // The offset advances by the raw page size, not the filtered count. Example: a full
        // 21-item page keeps 8, so the next page is fetched at offset + 21; if that one keeps 15,
        // 23 are returned with nextOffset at offset + 42, so a batch can exceed the page size.
        return provider.search(currentQuery, type, selectedSort, category, loader, gameVersion, offset, RESOURCE_PAGE_SIZE, providerServerContext)
                .thenCompose(resources -> {
                    int rawCount = resources == null ? 0 : resources.size();
                    int nextOffset = offset + rawCount;
                    boolean exhausted = rawCount < RESOURCE_PAGE_SIZE;

                    // An empty or null page ends the batch with what has been collected; its raw
                    // count of 0 is below the page size, so hasMore becomes false.
                    if (resources == null || resources.isEmpty()) {
                        return CompletableFuture.completedFuture(new FilteredResourceBatch(nextOffset, !exhausted, accumulated));
                    }
                    return applyEnvironmentFilter(resources, type)
                            .thenApply(this::applyDropdownFilters)
                            .thenCompose(filtered -> {
                                for (OnlineResource resource : filtered) {
                                    if (resource == null) continue;
                                    String resourceId = resource.id;
                                    // Ids already seen are skipped; resources without an id are
                                    // never treated as duplicates.
                                    if (resourceId != null && !seenIds.add(resourceId)) continue;
                                    accumulated.add(resource);
                                }
                                if (accumulated.size() < RESOURCE_PAGE_SIZE && !exhausted) {
                                    return loadFilteredResourceBatch(type, category, loader, gameVersion, providerServerContext, nextOffset, accumulated, seenIds);
                                }
                                return CompletableFuture.completedFuture(new FilteredResourceBatch(nextOffset, !exhausted, accumulated));
                            });
                });
    }

    /**
     * Ids of the results already loaded for the type, used to keep later pages from repeating
     * them.
     */
    private Set<String> getLoadedResourceIds(ResourceType type) {
        Set<String> ids = new HashSet<>();
        for (OnlineResource resource : loadedResources.getOrDefault(type, Collections.emptyList())) {
            if (resource != null && resource.id != null) {
                ids.add(resource.id);
            }
        }
        return ids;
    }

    /**
     * Included items, normalized, with "Any" and blanks dropped and duplicates removed in
     * first-seen order.
     */
    private List<String> getProviderSelections(DropDownWidget<String> dropdown, boolean compatibilityTokens) {
        if (dropdown == null) return List.of();
        return dropdown.getSelectedItems().stream()
                .map(value -> normalizeFilterValue(value, compatibilityTokens))
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * "Any" acts as "no selection": beside other included items it is removed, alone it clears the
     * inclusions, and it never stays among the exclusions. Example: [Any, Tech] becomes [Tech],
     * and [Any] becomes []. The dropdown is written back only when something changed.
     */
    private void normalizeAnySelection(DropDownWidget<String> dropdown) {
        if (dropdown == null) return;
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
     * Result of one batch: the raw provider offset for the next request, whether more raw results
     * may exist, and the filtered, de-duplicated resources.
     */
    private record FilteredResourceBatch(int nextOffset, boolean hasMore, List<OnlineResource> resources) {
    }

    /**
     * Server instances default to ClientOrServer; every other context defaults to Any.
     */
    private String getDefaultEnvironmentFilter() {
        if (instance != null && instance.isServer()) {
            return "ClientOrServer";
        }
        return "Any";
    }

    /**
     * The Mod Type row is shown only for mods and modpacks. For a type without loaders, the loader
     * dropdown is reduced to "Any". The advanced loader and version rows show only when limits are
     * unlocked and the provider listed options.
     */
    private void updateFilterRowVisibility() {
        if (filterSettingsPopup != null) {
            filterSettingsPopup.setRowVisibility("environment_row", isEnvironmentFilterRelevant(activeResourceType));
        }

        if (!isLoaderFilterRelevant(activeResourceType)) {
            this.selectedLoader = "Any";
            if (loaderDropdown != null) {
                loaderDropdown.setItems(List.of("Any"), "Any");
            }
        }

        if (advancedSettingsPopup != null) {
            advancedSettingsPopup.setRowVisibility("loader_row",
                    limitUnlocked && isLoaderFilterRelevant(activeResourceType) && hasLoaderFilterOptions);
            advancedSettingsPopup.setRowVisibility("game_version_row", limitUnlocked && hasGameVersionFilterOptions);
        }
    }

    private boolean isEnvironmentFilterRelevant(ResourceType type) {
        return type == ResourceType.MOD || type == ResourceType.MODPACK;
    }

    private boolean isLoaderFilterRelevant(ResourceType type) {
        return type == ResourceType.MOD || type == ResourceType.MODPACK || type == ResourceType.PLUGIN;
    }

    /**
     * Loader and version selections are applied locally only in modpack mode or when limits are
     * unlocked.
     */
    private boolean shouldApplyAdvancedFilters() {
        return modpackInstallMode || limitUnlocked;
    }

    /**
     * Uses the instance's loader tokens for this type. Several tokens are joined with "||" for
     * ModrinthProvider and CurseForgeProvider, and other providers get the first. Example: tokens
     * [a, b] give "a||b" for Modrinth and "a" for Hangar; no tokens give "any".
     */
    private String resolveImplicitLoaderFilter(ResourceType type) {
        if (instance == null) {
            return "any";
        }

        List<String> loaderTokens = instance.getProviderLoaderTokens(type);
        if (loaderTokens == null || loaderTokens.isEmpty()) {
            return "any";
        }

        if ((provider instanceof ModrinthProvider || provider instanceof CurseForgeProvider) && loaderTokens.size() > 1) {
            return String.join("||", loaderTokens);
        }

        return loaderTokens.getFirst();
    }

    /**
     * Trims and normalizes the provider's loaders, keeps those from the family that fits the type
     * (modded tokens for mods and modpacks, plugin tokens for plugins), removes duplicates and
     * sorts them ignoring case. Types without a loader filter get an empty list.
     */
    private List<String> filterLoadersForType(List<String> loaders, ResourceType type) {
        if (loaders == null || loaders.isEmpty() || !isLoaderFilterRelevant(type)) {
            return Collections.emptyList();
        }

        return loaders.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(loader -> !loader.isEmpty())
                .map(Instance::normalizeCompatibilityToken)
                .filter(Objects::nonNull)
                .filter(loader -> switch (type) {
                    case MOD, MODPACK -> Instance.isModdedCompatibilityToken(loader);
                    case PLUGIN -> Instance.isPluginCompatibilityToken(loader);
                    default -> false;
                })
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Key under which the last chosen provider is remembered: the server software for servers, the
     * mod loader name for clients that have one, then "modpack" in modpack mode, else "default".
     */
    private String getProviderPreferenceKey() {
        if (instance != null && instance.isServer()) {
            return instance.getServerSoftwareType().toLowerCase(Locale.ROOT);
        }
        if (instance != null && instance.getModLoader() != null) {
            return instance.getModLoader().name().toLowerCase(Locale.ROOT);
        }
        if (instance != null && instance.isServer()) {
            return "server";
        }
        if (modpackInstallMode) {
            return "modpack";
        }
        return "default";
    }

    /**
     * Does nothing without an instance; the update manager installs the resource with the current
     * provider and refreshes the installed markers when done.
     */
    private void quickDownload(OnlineResource resource, ResourceType contextType) {
        if (instance == null) return;
        Rebase.get().getUpdateManager().quickDownload(instance, provider, resource, this::refreshInstalledState, contextType);
    }

    /**
     * Does nothing unless an installed resource with a known update exists.
     */
    private void quickUpdate(InstanceResource installedResource) {
        if (instance == null || installedResource == null || installedResource.availableUpdate == null) return;
        // The update replaces the installed file, as the other quick updates do (AuthorScreen, the installed list)
        Rebase.get().getUpdateManager().performUpdate(instance, installedResource, installedResource.availableUpdate,
                null, this::refreshInstalledState, false, 3);
    }

    /**
     * Each frame applies a due debounced search and loads the next batch once the scrolled view
     * reaches the bottom. When the active container is empty and not loading, the empty-results
     * message is centered; for example width 400 and a 64 px message give x = 168.
     */
    @Override
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        checkDebouncedSearch();

        if (activeContainer != null && hitBottom && activeContainer.isCanScroll() && !isLoading.getOrDefault(activeResourceType, false)) {
            loadMoreResources(activeResourceType);
        }
        super.render(context, mouseX, mouseY, delta);

        boolean noResults = activeContainer != null
                && activeContainer.getWidgets().isEmpty()
                && !isLoading.getOrDefault(activeResourceType, false);

        if (noResults) {
            searchFailedMessage.setPosition(
                    (this.width - searchFailedMessage.getWidth()) / 2,
                    (this.height - searchFailedMessage.getHeight()) / 2
            );
            if (!this.widgets.contains(searchFailedMessage)) addDrawableChild(searchFailedMessage);
        } else if (this.widgets.contains(searchFailedMessage)) {
            searchFailedMessage.resetEntranceAnimation();
            this.remove(searchFailedMessage);
        }
    }

    /**
     * Sets willReturn so that removed() keeps the loaded results while the overview screen is
     * open.
     */
    private void openResourcePage(OnlineResource resource) {
        willReturn = true;
        ScreenManager.getInstance().setScreen(new ResourceOverviewScreen(this, provider, resource, instance, activeResourceType, isServerContext, remoteHostContext, isBeldaVexContext));
    }

    /**
     * Uses the same "provider:id" key as the stored entries. An existing entry is removed and
     * false returned; otherwise a new entry is stored and true returned, and the widget shows that
     * state. Resources without an id cannot be selected.
     */
    private boolean toggleSelection(OnlineResource resource, ResourceType type) {
        if (provider == null || resource == null || resource.id == null || resource.id.isBlank()) return false;
        String key = provider.getName() + ":" + resource.id;
        if (selectedEntries.remove(key) != null) {
            new Notification("Removed", resource.title != null ? resource.title : resource.id, Notification.Type.INFO);
            return false;
        }
        ResourceCollectionEntry entry = ResourceCollectionEntry.fromOnlineResource(provider.getName(), resource, type);
        selectedEntries.put(key, entry);
        new Notification("Selected", entry.displayName != null ? entry.displayName : entry.projectId, Notification.Type.SUCCESS);
        return true;
    }

    /**
     * Updates the check state of every visible widget from the selected entries under the current
     * provider.
     */
    private void refreshVisibleSelectionStates() {
        for (Container container : resourceContainers.values()) {
            if (container == null) continue;
            for (Widget widget : container.getWidgets()) {
                if (widget instanceof OnlineResourceWidget resourceWidget) {
                    resourceWidget.setSelected(isSelectedResource(resourceWidget.getResource()));
                }
            }
        }
    }

    /**
     * Looks up the resource under the active provider's name, so a resource counts as selected
     * only while its provider is chosen.
     */
    private boolean isSelectedResource(OnlineResource resource) {
        return provider != null && resource != null && resource.id != null && selectedEntries.containsKey(provider.getName() + ":" + resource.id);
    }

    /**
     * Requires at least one selection. A managed collection has its entries and project ids
     * replaced in selection order, is saved, and its callback runs; otherwise the selection
     * callback receives the entries. The screen then closes.
     */
    private void finishSelection() {
        if (!collectionSelectionMode) return;
        if (selectedEntries.isEmpty()) {
            new Notification("No Resources Selected", "Select at least one resource.", Notification.Type.WARN);
            return;
        }

        List<ResourceCollectionEntry> entries = new ArrayList<>(selectedEntries.values());
        if (managedCollection != null) {
            managedCollection.entries = entries;
            managedCollection.projectIds = entries.stream().map(entry -> entry.projectId).toList();
            Rebase.get().getResourceListManager().save();
            if (managedCollectionSaveCallback != null) {
                managedCollectionSaveCallback.run();
            }
            new Notification("Collection Saved", managedCollection.name, Notification.Type.SUCCESS);
        } else if (selectionCallback != null) {
            selectionCallback.accept(entries);
        }
        closeScreen();
    }

    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }

    /**
     * Key code 82 with Shift held reloads the tab and consumes the event; key code 256 closes the
     * screen and still passes the event on to the base class.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 82 && hasShiftDown()) {
            reloadCurrentTab();
            return true;
        }
        if (keyCode == 256) closeScreen();
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Drops a pending query and bumps loadRequestSeq so that running loads are discarded, then
     * resets paging for the active type and loads its first page. A type without a container is
     * left alone.
     */
    private void reloadCurrentTab() {
        if (activeResourceType == null) return;
        pendingQuery = null;
        loadRequestSeq++;

        Container container = resourceContainers.get(activeResourceType);
        if (container != null) {
            container.clearWidgets();
            if (loadedResources.containsKey(activeResourceType)) loadedResources.get(activeResourceType).clear();
            providerOffsets.put(activeResourceType, 0);
            hasMore.put(activeResourceType, true);
            isLoading.put(activeResourceType, false);
            loadMoreResources(activeResourceType);
        }
    }

    /**
     * Re-reads the instance's resources, continuing on the screen thread through the given
     * executor, and updates each widget's installed resource by project id (null when no longer
     * installed). Without an instance nothing happens.
     */
    private void refreshInstalledState() {
        if (instance == null) return;
        Rebase.get().getResourceManager().getResources(instance).thenAcceptAsync(resources -> {
            installedResources.clear();
            installedResources.addAll(resources);

            for (Container container : resourceContainers.values()) {
                if (container != null && container.getWidgets() != null) {
                    for (Widget widget : container.getWidgets()) {
                        if (widget instanceof OnlineResourceWidget orw) {
                            InstanceResource installed = installedResources.stream()
                                    .filter(ir -> ir.getProjectId() != null && ir.getProjectId().equals(orw.getResource().id))
                                    .findFirst().orElse(null);
                            orw.setInstalledResource(installed);
                        }
                    }
                }
            }
        }, ScreenManager.getInstance()::execute);
    }

    /**
     * Remote host passed in at construction; null for plain instance and collection browsers.
     */
    public RemoteHost getRemoteHostContext() {
        return remoteHostContext;
    }
}
