/*
 * Lists an instance's installed resources and keeps the list in step with resource events for that
 * instance. The constructor registers the listener and calls reload, which marks the model as
 * loading and asks the manager for the resources. The resulting LOAD_COMPLETED or LOAD_FAILED
 * event refills the model on the screen thread, and rebuild redraws one row per resource. Row
 * actions such as enable, update and delete go through the resource or update manager. The owner
 * must call close to unregister the listener.
 */
package beldavex.rebase.ui.screens.resources;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.feature.ResourceCollectionFeature;
import beldavex.rebase.feature.FeatureResolver;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.InstanceResourceManager;
import beldavex.rebase.resource.ResourceEvent;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.ResourceViewModel;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.ui.screens.instance.InstanceDetailsScreen;
import beldavex.rebase.ui.widgets.resources.ResourceWidget;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.Notification;

/**
 * The resources installed in an instance, as a view of its details screen: one row per file (a {@link ResourceWidget}
 * over the instance's {@link ResourceViewModel}, filled from {@link InstanceResourceManager}) whose switch enables or
 * disables it, whose update button (shown once an update check found a newer version) updates it, and whose click
 * offers to view it at its provider or delete it. The toolbar opens the providers' browser for the instance, applies
 * a saved resource preset, checks for updates and reloads the list. The list follows the instance's resource events
 * while the view lives; the screen showing it calls {@link #close()} when it goes.
 */
public class InstanceResourcesView extends Container {
    /**
     * Parent for the screens this view opens and host of its context menu.
     */
    private final ReScreen screen;
    private final Instance instance;
    private final ResourceViewModel model;
    private final InstanceResourceManager manager = Rebase.get().getResourceManager();
    /**
     * Kept in a field so close removes the same listener object the constructor added.
     */
    private final ResourceStateManager.ResourceChangeListener listener = this::onResourceChanged;
    /**
     * Kept so its label can read "Checking" during an update check.
     */
    private final IconButton checkButton;
    private final List<AnimatedWidget> toolbar;

    public InstanceResourcesView(ReScreen screen, Instance instance, int width, int height) {
        super(0, 0, width, height);
        this.screen = screen;
        this.instance = instance;
        this.model = new ResourceViewModel(instance);
        layout(new ManagedLayout()).columns(1).padding(5).scrolling(true);
        IconButton browse = new IconButton.Builder().label("Browse").imagePath("download.png").size(70, 18).onClick(this::browse).build();
        checkButton = new IconButton.Builder().label("Updates").imagePath("update.png").size(70, 18).onClick(this::checkForUpdates).build();
        IconButton reload = new IconButton.Builder().label("Reload").imagePath("reload.png").size(70, 18).onClick(this::reload).build();
        ResourceCollectionFeature presets = FeatureResolver.resolve(instance, ResourceCollectionFeature.class);
        // The Preset button appears only when the instance's backend offers resource collections.
        toolbar = presets == null ? List.of(browse, checkButton, reload) : List.of(browse,
                new IconButton.Builder().label("Preset").imagePath("download.png").size(60, 18).onClick(() -> applyPreset(presets)).build(),
                checkButton, reload);
        // Registered before reload, so the events of the first load reach this view.
        Rebase.get().getResourceStateManager().addListener(instance, listener);
        reload();
    }

    /** This view with its toolbar, as the details screen's views take them. */
    public InstanceDetailsScreen.ViewComponents components() {
        return new InstanceDetailsScreen.ViewComponents(this, toolbar);
    }

    /** Stops following the instance's resource events. */
    public void close() {
        Rebase.get().getResourceStateManager().removeListener(instance, listener);
    }

    /** Reads the instance's resources again; the list shows them when they are loaded. */
    public void reload() {
        // The list is not redrawn here; the load event that follows redraws it.
        model.setGlobalLoadState(ResourceViewModel.LoadState.LOADING, null);
        manager.getResources(instance);
    }

