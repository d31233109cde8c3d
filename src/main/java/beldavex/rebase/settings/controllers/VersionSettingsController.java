/*
 * Builds the version settings rows for one instance and keeps the instance, and an optional shared
 * variables map, in step with every choice. The rows are a release-type filter, a game version, a
 * mod loader (client) or server software (server), and a loader version (client) or server build
 * (server). getSettings creates the widgets and then calls updateVersionDropdown. For a client
 * that chains into updateModLoaderVersions; for a server it runs through
 * refreshServerSoftwareTypes, applyServerSoftwareSelection, refreshServerVersions,
 * updateVersionDropdown and refreshServerBuilds. Remote lookups run as CompletableFutures whose
 * results are applied on the ScreenManager executor. The item selectors are floating widgets
 * attached to a screen; selectorOwnerScreen records which screen holds them so they can be moved
 * or removed.
 */
package beldavex.rebase.settings.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;
import beldavex.rebase.instance.loaders.ModLoaderVersion;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ItemSelectorWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;

/**
 * Controller for the Version settings section.
 * Binds game and mod loader versions to the instance.
 */
public class VersionSettingsController {
    /**
     * Compared with the normalized software type; a Velocity server takes its version list from
     * the server version descriptors instead of the local base versions.
     */
    private static final String VELOCITY_TYPE = "VELOCITY";
    /**
     * Preferred selector heights, looked up by getPreferredSelectorHeight. They are needed because
     * showSelector shrinks a selector when space is tight, so its current height cannot be reused
     * as the target the next time it opens.
     */
    private static final int VERSION_SELECTOR_HEIGHT = 180;
    private static final int SERVER_SOFTWARE_SELECTOR_HEIGHT = 160;
    private static final int SERVER_BUILD_SELECTOR_HEIGHT = 170;
    private final Instance instance;
    /**
     * Used here only for the remote server type, version and build lookups.
     */
    private final InstanceFactory instanceFactory = new InstanceFactory();
    /**
     * Keyed by normalized software type. Entries are inserted sorted case-insensitively, so the
     * LinkedHashMap key order becomes the order of the software list.
     */
    private final Map<String, ServerSoftwareInfo> serverSoftwareInfos = new LinkedHashMap<>();
    /**
     * Keyed by game version id and replaced on each refreshServerVersions completion. While it is
     * empty, non-Velocity server versions are not filtered by support.
     */
    private final Map<String, InstanceFactory.ServerVersionDescriptor> serverVersionInfos = new LinkedHashMap<>();
    /**
     * Maps build numbers to display names for the build list currently shown; it is cleared
     * whenever that list is replaced or emptied.
     */
    private final Map<String, String> serverBuildDisplayNames = new LinkedHashMap<>();
    /**
     * The selectors and buttons stay null until getSettings runs, and the server ones stay null
     * for client instances, which is why most methods check them for null first.
     */
    private ItemSelectorWidget versionSelector;
    private ItemSelectorWidget serverSoftwareSelector;
    private ItemSelectorWidget serverBuildSelector;
    private IconButton versionButton;
    private IconButton serverSoftwareButton;
    private IconButton serverBuildButton;
    /**
     * Created only for client instances; server instances use the build selector instead.
     */
    private DropDownWidget<ModLoaderVersion> modLoaderVersionDropdown;
    private MountableButtonWidget versionWidget;
    /**
     * Screen the selectors are currently attached to. It is null after cleanupSelectors, and the
     * next addSelectorToCurrentScreen or ensureSelectorAttached sets it again.
     */
    private Screen selectorOwnerScreen;

    /**
     * The constant order must match the tab options "Release", "Snapshot", "Beta", "Alpha",
     * because the tab's onChange indexes values() by tab position.
     */
    private enum VersionFilterType {
        RELEASE, SNAPSHOT, BETA, ALPHA
    }

    /**
     * Its name is compared case-insensitively with GameVersion.getType(), so RELEASE matches a
     * version typed "release".
     */
    private VersionFilterType currentFilter = VersionFilterType.RELEASE;
    /**
     * Mutable map shared with the caller and written under the keys VERSION, SOFTWARE and BUILD.
     * When it is null, no remote updates are made.
     */
    private Map<String, String> remoteVariables;

