/*
 * A tabbed settings screen in which each tab shows the Setting panels built by a per-tab supplier,
 * loaded the first time that tab is selected. loadedTabs records which tabs are filled. refreshTab
 * clears a tab and marks it unloaded so it is rebuilt when shown. The header's save button applies
 * every panel's pending changes and then runs onSave. Close or Escape runs onCloseAction and
 * returns to the parent screen without applying anything.
 */
package beldavex.rescreen.ui.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import beldavex.rescreen.Main;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public class SettingsScreen extends ReScreen implements DesktopWindowBehaviorProvider {
    private final Screen parentScreen;
    private final String screenTitle;
    private final Map<String, Supplier<List<Setting>>> settingsSuppliers;
    /**
     * Maps each tab name to whether its container is filled; addCategory sets it false and
     * ensureCategoryLoaded sets it true.
     */
    private final Map<String, Boolean> loadedTabs = new LinkedHashMap<>();
    private final Runnable onSave;
    private final Runnable onCloseAction;

    public SettingsScreen(Screen parentScreen, String title, Map<String, Supplier<List<Setting>>> settingsByTab, Runnable onSave, Runnable onCloseAction) {
        this.parentScreen = parentScreen;
        this.screenTitle = title;
        // Copied so later edits to the caller's map do not affect the tabs; the tabs follow the
        // caller's iteration order.
        this.settingsSuppliers = new LinkedHashMap<>(settingsByTab);
        this.onSave = onSave;
        this.onCloseAction = onCloseAction;
    }

    @Override
    public void init() {
        super.init();
        Main.setTitle(screenTitle);

        headerBuilder.addRight("close.png", this::closeScreen, "Discard & Close");
        headerBuilder.addRight("checkmark.png", this::saveSettings, "Save Changes");
        headerBuilder.build();

        tabs().builder()
                .allowAdd(false).allowClose(false).allowReorder(false).allowRename(false)
                .position(5, 36)
                .size(width - 10, 18)
                .onTabSelected(tab -> {
                    // Switches the visible container before loading, so the first selection fills
                    // the container that is now shown.
                    if (tab != null) {
                        setActiveContainer(tab.getContainer());
                        ensureCategoryLoaded(tab);
                    }
                })
                .build();

        // Only the tab names are used here; no supplier is called until its tab is selected.
        settingsSuppliers.forEach((tabName, settingsSupplier) -> {
            addCategory(tabName);
        });

        // Guarded because an empty settings map produces no tabs.
        if (!tabs().getTabs().isEmpty()) {
            tabs().setActiveTab(0);
        }
    }

    @Override
    public String getDesktopAppIconPath() {
        return "snippets.png";
    }

    private void addCategory(String name) {
        // The content area starts at y 60, below the 18-high tab strip at y 36, with 5-pixel
        // margins, e.g. a screen 400 high gives a container 335 high.
        Container container = createContainer(name.toLowerCase(), 5, 60, width - 10, height - 5 - 60);
        // The later columns(getColumns()) call overrides columns(1), and subclasses can override
        // getColumns.
        container.layout(new ManagedLayout())
                .columns(1)
                .padding(5)
                .columns(getColumns())
                .scrolling(true);

        tabs().addTab(name, container);
        loadedTabs.put(name, false);
    }

    private void ensureCategoryLoaded(TabsManager.Tab tab) {
        // Returns early for a tab that is already filled; a tab missing from loadedTabs counts as
        // not loaded.
        if (tab == null || Boolean.TRUE.equals(loadedTabs.get(tab.getName()))) return;

        Supplier<List<Setting>> supplier = settingsSuppliers.get(tab.getName());
        if (supplier == null) return;

        Container container = tab.getContainer();
        // Cleared first so a reload never stacks a second set of panels on top of the old ones.
        container.clearWidgets();

        // The supplier is called on every load, so each reload shows freshly built panels.
        for (Setting setting : supplier.get()) {
            container.addWidget(setting);
        }

        container.updateWidgetPositions();
        loadedTabs.put(tab.getName(), true);
    }

    private TabsManager.Tab findTab(String tabName) {
        for (TabsManager.Tab tab : tabsManager.getTabs()) {
            // Matches without regard to case, unlike the exact-name lookup in settingsSuppliers.
            if (tab.getName().equalsIgnoreCase(tabName)) {
                return tab;
            }
        }
        return null;
    }

    public int getColumns() {
        return 1;
    }

    /**
     * Skips tabs with pending edits so those edits are not thrown away. An inactive tab is only
     * cleared and marked unloaded, and is rebuilt when next selected.
     */
    public void refreshTab(String tabName) {
        Supplier<List<Setting>> supplier = settingsSuppliers.get(tabName);
        if (supplier == null) return;

        TabsManager.Tab tabToRefresh = findTab(tabName);
        if (tabToRefresh == null) return;

        if (hasUnsavedChanges(tabToRefresh)) {
            return;
        }

        Container container = tabToRefresh.getContainer();
        container.clearWidgets();
        loadedTabs.put(tabToRefresh.getName(), false);

        if (tabs().getActiveTab() == tabToRefresh) {
            ensureCategoryLoaded(tabToRefresh);
        }
    }

    /**
     * Besides returning the answer, sets the tab's unsaved flag to match it.
     */
    private boolean hasUnsavedChanges(TabsManager.Tab tab) {
        if (tab == null) return false;
        Container container = tab.getContainer();
        if (container == null) return false;

        for (AnimatedWidget widget : container.getWidgets()) {
            if (widget instanceof Setting setting) {
                if (setting.hasPendingChanges()) {
                    tab.setUnsaved(true);
                    return true;
                }
            }
        }

        tab.setUnsaved(false);
        return false;
    }

    private void saveSettings() {
        // Applies the panels in every tab; a tab that was never loaded holds no panels.
        for (TabsManager.Tab tab : tabs().getTabs()) {
            Container container = tab.getContainer();
            if (container != null) {
                for (AnimatedWidget widget : container.getWidgets()) {
                    if (widget instanceof Setting setting) {
                        setting.applyChanges();
                    }
                }
            }
            // Clears each tab's unsaved flag, even for a tab whose container is null.
            tab.setUnsaved(false);
        }

        if (onSave != null) {
            onSave.run();
        }
    }

    private void closeScreen() {
        if (onCloseAction != null) {
            onCloseAction.run();
        }
        // Runs onCloseAction before switching back to parentScreen; pending edits stay unapplied.
        ScreenManager.getInstance().setScreen(parentScreen);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the Escape key
        if (keyCode == 256) {
            closeScreen();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public HeaderBuilder getHeader() {
        return headerBuilder;
    }
}