    private void onResourceChanged(ResourceEvent event) {
        // Events may come from other threads, so each one is handled on the screen thread.
        ScreenManager.getInstance().execute(() -> {
            switch (event.type()) {
                case LOAD_COMPLETED -> {
                    // A completed load replaces the whole content of the model.
                    model.clear();
                    model.addResources(event.resources());
                    model.setGlobalLoadState(ResourceViewModel.LoadState.LOADED, null);
                    rebuild();
                }
                case LOAD_FAILED -> {
                    // The error text set here is what rebuild shows when no resources are loaded.
                    model.setGlobalLoadState(ResourceViewModel.LoadState.ERROR, "Could not read the resources of " + instance.getName());
                    rebuild();
                }
                case REMOVED -> {
                    // Removed by file name, so only that resource's row goes.
                    model.removeResource(event.resource().getFileName());
                    rebuild();
                }
                // A resource was installed, updated or removed elsewhere: the cached list is gone, read it again
                case UPDATED -> { if (event.resource() == null) reload(); }
                // Other event types are ignored.
                default -> { }
            }
        });
    }

    private void rebuild() {
        clearWidgets();
        // Sorted by type in enum order, then by lower-cased name; e.g. two mods named "beta" and
        // "Alpha" come as Alpha, then beta.
        List<InstanceResource> resources = model.getLoadedResources().stream()
                .sorted(Comparator.comparing((InstanceResource r) -> r.getType().ordinal())
                        .thenComparing(r -> r.getName().toLowerCase()))
                .toList();
        if (resources.isEmpty()) {
            // With no rows, the error text shows after a failed load and a prompt to browse shows
            // otherwise.
            String message = model.getGlobalLoadState() == ResourceViewModel.LoadState.ERROR ? model.getGlobalErrorMessage()
                    : "No resources installed. Browse to add some.";
            addWidget(new IconMessage(0, 0, 64, 64, message, "download.png"));
        }
        for (InstanceResource resource : resources) {
            ResourceWidget<InstanceResource> row = new ResourceWidget<>(resource, adapter);
            row.setHeight(32);
            addWidget(row);
        }
        updateWidgetPositions();
    }

    private void browse() {
        // Plugins are browsed only for an instance that supports plugins but not mods; every other
        // instance browses mods.
        ResourceType type = instance.supportsMods() || !instance.supportsPlugins() ? ResourceType.MOD : ResourceType.PLUGIN;
        ScreenManager.getInstance().setScreen(new ResourceBrowserScreen(screen, instance, type, instance.isServer()));
    }

    /** Picks a saved preset, shows its plan for this instance and, on Apply, installs it with its progress and result. */
    private void applyPreset(ResourceCollectionFeature feature) {
        // Presets come from the user's saved resource lists, not from the backend.
        List<ResourceList> presets = Rebase.get().getResourceListManager().getResourceLists();
        if (presets.isEmpty()) {
            new Notification("No Presets", "Create one in Settings, Presets", Notification.Type.WARN);
            return;
        }
        PopupWidget popup = new PopupWidget.Builder("Apply Preset").setResizable(false).build();
        popup.setWidth(360);
        IconButton apply = new IconButton.Builder().label("Apply").imagePath("download.png").size(70, 18).build();
        DropDownWidget<ResourceList> choice = new DropDownWidget.Builder<>(presets).displayFunction(list -> list.name).size(200, 18).build();
        // The dropdown and Apply button, kept as the popup's top row each time showLines redraws
        // it.
        List<AnimatedWidget> top = List.of(choice, apply);
        // Each new choice plans again, which turns Apply off until the plan has something
        // installable.
        choice.setOnSelectionChanged(list -> plan(feature, popup, top, list));
        apply.setOnClick(() -> {
            ResourceList list = choice.getSelectedItem();
            // Both controls are off during the install; only the dropdown is turned back on
            // afterwards.
            choice.active = apply.active = false;
            feature.applyCollection(instance, list, progress -> ScreenManager.getInstance().execute(() -> showLines(popup, top,
                    List.of("Installing " + progress.displayName() + " (" + progress.completed() + "/" + progress.total() + ")"))))
                    .whenComplete((result, error) -> ScreenManager.getInstance().execute(() -> {
                        List<String> lines = new ArrayList<>();
                        // E.g. "Installed 3, skipped 1, failed 1", followed by one line per
                        // failure when a result came back.
                        lines.add(error != null ? "Failed: " + error.getMessage() : "Installed " + result.installedCount()
                                + ", skipped " + result.skippedCount() + ", failed " + result.failedCount());
                        if (result != null) lines.addAll(result.failures());
                        showLines(popup, top, lines);
                        choice.active = true;
                        // Reloads so the list shows what the preset installed.
                        reload();
                    }));
        });
        // The first plan is started for the preselected item before the popup shows.
        plan(feature, popup, top, choice.getSelectedItem());
        popup.show();
    }