    /**
     * Binds this controller to the remote variables map (shares mutable reference).
     */
    public void bindToRemoteVariables(Map<String, String> variables) {
        this.remoteVariables = variables;
        // Copies VERSION, SOFTWARE and BUILD into the instance. A blank or "latest" VERSION leaves
        // the version id unchanged.
        if (variables != null && instance != null) {
            String version = normalizeRemoteValue(variables.get("VERSION"));
            if (version != null && !"latest".equalsIgnoreCase(version)) {
                instance.setVersionId(version);
            }
            // The software value is trimmed, hyphens and spaces become underscores, and it is
            // upper-cased, so " neo-forge " becomes NEO_FORGE before it is used.
            String software = normalizeServerSoftwareType(variables.get("SOFTWARE"));
            if (instance.isServer()) {
                if (software != null) {
                    instance.setServerSoftwareType(software);
                }
                // For servers BUILD always overwrites the build number; a missing, blank, "latest"
                // or "Loading" value clears it to null.
                instance.setServerBuildNumber(normalizeServerBuildNumber(variables.get("BUILD")));
            } else if (software != null) {
                try {
                    // On a client, SOFTWARE must be a ModLoader constant name. Any other value
                    // makes valueOf throw, which is swallowed, so the current loader stays.
                    instance.setModLoader(beldavex.rebase.instance.loaders.ModLoader.valueOf(software));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    private MountableButtonWidget loaderVersionWidget;
    private MountableButtonWidget softwareWidget;

    public VersionSettingsController(Instance instance) {
        this.instance = instance;
    }

    /**
     * Rebuilds all widgets on every call and returns one Setting with four rows. cleanupSelectors
     * runs first so the selectors from a previous call are hidden and detached before the fields
     * are replaced.
     */
    public List<Setting> getSettings() {
        cleanupSelectors();

        Setting.Builder builder = new Setting.Builder("Game Version");

        TabSwitchWidget versionFilter = new TabSwitchWidget.Builder()
                .options(Arrays.asList("Release", "Snapshot", "Beta", "Alpha"))
                .onChange(index -> {
                    // The tab index is used directly as the enum ordinal, and the version list is
                    // then rebuilt for the new type.
                    currentFilter = VersionFilterType.values()[index];
                    updateVersionDropdown();
                })
                .size(200, 20)
                .build();
        MountableButtonWidget filterWidget = new MountableButtonWidget.Builder("Version Type")
                .description("Filter Minecraft versions by release type.")
                .addWidget(versionFilter)
                .build();
        builder.addRow("", true, 30, filterWidget);

        // Selectors start hidden and are attached to the current screen now; their button opens
        // them later through showSelector.
        versionSelector = new ItemSelectorWidget.Builder(ScreenManager.getInstance().getCurrentScreen())
                .size(200, VERSION_SELECTOR_HEIGHT)
                .emptyMessage("No versions")
                .build();
        versionSelector.hide();
        addSelectorToCurrentScreen(versionSelector);
        // The click lambda reads the versionButton field when clicked, after this assignment has
        // completed, so showSelector gets the built button.
        versionButton = new IconButton.Builder()
                .label(formatVersionButtonLabel())
                .centered(true)
                .size(200, 20)
                .onClick(() -> showSelector(versionSelector, versionButton))
                .build();
        // Wrapped in a SelectorLifecycleWidget so that cleaning up this row also tears down the
        // floating selectors.
        versionWidget = createLifecycleWidget("Minecraft Version",
                "Select the Minecraft version.",
                versionButton);
        builder.addRow("", true, 30, versionWidget);

        if (isServerInstance()) {
            String selectedType = normalizeServerSoftwareType(instance.getServerSoftwareType());
            serverSoftwareSelector = new ItemSelectorWidget.Builder(ScreenManager.getInstance().getCurrentScreen())
                    .size(200, SERVER_SOFTWARE_SELECTOR_HEIGHT)
                    .emptyMessage("No software")
                    .build();
            serverSoftwareSelector.hide();
            addSelectorToCurrentScreen(serverSoftwareSelector);
            // Seeds the list with only the current type so the selector and button show it before
            // the remote type list arrives.
            if (selectedType != null) {
                serverSoftwareSelector.addItem(formatServerSoftwareName(selectedType), selectedType, selectedType,
                        () -> applyServerSoftwareSelection(selectedType));
                serverSoftwareSelector.setSelectedItem(formatServerSoftwareName(selectedType));
            }
            serverSoftwareButton = new IconButton.Builder()
                    .label(formatServerSoftwareButtonLabel(selectedType))
                    .centered(true)
                    .size(200, 20)
                    .onClick(() -> showSelector(serverSoftwareSelector, serverSoftwareButton))
                    .build();
            softwareWidget = createLifecycleWidget("Server Software",
                    "Select server software.",
                    serverSoftwareButton);
        } else {
            List<beldavex.rebase.instance.loaders.ModLoader> modLoaders = Arrays.asList(beldavex.rebase.instance.loaders.ModLoader.values());
            DropDownWidget<beldavex.rebase.instance.loaders.ModLoader> loaderDropdown = new DropDownWidget.Builder<>(modLoaders)
                    .displayFunction(Enum::toString)
                    .selectedItem(instance.getModLoader())
                    .size(200, 20)
                    .build();
            // Stores the enum name as SOFTWARE and reloads the loader versions, because they
            // depend on the chosen loader.
            loaderDropdown.setOnSelectionChanged(loader -> {
                instance.setModLoader(loader);
                if (remoteVariables != null) {
                    remoteVariables.put("SOFTWARE", loader.name().toUpperCase(java.util.Locale.ROOT));
                }
                updateModLoaderVersions();
            });
            softwareWidget = createLifecycleWidget("Mod Loader",
                    "Select the mod loader.",
                    loaderDropdown);
        }
        builder.addRow("", true, 30, softwareWidget);

        if (isServerInstance()) {
            serverBuildSelector = new ItemSelectorWidget.Builder(ScreenManager.getInstance().getCurrentScreen())
                    .size(200, SERVER_BUILD_SELECTOR_HEIGHT)
                    .emptyMessage("No builds")
                    .build();
            serverBuildSelector.hide();
            addSelectorToCurrentScreen(serverBuildSelector);
            // The selector stays inactive until builds load, and the button's click checks this
            // flag, so the list cannot open while it is loading or empty.
            serverBuildSelector.active = false;
            serverBuildButton = new IconButton.Builder()
                    .label(formatServerBuildButtonLabel(instance.getServerBuildNumber()))
                    .centered(true)
                    .size(200, 20)
                    .onClick(() -> {
                        if (serverBuildSelector.active) {
                            showSelector(serverBuildSelector, serverBuildButton);
                        }
                    })
                    .build();
            loaderVersionWidget = createLifecycleWidget("Build",
                    "Select the server build.",
                    serverBuildButton);
        } else {
            // Starts empty and inactive; updateModLoaderVersions fills and enables it.
            modLoaderVersionDropdown = new DropDownWidget.Builder<ModLoaderVersion>(new ArrayList<>())
                    .displayFunction(ModLoaderVersion::getDisplayName)
                    .size(200, 20)
                    .build();
            modLoaderVersionDropdown.active = false;
            // The "Loading..." and "No versions available" placeholders carry an empty version
            // string, so choosing one never changes the instance's loader version.
            modLoaderVersionDropdown.setOnSelectionChanged(v -> {
                if (v != null && v.getVersion() != null && !v.getVersion().isEmpty()) {
                    this.instance.setModLoaderVersion(v.getVersion());
                    if (remoteVariables != null) {
                        remoteVariables.put("BUILD", "latest");
                    }
                }
            });
            loaderVersionWidget = createLifecycleWidget("Loader Version",
                    "Select the specific mod loader version.",
                    modLoaderVersionDropdown);
        }
        builder.addRow("", true, 30, loaderVersionWidget);

        // The version list is filled first. For servers, the software selector is then seeded from
        // any cached infos and the remote type list is requested. refreshServerVersions is also
        // called directly so versions load for the current type without waiting for the type list.
        updateVersionDropdown();
        if (isServerInstance()) {
            updateServerSoftwareDropdown();
            refreshServerSoftwareTypes();
            refreshServerVersions();
        }
        return List.of(builder.build());
    }

    /**
     * Only acts once getSettings has created the version selector. A Velocity server takes its own
     * path.
     */
    private void updateVersionDropdown() {
        if (versionSelector == null || instance == null) return;
        if (isVelocityServer()) {
            updateVelocityVersionDropdown();
            return;
        }

        // Local base versions are sorted newest first by release time, with versions lacking a
        // release time placed last. They are then filtered to the selected tab's type.
        List<beldavex.rebase.minecraft.GameVersion> allVersions = Rebase.get().getLocalBaseVersions().stream()
                .sorted(Comparator.comparing(beldavex.rebase.minecraft.GameVersion::getReleaseTime,
                        Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());

        List<beldavex.rebase.minecraft.GameVersion> filtered = allVersions.stream()
                .filter(v -> v.getType().equalsIgnoreCase(currentFilter.name()))
                .collect(Collectors.toList());
        // Server versions are also limited to those the remote descriptors mark as supported, but
        // only once descriptors have loaded.
        if (isServerInstance() && !serverVersionInfos.isEmpty()) {
            filtered = filtered.stream()
                    .filter(this::isVersionSupportedForSelectedSoftware)
                    .collect(Collectors.toList());
        }

        // otherType is true when the instance's version exists but belongs to a different tab.
        // Example: with a snapshot id on the Release tab, releases are listed with none selected,
        // and the button keeps the snapshot id.
        beldavex.rebase.minecraft.GameVersion preferredVersion = resolvePreferredVersion(filtered, allVersions);
        boolean otherType = allVersions.stream().anyMatch(v -> v.getId().equals(instance.getVersionId())
                && !v.getType().equalsIgnoreCase(currentFilter.name()));
        setVersionSelectorItems(filtered, otherType ? null : preferredVersion);
        if (otherType && versionButton != null) {
            versionButton.setMessage(instance.getVersionId());
        }
        // Otherwise the preferred version is written to the instance and to VERSION. This replaces
        // the instance's version whenever its current one is not in the filtered list.
        if (preferredVersion != null && !otherType) {
            instance.setVersionId(preferredVersion.getId());
            if (remoteVariables != null) {
                remoteVariables.put("VERSION", preferredVersion.getId());
            }
        }

        // With no supported version, a server is left without a version or build: VERSION is
        // removed, BUILD becomes "latest", and no build lookup is started.
        if (isServerInstance()) {
            if (filtered.isEmpty()) {
                setVersionSelectorItems(List.of(), null);
                instance.setServerBuildNumber(null);
                if (remoteVariables != null) {
                    remoteVariables.remove("VERSION");
                    remoteVariables.put("BUILD", "latest");
                }
                if (versionWidget != null) {
                    versionWidget.setHiddenText("No supported versions");
                }
                if (serverBuildSelector != null) {
                    setServerBuildSelectorItems(List.of(), null);
                    serverBuildSelector.active = false;
                }
                if (loaderVersionWidget != null) {
                    loaderVersionWidget.setHiddenText("No builds");
                }
                return;
            }
            if (versionWidget != null) {
                versionWidget.setHiddenText("");
            }
            refreshServerBuilds();
        } else {
            updateModLoaderVersions();
        }
    }

    /**
     * Applies only to client instances once the loader dropdown exists.
     */
    private void updateModLoaderVersions() {
        if (versionSelector == null || instance == null) return;
        if (isServerInstance()) return;
        if (modLoaderVersionDropdown == null) return;
        beldavex.rebase.instance.loaders.ModLoader selectedLoader = instance.getModLoader();
        String mcVersion = instance.getVersionId();

        // Vanilla, or a missing game version, has no loader versions, so the dropdown is emptied
        // and disabled.
        if (selectedLoader == beldavex.rebase.instance.loaders.ModLoader.VANILLA || mcVersion == null || mcVersion.isEmpty()) {
            modLoaderVersionDropdown.setItems(java.util.List.of(), null);
            modLoaderVersionDropdown.active = false;
            if (loaderVersionWidget != null) {
                loaderVersionWidget.setHiddenText("Not applicable");
            }
            return;
        }

        // A disabled placeholder is shown while the list is fetched.
        ModLoaderVersion loadingPlaceholder = new ModLoaderVersion(selectedLoader, "Loading...", "");
        modLoaderVersionDropdown.setItems(java.util.List.of(loadingPlaceholder), loadingPlaceholder);
        modLoaderVersionDropdown.active = false;
        if (loaderVersionWidget != null) {
            loaderVersionWidget.setHiddenText("");
        }

        // The fetch runs on the common pool, and its result is applied through the ScreenManager
        // executor, where the widgets are updated.
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> Rebase.get().getModLoaderVersions(selectedLoader, mcVersion))
                .thenAcceptAsync(versions -> {
                    // Ignore results that arrive after the loader or game version changed
                    if (instance.getModLoader() != selectedLoader) return;
                    if (!instance.getVersionId().equals(mcVersion)) return;

                    if (versions != null && !versions.isEmpty()) {
                        String currentVersion = this.instance.getModLoaderVersion();
                        // Keeps the instance's current loader version when it is listed; otherwise
                        // the first entry returned is used.
                        ModLoaderVersion selected = versions.stream()
                                .filter(v -> v.getVersion().equals(currentVersion))
                                .findFirst()
                                .orElse(versions.isEmpty() ? null : versions.getFirst());

                        modLoaderVersionDropdown.setItems(versions, selected);
                        modLoaderVersionDropdown.active = true;
                        if (selected != null) {
                            // Writing the chosen entry back makes the instance hold a version that
                            // is actually in the dropdown.
                            this.instance.setModLoaderVersion(selected.getVersion());
                        }
                    } else {
                        ModLoaderVersion emptyPlaceholder = new ModLoaderVersion(selectedLoader, "No versions available", "");
                        modLoaderVersionDropdown.setItems(java.util.List.of(emptyPlaceholder), emptyPlaceholder);
                        modLoaderVersionDropdown.active = false;
                    }
                }, ScreenManager.getInstance()::execute);
    }

    private boolean isServerInstance() {
        return instance != null && instance.isServer();
    }

    /**
     * Lists the cached software types and puts the instance's type at the front if it is absent.
     * Example: cached FABRIC and PAPER with type "purpur" gives PURPUR, FABRIC, PAPER.
     */
    private void updateServerSoftwareDropdown() {
        if (!isServerInstance() || serverSoftwareSelector == null) {
            return;
        }
        String selectedType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        List<String> options = new ArrayList<>(serverSoftwareInfos.keySet());
        if (selectedType != null && !options.contains(selectedType)) {
            options.addFirst(selectedType);
        }
        setServerSoftwareSelectorItems(options, selectedType);
    }

    /**
     * A failed lookup becomes an empty map, and an empty result keeps the previously cached infos.
     */
    private void refreshServerSoftwareTypes() {
        if (!isServerInstance() || serverSoftwareSelector == null) {
            return;
        }
        if (softwareWidget != null) {
            softwareWidget.setHiddenText("Refreshing");
        }
        instanceFactory.getServerTypes()
                .exceptionally(ignored -> Map.of())
                .thenAcceptAsync(infos -> {
                    if (!infos.isEmpty()) {
                        serverSoftwareInfos.clear();
                        infos.values().stream()
                                .sorted(Comparator.comparing(InstanceFactory.ServerTypeDescriptor::type, String.CASE_INSENSITIVE_ORDER))
                                .forEach(info -> serverSoftwareInfos.put(info.type(),
                                        new ServerSoftwareInfo(info.type(), info.categories(), info.compatibility())));
                    }
                    if (softwareWidget != null) {
                        softwareWidget.setHiddenText("");
                    }
                    updateServerSoftwareDropdown();
                    // Reapplying the current type pushes its categories and compatibility into the
                    // instance and starts a version refresh.
                    applyServerSoftwareSelection(normalizeServerSoftwareType(instance.getServerSoftwareType()));
                }, ScreenManager.getInstance()::execute);
    }

    /**
     * Null or blank types are ignored. A type without cached info only sets the type name on the
     * instance. The version list is refreshed afterwards because supported versions depend on the
     * software.
     */
    private void applyServerSoftwareSelection(String type) {
        String normalizedType = normalizeServerSoftwareType(type);
        if (normalizedType == null) {
            return;
        }
        ServerSoftwareInfo info = serverSoftwareInfos.get(normalizedType);
        if (info != null) {
            instance.applyServerSoftware(normalizedType, info.categories(), info.compatibility());
        } else {
            instance.setServerSoftwareType(normalizedType);
        }
        if (remoteVariables != null) {
            remoteVariables.put("SOFTWARE", normalizedType);
        }
        if (serverSoftwareButton != null) {
            serverSoftwareButton.setMessage(formatServerSoftwareName(normalizedType));
        }
        refreshServerVersions();
    }

    /**
     * Needs a server instance with a software type.
     */
    private void refreshServerVersions() {
        if (!isServerInstance()) {
            return;
        }
        String serverType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        if (serverType == null || serverType.isBlank()) {
            return;
        }
        if (versionWidget != null) {
            versionWidget.setHiddenText("Refreshing");
        }
        // A failed lookup becomes an empty map. Replacing the cache with it means non-Velocity
        // lists are no longer filtered by support, and a Velocity list becomes empty.
        instanceFactory.getServerVersions(serverType)
                .exceptionally(ignored -> Map.of())
                .thenAcceptAsync(versions -> {
                    serverVersionInfos.clear();
                    serverVersionInfos.putAll(versions);
                    if (versionWidget != null) {
                        versionWidget.setHiddenText("");
                    }
                    updateVersionDropdown();
                }, ScreenManager.getInstance()::execute);
    }

    /**
     * Without a software type or a game version, the build is cleared and BUILD falls back to
     * "latest".
     */
    private void refreshServerBuilds() {
        if (!isServerInstance() || serverBuildSelector == null) {
            return;
        }
        String serverType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        String mcVersion = normalizeRemoteValue(instance.getVersionId());
        if (serverType == null || mcVersion == null) {
            setServerBuildSelectorItems(List.of(), null);
            serverBuildSelector.active = false;
            instance.setServerBuildNumber(null);
            if (loaderVersionWidget != null) {
                loaderVersionWidget.setHiddenText("No builds");
            }
            if (remoteVariables != null) {
                remoteVariables.put("BUILD", "latest");
            }
            return;
        }

        serverBuildSelector.active = false;
        // The "Loading" placeholder normalizes to null, so even if it is chosen it never becomes a
        // build number.
        setServerBuildSelectorItems(List.of("Loading"), "Loading");
        if (loaderVersionWidget != null) {
            loaderVersionWidget.setHiddenText("");
        }
        instanceFactory.getServerBuilds(serverType, mcVersion)
                .exceptionally(ignored -> List.of())
                .thenAcceptAsync(builds -> {
                    // Drops the result if the software type or game version changed while the
                    // lookup ran, so a slow reply cannot overwrite a newer choice.
                    if (!Objects.equals(normalizeServerSoftwareType(instance.getServerSoftwareType()), serverType)) {
                        return;
                    }
                    if (!Objects.equals(instance.getVersionId(), mcVersion)) {
                        return;
                    }
                    if (builds.isEmpty()) {
                        serverBuildDisplayNames.clear();
                        setServerBuildSelectorItems(List.of(), null);
                        serverBuildSelector.active = false;
                        if (loaderVersionWidget != null) {
                            loaderVersionWidget.setHiddenText("No builds");
                        }
                        instance.setServerBuildNumber(null);
                        if (remoteVariables != null) {
                            remoteVariables.put("BUILD", "latest");
                        }
                        return;
                    }

                    // Display names are stored before the selector is filled so its labels can
                    // resolve them.
                    serverBuildDisplayNames.clear();
                    builds.forEach(build -> serverBuildDisplayNames.put(build.buildNumber(), build.displayName()));
                    List<String> items = builds.stream()
                            .map(InstanceFactory.ServerBuildDescriptor::buildNumber)
                            .toList();
                    String selectedBuild = resolvePreferredBuild(mcVersion, items);
                    setServerBuildSelectorItems(items, selectedBuild);
                    serverBuildSelector.active = true;
                    instance.setServerBuildNumber(normalizeServerBuildNumber(selectedBuild));
                    if (remoteVariables != null) {
                        remoteVariables.put("BUILD", selectedBuild != null ? selectedBuild : "latest");
                    }
                    if (loaderVersionWidget != null) {
                        loaderVersionWidget.setHiddenText(selectedBuild == null ? "Latest build" : "");
                    }
                }, ScreenManager.getInstance()::execute);
    }

    /**
     * Version ids without a descriptor count as unsupported.
     */
    private boolean isVersionSupportedForSelectedSoftware(beldavex.rebase.minecraft.GameVersion version) {
        if (version == null) {
            return false;
        }
        InstanceFactory.ServerVersionDescriptor descriptor = serverVersionInfos.get(version.getId());
        return descriptor != null && descriptor.supported();
    }

    /**
     * Keeps the instance's version if it is listed. Otherwise it takes the listed version nearest
     * to it in the release-sorted full list, and falls back to the newest listed version. Example:
     * with all versions [A, B, C, D], current C and filtered [A, D], the distances are 2 and 1, so
     * D is chosen.
     */
    private beldavex.rebase.minecraft.GameVersion resolvePreferredVersion(List<beldavex.rebase.minecraft.GameVersion> filtered,
                                                                          List<beldavex.rebase.minecraft.GameVersion> allVersions) {
        if (filtered.isEmpty()) {
            return null;
        }
        beldavex.rebase.minecraft.GameVersion current = allVersions.stream()
                .filter(v -> v.getId().equals(instance.getVersionId()))
                .findFirst()
                .orElse(null);
        if (current != null && filtered.stream().anyMatch(v -> v.getId().equals(current.getId()))) {
            return current;
        }
        if (current != null) {
            // Pick the filtered version closest in release order to the current one
            int currentIndex = allVersions.indexOf(current);
            if (currentIndex >= 0) {
                beldavex.rebase.minecraft.GameVersion closest = filtered.stream()
                        .min(Comparator.comparingInt(version -> Math.abs(allVersions.indexOf(version) - currentIndex)))
                        .orElse(null);
                if (closest != null) {
                    return closest;
                }
            }
        }
        return filtered.getFirst();
    }

    /**
     * Prefers the instance's current build, then the descriptor's latest build, then the first
     * build returned. Example: with items ["120","119"], no current build and latestBuild "119",
     * "119" is chosen.
     */
    private String resolvePreferredBuild(String mcVersion, List<String> items) {
        if (items.isEmpty()) {
            return null;
        }
        String currentBuild = normalizeServerBuildNumber(instance.getServerBuildNumber());
        if (currentBuild != null && items.contains(currentBuild)) {
            return currentBuild;
        }
        InstanceFactory.ServerVersionDescriptor versionDescriptor = serverVersionInfos.get(mcVersion);
        String latestBuild = versionDescriptor != null ? normalizeServerBuildNumber(versionDescriptor.latestBuild()) : null;
        if (latestBuild != null && items.contains(latestBuild)) {
            return latestBuild;
        }
        return items.getFirst();
    }

    /**
     * Blank, "latest" and "Loading" all mean no specific build, so they become null; any other
     * value is trimmed.
     */
    private String normalizeServerBuildNumber(String build) {
        if (build == null || build.isBlank() || "latest".equalsIgnoreCase(build) || "Loading".equalsIgnoreCase(build)) {
            return null;
        }
        return build.trim();
    }

    /**
     * No build shows "Latest"; a known build shows its display name, and an unknown one shows the
     * raw number.
     */
    private String formatServerBuildName(String build) {
        String normalized = normalizeServerBuildNumber(build);
        if (normalized == null) {
            return "Latest";
        }
        return serverBuildDisplayNames.getOrDefault(normalized, normalized);
    }

    /**
     * Some types have fixed spellings. Any other type is title-cased per underscore part with
     * empty parts dropped, so "SPONGE__VANILLA" becomes "Sponge Vanilla".
     */
    private String formatServerSoftwareName(String type) {
        String normalized = normalizeServerSoftwareType(type);
        if (normalized == null) {
            return "Unknown";
        }
        return switch (normalized) {
            case "ASPAPER" -> "AsPaper";
            case "BUNGEECORD" -> "BungeeCord";
            case "CRAFTBUKKIT" -> "CraftBukkit";
            case "DIVINEMC" -> "DivineMC";
            case "LEGACY_FABRIC" -> "Legacy Fabric";
            case "LOOHP_LIMBO" -> "Loohp Limbo";
            case "NANOLIMBO" -> "NanoLimbo";
            case "NEOFORGE" -> "NeoForge";
            default -> java.util.Arrays.stream(normalized.split("_"))
                    .filter(part -> !part.isBlank())
                    .map(part -> part.substring(0, 1).toUpperCase(java.util.Locale.ROOT)
                            + part.substring(1).toLowerCase(java.util.Locale.ROOT))
                    .collect(java.util.stream.Collectors.joining(" "));
        };
    }

    /**
     * Returns null for null or blank input; otherwise the value is trimmed, hyphens and spaces
     * become underscores, and it is upper-cased. Example: " paper-mc " becomes "PAPER_MC".
     */
    private String normalizeServerSoftwareType(String value) {
        String normalized = normalizeRemoteValue(value);
        if (normalized == null) {
            return null;
        }
        return normalized
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(java.util.Locale.ROOT);
    }

    private boolean isVelocityServer() {
        return VELOCITY_TYPE.equals(normalizeServerSoftwareType(instance.getServerSoftwareType()));
    }

    /**
     * Builds the list from the supported descriptors, newest created first. The release-type tab
     * is not applied here.
     */
    private void updateVelocityVersionDropdown() {
        List<beldavex.rebase.minecraft.GameVersion> filtered = serverVersionInfos.values().stream()
                .filter(version -> version != null && version.supported())
                .map(this::toSyntheticGameVersion)
                .sorted(Comparator.comparing(beldavex.rebase.minecraft.GameVersion::getReleaseTime,
                        Comparator.nullsLast(Comparator.reverseOrder())))
                .toList();

        beldavex.rebase.minecraft.GameVersion preferredVersion = resolvePreferredVelocityVersion(filtered);
        setVersionSelectorItems(filtered, preferredVersion);
        if (preferredVersion != null) {
            instance.setVersionId(preferredVersion.getId());
            if (remoteVariables != null) {
                remoteVariables.put("VERSION", preferredVersion.getId());
            }
        }

        // The instance's build is only cleared once descriptors have loaded. An empty cache before
        // the first reply therefore leaves the saved build and VERSION untouched.
        if (filtered.isEmpty()) {
            setVersionSelectorItems(List.of(), null);
            if (!serverVersionInfos.isEmpty()) {
                instance.setServerBuildNumber(null);
                serverBuildDisplayNames.clear();
                if (remoteVariables != null) {
                    remoteVariables.remove("VERSION");
                    remoteVariables.put("BUILD", "latest");
                }
            }
            if (versionWidget != null) {
                versionWidget.setHiddenText("No supported versions");
            }
            if (serverBuildSelector != null) {
                setServerBuildSelectorItems(List.of(), null);
                serverBuildSelector.active = false;
            }
            if (loaderVersionWidget != null) {
                loaderVersionWidget.setHiddenText("No builds");
            }
            return;
        }

        if (versionWidget != null) {
            versionWidget.setHiddenText("");
        }
        refreshServerBuilds();
    }

    /**
     * Wraps a descriptor so the version selector can show it: both the id and the name are the
     * descriptor's version, the type is the current filter, and the release time is the
     * descriptor's creation time.
     */
    private beldavex.rebase.minecraft.GameVersion toSyntheticGameVersion(InstanceFactory.ServerVersionDescriptor descriptor) {
        beldavex.rebase.minecraft.GameVersion version = new beldavex.rebase.minecraft.GameVersion(
                descriptor.version(),
                currentFilter.name(),
                descriptor.version(),
                instance.getModLoader(),
                "",
                null);
        version.setReleaseTime(descriptor.created());
        return version;
    }

    /**
     * Keeps the trimmed current version id if it is listed; otherwise the newest entry is chosen.
     */
    private beldavex.rebase.minecraft.GameVersion resolvePreferredVelocityVersion(List<beldavex.rebase.minecraft.GameVersion> filtered) {
        if (filtered.isEmpty()) {
            return null;
        }
        String currentVersion = normalizeRemoteValue(instance.getVersionId());
        if (currentVersion != null) {
            beldavex.rebase.minecraft.GameVersion exact = filtered.stream()
                    .filter(version -> currentVersion.equals(version.getId()))
                    .findFirst()
                    .orElse(null);
            if (exact != null) {
                return exact;
            }
        }
        return filtered.getFirst();
    }

    /**
     * Items are labelled and selected by version id, and each item's action captures its own
     * version. A null selection shows "Select Version" on the button.
     */
    private void setVersionSelectorItems(List<beldavex.rebase.minecraft.GameVersion> versions,
                                         beldavex.rebase.minecraft.GameVersion selectedVersion) {
        versionSelector.clearItems();
        for (beldavex.rebase.minecraft.GameVersion version : versions) {
            String label = version.getId();
            versionSelector.addItem(label, null, version.getType(), () -> applyVersionSelection(version));
        }
        versionSelector.setSelectedItem(selectedVersion != null ? selectedVersion.getId() : null);
        if (versionButton != null) {
            versionButton.setMessage(selectedVersion != null ? selectedVersion.getId() : "Select Version");
        }
    }

    /**
     * Only the dependent list is refreshed: builds for a server, loader versions for a client. The
     * version list itself is not rebuilt.
     */
    private void applyVersionSelection(beldavex.rebase.minecraft.GameVersion version) {
        if (version == null) {
            return;
        }
        instance.setVersionId(version.getId());
        if (remoteVariables != null) {
            remoteVariables.put("VERSION", version.getId());
        }
        if (versionButton != null) {
            versionButton.setMessage(version.getId());
        }
        if (isServerInstance()) {
            refreshServerBuilds();
        } else {
            updateModLoaderVersions();
        }
    }

    /**
     * Items are labelled by display name, so the selection must also be set by display name.
     */
    private void setServerSoftwareSelectorItems(List<String> options, String selectedType) {
        serverSoftwareSelector.clearItems();
        for (String option : options) {
            String label = formatServerSoftwareName(option);
            serverSoftwareSelector.addItem(label, option, option, () -> applyServerSoftwareSelection(option));
        }
        serverSoftwareSelector.setSelectedItem(selectedType != null ? formatServerSoftwareName(selectedType) : null);
        if (serverSoftwareButton != null) {
            serverSoftwareButton.setMessage(formatServerSoftwareButtonLabel(selectedType));
        }
    }

    /**
     * The "Loading" placeholder is labelled "Latest" in the list, because it normalizes to null,
     * while the button still reads "Loading".
     */
    private void setServerBuildSelectorItems(List<String> builds, String selectedBuild) {
        serverBuildSelector.clearItems();
        for (String build : builds) {
            String label = formatServerBuildName(build);
            serverBuildSelector.addItem(label, build, build, () -> applyServerBuildSelection(build));
        }
        serverBuildSelector.setSelectedItem(selectedBuild != null ? formatServerBuildName(selectedBuild) : null);
        if (serverBuildButton != null) {
            serverBuildButton.setMessage(formatServerBuildButtonLabel(selectedBuild));
        }
    }

    /**
     * Null or "latest" clears the instance's build number, while BUILD receives the raw value, or
     * "latest" for null.
     */
    private void applyServerBuildSelection(String build) {
        instance.setServerBuildNumber(normalizeServerBuildNumber(build));
        if (remoteVariables != null) {
            remoteVariables.put("BUILD", build != null ? build : "latest");
        }
        if (serverBuildButton != null) {
            serverBuildButton.setMessage(formatServerBuildButtonLabel(build));
        }
    }

    /**
     * Opens the selector below the button unless there is too little room there and more room
     * above. Example: on a 240-high screen, a button at y 200 with height 20 and a preferred
     * height of 180 gives 18 pixels below and 198 above, so the selector opens at y 18 with height
     * 180.
     */
    private void showSelector(ItemSelectorWidget selector, IconButton button) {
        if (selector == null || button == null) {
            return;
        }
        ensureSelectorAttached(selector);
        hideOtherSelectors(selector);
        int preferredHeight = getPreferredSelectorHeight(selector);
        int minHeight = 42;
        int gap = 2;
        Screen screen = selectorOwnerScreen != null ? selectorOwnerScreen : ScreenManager.getInstance().getCurrentScreen();
        // Without a screen the height counts as unlimited, so the selector always opens below at
        // its preferred height.
        int screenHeight = screen != null ? screen.getHeight() : Integer.MAX_VALUE;
        int belowY = button.getY() + button.getHeight() + gap;
        int availableBelow = screenHeight - belowY;
        int availableAbove = button.getY() - gap;
        int targetHeight = preferredHeight;
        int targetY = belowY;
        // Open upwards when there is not enough room below and more room above
        if (availableBelow < preferredHeight && availableAbove > availableBelow) {
            // When opening upwards, the height is shrunk to fit the space above, but never below
            // minHeight.
            targetHeight = availableAbove < preferredHeight ? Math.max(minHeight, availableAbove) : preferredHeight;
            targetY = Math.max(0, button.getY() - targetHeight - gap);
        } else if (availableBelow < preferredHeight) {
            targetHeight = Math.max(minHeight, availableBelow);
        }
        selector.setHeight(targetHeight);
        selector.show(button.getX(), targetY);
    }

    /**
     * Matches selectors by identity against the three fields; any other selector keeps its current
     * height.
     */
    private int getPreferredSelectorHeight(ItemSelectorWidget selector) {
        if (selector == versionSelector) {
            return VERSION_SELECTOR_HEIGHT;
        }
        if (selector == serverSoftwareSelector) {
            return SERVER_SOFTWARE_SELECTOR_HEIGHT;
        }
        if (selector == serverBuildSelector) {
            return SERVER_BUILD_SELECTOR_HEIGHT;
        }
        return selector.getHeight();
    }

    /**
     * Moves the selector off the previous owner screen when the current screen is different, then
     * records the current screen as owner.
     */
    private void addSelectorToCurrentScreen(ItemSelectorWidget selector) {
        if (selector == null) {
            return;
        }
        Screen screen = ScreenManager.getInstance().getCurrentScreen();
        if (screen == null) {
            return;
        }
        if (selectorOwnerScreen != null && selectorOwnerScreen != screen && selectorOwnerScreen.widgets.contains(selector)) {
            selectorOwnerScreen.remove(selector);
        }
        selectorOwnerScreen = screen;
        if (!screen.widgets.contains(selector)) {
            screen.addDrawableChild(selector);
        }
    }

    /**
     * Reattaches the selector when the current screen differs from the recorded owner or no longer
     * holds it, for example if the screen changed after getSettings.
     */
    private void ensureSelectorAttached(ItemSelectorWidget selector) {
        Screen screen = ScreenManager.getInstance().getCurrentScreen();
        if (screen == null) {
            return;
        }
        if (selectorOwnerScreen == screen && screen.widgets.contains(selector)) {
            return;
        }
        if (selectorOwnerScreen != null && selectorOwnerScreen.widgets.contains(selector)) {
            selectorOwnerScreen.remove(selector);
        }
        selectorOwnerScreen = screen;
        screen.addDrawableChild(selector);
    }

    /**
     * Keeps at most one of the three selectors open at a time.
     */
    private void hideOtherSelectors(ItemSelectorWidget activeSelector) {
        for (ItemSelectorWidget selector : Arrays.asList(versionSelector, serverSoftwareSelector, serverBuildSelector)) {
            if (selector != null && selector != activeSelector && selector.isOpen()) {
                selector.hide();
            }
        }
    }

    /**
     * The row is built from a CopyOnWriteArrayList holding the single mounted widget.
     */
    private MountableButtonWidget createLifecycleWidget(String name, String description, beldavex.rescreen.ui.widgets.AnimatedWidget widget) {
        return new SelectorLifecycleWidget(name, description,
                new java.util.concurrent.CopyOnWriteArrayList<>(java.util.List.of(widget)));
    }

    /**
     * Hides and detaches all three selectors from their owner screen. The fields keep their
     * references until the next getSettings call replaces them.
     */
    private void cleanupSelectors() {
        for (ItemSelectorWidget selector : Arrays.asList(versionSelector, serverSoftwareSelector, serverBuildSelector)) {
            if (selector != null) {
                selector.hide();
                if (selectorOwnerScreen != null && selectorOwnerScreen.widgets.contains(selector)) {
                    selectorOwnerScreen.remove(selector);
                }
            }
        }
        selectorOwnerScreen = null;
    }

    /**
     * Row widget whose cleanup tears down all of the controller's floating selectors, so cleaning
     * up any one of the lifecycle rows removes all three.
     */
    public class SelectorLifecycleWidget extends MountableButtonWidget {
        private SelectorLifecycleWidget(String name, String description,
                                        java.util.concurrent.CopyOnWriteArrayList<beldavex.rescreen.ui.widgets.AnimatedWidget> mountedWidgets) {
            super(name, null, description, mountedWidgets, null);
        }

        @Override
        public void cleanup() {
            VersionSettingsController.this.cleanupSelectors();
        }
    }

    /**
     * Shows the trimmed version id, or "Select Version" when the id is blank.
     */
    private String formatVersionButtonLabel() {
        String version = normalizeRemoteValue(instance.getVersionId());
        return version != null ? version : "Select Version";
    }

    /**
     * Shows the formatted type, or "Select Software" when the type is null or blank.
     */
    private String formatServerSoftwareButtonLabel(String type) {
        return normalizeServerSoftwareType(type) != null ? formatServerSoftwareName(type) : "Select Software";
    }

    /**
     * String.valueOf turns null into "null", so a null build passes the check and falls through to
     * "Latest".
     */
    private String formatServerBuildButtonLabel(String build) {
        if ("Loading".equalsIgnoreCase(String.valueOf(build))) {
            return "Loading";
        }
        return build != null ? formatServerBuildName(build) : "Latest";
    }

    /**
     * Trims the value and maps null or blank to null, so callers only need a null check.
     */
    private String normalizeRemoteValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Keeps the parts of a remote type descriptor that applyServerSoftware needs.
     */
    private record ServerSoftwareInfo(String type, List<String> categories, List<String> compatibility) {
    }
}