    private void plan(ResourceCollectionFeature feature, PopupWidget popup, List<AnimatedWidget> top, ResourceList list) {
        // top.get(1) is Apply, kept off while planning.
        top.get(1).active = false;
        showLines(popup, top, List.of("Planning " + list.name + "..."));
        feature.planCollection(instance, list).whenComplete((plan, error) -> ScreenManager.getInstance().execute(() -> {
            if (error != null) {
                showLines(popup, top, List.of("Failed: " + error.getMessage()));
                return;
            }
            List<String> lines = new ArrayList<>(plan.entries().stream().map(entry -> {
                // An entry without a display name shows its project id; a version number follows
                // only when the plan found a version.
                String name = entry.entry().displayName != null ? entry.entry().displayName : entry.entry().projectId;
                String version = entry.version() != null ? " " + entry.version().versionNumber : "";
                return name + version + ": " + entry.status() + " (" + entry.message() + ")";
            }).toList());
            lines.add(plan.installableCount() + " installable, " + plan.blockedCount() + " blocked");
            showLines(popup, top, lines);
            // Apply turns on only when at least one entry can be installed.
            top.get(1).active = plan.installableCount() > 0;
        }));
    }

    /**
     * Redraws the popup: the controls row at 18 pixels, then one 12-pixel text row per line.
     */
    private static void showLines(PopupWidget popup, List<AnimatedWidget> top, List<String> lines) {
        popup.clearRows();
        popup.addRow("", top, 18, false);
        for (String line : lines) popup.addRow(line, List.of(), 12, false);
    }

    private void checkForUpdates() {
        checkButton.setMessage("Checking");
        // updates is a map whose size counts the resources with a newer version; e.g. one gives "1
        // Update Found" and two give "2 Updates Found", listed by name or else by version number.
        Rebase.get().getUpdateManager().checkForUpdates(instance).whenComplete((updates, error) -> ScreenManager.getInstance().execute(() -> {
            checkButton.setMessage("Updates");
            if (error != null) {
                new Notification("Update Check Failed", error.getMessage(), Notification.Type.ERROR);
            } else if (updates.isEmpty()) {
                new Notification("Up To Date", instance.getName(), Notification.Type.SUCCESS);
            } else {
                new Notification(updates.size() + (updates.size() == 1 ? " Update Found" : " Updates Found"),
                        String.join(", ", updates.values().stream().map(v -> v.name != null ? v.name : v.versionNumber).toList()),
                        Notification.Type.INFO);
            }
        }));
    }

    private void showMenu(InstanceResource resource) {
        ContextMenuWidget.Builder menu = new ContextMenuWidget.Builder(screen);
        IResourceProvider provider = Rebase.get().getResourceProvider(resource.getProviderName());
        // "View On" is offered only when the provider is known and the resource has a project id;
        // Delete is always offered.
        if (provider != null && resource.getProjectId() != null) {
            menu.addIconItem("View On " + provider.getName(), "external.png", () -> view(provider, resource), "");
        }
        menu.addItem("Delete", () -> delete(resource), "", ThemeManager.getAccent("danger"));
        // Under the row's name: the row knows where it is drawn, in a window as on a full screen
        AnimatedWidget row = getWidgets().stream().filter(w -> w instanceof ResourceWidget<?> r && r.getResource() == resource)
                .findFirst().orElse(this);
        screen.showContextMenu(row.getX() + 36, row.getY() + row.getHeight() - 4, menu);
    }

    private void view(IResourceProvider provider, InstanceResource resource) {
        provider.getResourceDetails(resource.getProjectId()).whenComplete((details, error) -> ScreenManager.getInstance().execute(() -> {
            // A failed lookup and an empty one both count as not found.
            if (details == null) {
                new Notification("Not Found", resource.getName() + " Is Not On " + provider.getName(), Notification.Type.WARN);
                return;
            }
            ScreenManager.getInstance().setScreen(new ResourceOverviewScreen(screen, provider, details, instance,
                    resource.getType(), instance.isServer(), null));
        }));
    }

    private void delete(InstanceResource resource) {
        // The row is not removed here; the list changes only through the resource events it
        // receives.
        manager.delete(instance, resource).whenComplete((v, error) -> ScreenManager.getInstance().execute(() -> {
            if (error != null) new Notification("Delete Failed", error.getMessage(), Notification.Type.ERROR);
            else new Notification("Deleted " + resource.getName(), resource.getFileName(), Notification.Type.SUCCESS);
        }));
    }

    /**
     * Maps resource fields to what each row shows and routes row actions back to this view.
     */
    private final ResourceWidget.ResourceAdapter<InstanceResource> adapter = new ResourceWidget.ResourceAdapter<>() {
        @Override
        public String name(InstanceResource resource) {
            return resource.getName();
        }

        @Override
        public String description(InstanceResource resource) {
            // Falls back to the file name when there is no description.
            return resource.getDescription() != null ? resource.getDescription() : resource.getFileName();
        }

        @Override
        public String version(InstanceResource resource) {
            return resource.getVersion();
        }

        @Override
        public String author(InstanceResource resource) {
            return resource.getAuthor();
        }

        @Override
        public BufferedImage icon(InstanceResource resource) {
            return resource.getIcon();
        }

        @Override
        public boolean enabled(InstanceResource resource) {
            return resource.isEnabled();
        }

        @Override
        public boolean updateAvailable(InstanceResource resource) {
            // A newer version found by an update check is stored on the resource; while it is set,
            // the row shows its update button.
            return resource.availableUpdate != null;
        }

        @Override
        public void toggle(InstanceResource resource, ToggleWidget toggle, ResourceWidget.RenderingMode mode) {
            // The toggle already shows the new value; on failure it is set back to the resource's
            // enabled state and an error is shown, and success leaves it as it is.
            boolean enable = toggle.getValue();
            manager.setEnabled(instance, resource, enable).whenComplete((v, error) -> ScreenManager.getInstance().execute(() -> {
                if (error == null) return;
                toggle.setValue(resource.isEnabled());
                new Notification(enable ? "Enable Failed" : "Disable Failed", error.getMessage(), Notification.Type.ERROR);
            }));
        }

        @Override
        public void update(InstanceResource resource) {
            // Does nothing when no update is known.
            if (resource.availableUpdate == null) return;
            // reload is passed as the callback, so the list is read again through it.
            Rebase.get().getUpdateManager().performUpdate(instance, resource, resource.availableUpdate, null,
                    InstanceResourcesView.this::reload, false, 3);
        }

        @Override
        public void open(InstanceResource resource, int button) {
            // Any click on a row opens the menu, whichever button was used.
            showMenu(resource);
        }
    };
}
