/*
 * Gives an abstract base screen for instance details in which each tab has a TabContext holding an
 * instance, a main container and one or more views, some of them built lazily through a supplier.
 * init clears the previous header, tabs, contexts and view switcher, lets the subclass rebuild
 * header and tabs, then subscribes to the current instance's state and activates the first tab if
 * none is active. onTabSelected moves the state listener to the selected tab's instance, builds a
 * view switcher when the tab has more than one view, and shows the remembered view. onViewSwitched
 * puts that view's widget alone into the container and shows only its toolbar widgets.
 * updatePositions lays the toolbar out right-to-left and sizes the active view to fill the rest.
 */
package beldavex.rebase.ui.screens.instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.ui.widgets.ViewSwitcherWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public abstract class InstanceDetailsScreen extends ReScreen {
    protected final Screen parent;
    protected Instance instance;
    /**
     * Kept as one stored reference so the add and remove calls on an instance both pass the same
     * listener object.
     */
    protected final Consumer<InstanceState> stateListener = this::onStateChanged;
    /**
     * Filled by registerTab and emptied by both init and removed, so a tab lookup fails after
     * either.
     */
    protected final Map<TabsManager.Tab, TabContext> tabContexts = new HashMap<>();
    protected ViewSwitcherWidget viewSwitcher;
    /**
     * True only while init runs; onTabSelected reads it to force the view switcher's entrance
     * animation when a tab is selected during init.
     */
    private boolean resetAnimForView = true;

    public InstanceDetailsScreen(Screen parent, Instance instance) {
        this.parent = parent;
        this.instance = instance;
    }

    @Override
    public String getDesktopAppId() {
        return "instance-details";
    }

    @Override
    public String getDesktopAppTitle() {
        return "Instance";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "change.png";
    }

    @Override
    public void init() {
        super.init();
        // Everything left from an earlier init is cleared before the subclass hooks run, so a
        // repeated init starts empty instead of stacking duplicate tabs and switchers.
        resetAnimForView = true;

        header().reset();
        if (tabsManager != null) tabs().clearTabs();
        tabContexts.clear();

        if (viewSwitcher != null) {
            viewSwitcher.cleanup();
            viewSwitcher = null;
        }

        setupHeader();
        setupTabs();

        tabsManager.setResetEntrance(false);

        if (instance != null) {
            instance.addStateListener(stateListener);
            // Pushes the current state once, so the subclass reflects it at once instead of
            // waiting for the next change.
            onStateChanged(instance.getState());
        }

        // Falls back to the first tab when setupTabs registered tabs but activated none.
        if (tabsManager != null && !tabsManager.getTabs().isEmpty() && tabsManager.getActiveTab() == null) {
            tabsManager.setActiveTab(0);
        }

        resetAnimForView = false;
    }

    protected abstract void setupHeader();

    protected abstract void setupTabs();

    /**
     * Hook for subclasses; the default ignores state changes.
     */
    protected void onStateChanged(InstanceState newState) {
    }

    protected void registerTab(TabsManager.Tab tab, TabContext context) {
        tabContexts.put(tab, context);
        // The tab shows the context's main container, and onTabSelected later finds this context
        // by the same tab key.
        tab.setContainer(context.mainContainer);
    }

    protected void onTabSelected(TabsManager.Tab tab) {
        // Hides the previous tab's toolbar widgets, using loadedToolbarWidgets so lazy views that
        // were never opened are not built just to be hidden.
        TabContext oldContext = tabContexts.get(tabsManager.previousTab);
        if (oldContext != null) {
            for (ViewEntry view : oldContext.views) {
                List<AnimatedWidget> toolbarWidgets = view.loadedToolbarWidgets();
                if (toolbarWidgets != null) for (AnimatedWidget w : toolbarWidgets) w.setVisible(false);
            }
        }

        TabContext context = tabContexts.get(tab);
        // A tab with no registered context stops here, after its predecessor's toolbar is hidden
        // but with the listener and switcher left as they were.
        if (context == null) return;

        if (instance != null) {
            // Detaches from the old instance before replacing it, so that instance stops calling
            // onStateChanged on this screen.
            instance.removeStateListener(stateListener);
        }

        if (viewSwitcher != null) {
            viewSwitcher.cleanup();
            viewSwitcher = null;
        }

        this.instance = context.instance;
        setActiveContainer(context.mainContainer);

        if (instance != null) {
            instance.addStateListener(stateListener);
            onStateChanged(instance.getState());
        }

        // A switcher appears only for two or more views; lazy views not yet loaded are registered
        // with the main container as a placeholder instead of being built.
        if (context.views.size() > 1) {
            viewSwitcher = new ViewSwitcherWidget(this, context.mainContainer);
            for (ViewEntry view : context.views)
                viewSwitcher.register(view.icon(), view.hint(), view.isLoaded() ? view.widget() : context.mainContainer);

            viewSwitcher.setOnChange(i -> onViewSwitched(context, i));
            viewSwitcher.build();
            // The entrance animation plays when this tab is not in previousTabs, or when the
            // selection happens during init.
            viewSwitcher.getWidget().entranceAnimationEnabled = !tabsManager.previousTabs.contains(tab) || resetAnimForView;
            viewSwitcher.getWidget().recreateButtons();

            // A remembered index of 0 is shown by calling onViewSwitched directly; any other
            // remembered index is handed to the switcher's setActiveIndex.
            if (context.selectedViewIndex == 0)
                this.onViewSwitched(context, context.selectedViewIndex);
            else viewSwitcher.setActiveIndex(context.selectedViewIndex);
        } else if (!context.views.isEmpty()) {
            onViewSwitched(context, context.selectedViewIndex);
        }

        // With no views nothing reaches onViewSwitched, which otherwise updates positions, so
        // layout is triggered here.
        if (context.views.isEmpty()) updatePositions();
    }

    protected void onViewSwitched(TabContext context, int index) {
        // Out-of-range indexes fall back to 0, e.g. index 3 with two views shows and stores view
        // 0; every caller in this class reaches here only with a non-empty view list.
        if (index < 0 || index >= context.views.size()) index = 0;
        context.selectedViewIndex = index;

        ViewEntry view = context.views.get(index);
        // First visit to a lazy view runs its supplier here.
        view.ensureLoaded();
        AnimatedWidget activeWidget = view.widget();
        context.mainContainer.clearWidgets();
        if (activeWidget != null) context.mainContainer.addWidget(activeWidget);

        for (ViewEntry v : context.views) {
            boolean isActive = v == view;
            // The active view's toolbar is loaded on demand, while other views use
            // loadedToolbarWidgets so unopened lazy views stay unbuilt; each toolbar widget is
            // added to the screen once and afterwards only its visibility changes.
            List<AnimatedWidget> toolbarWidgets = isActive ? v.toolbarWidgets() : v.loadedToolbarWidgets();
            if (toolbarWidgets != null) {
                for (AnimatedWidget w : toolbarWidgets) {
                    if (w != null) {
                        w.setVisible(isActive);
                        if (isActive && !widgets.contains(w)) addDrawableChild(w);
                    }
                }
            }
        }

        // Hook runs before layout, so a subclass can adjust widgets that updatePositions then
        // places.
        onViewChanged(context, view);
        updatePositions();
    }

    protected void onViewChanged(TabContext context, ViewEntry activeView) {
    }

    protected TabContext getActiveContext() {
        if (tabsManager != null && tabsManager.getActiveTab() != null)
            return tabContexts.get(tabsManager.getActiveTab());
        return null;
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        TabContext ctx = getActiveContext();
        if (ctx == null) return;

        // The toolbar row sits at y 36 (26 + 10), and rightX starts 5 px inside the right edge.
        int topY = 26 + 10;
        int rightX = width - 5;

        // Toolbar items are laid out from the right edge towards the left
        if (viewSwitcher != null && viewSwitcher.getWidget() != null) {
            // The switcher takes the rightmost slot, then each widget is placed left of the
            // previous one with a 1 px gap; e.g. width 400 puts a 60-wide switcher at x 335 and a
            // 20-wide toolbar widget at x 314.
            rightX -= viewSwitcher.getWidget().getWidth();
            viewSwitcher.setPosition(rightX, topY);
            rightX -= 1;
        }

        // Skips view layout when the tab has no views, where the index is 0 but the list is empty.
        if (ctx.selectedViewIndex < ctx.views.size()) {
            ViewEntry view = ctx.views.get(ctx.selectedViewIndex);
            List<AnimatedWidget> toolbarWidgets = view.loadedToolbarWidgets();
            if (toolbarWidgets != null) for (AnimatedWidget w : toolbarWidgets) {
                if (w != null && w.isVisible()) {
                    rightX -= w.getWidth();
                    w.setPosition(rightX, topY);
                    rightX -= 1;
                }
            }

            AnimatedWidget activeWidget = view.isLoaded() ? view.widget() : null;
            if (activeWidget instanceof Container c) {
                if (!getGroupManager().isManaged(c)) {
                    // The tab strip gets the space left of the toolbar minus 10, at least 100;
                    // e.g. rightX 313 gives 303, and rightX 50 gives 100.
                    int availableWidthForTabs = Math.max(100, rightX - 10);
                    if (tabsManager != null) {
                        tabsManager.setWidth(availableWidthForTabs);
                        tabsManager.updateLayout();
                    }
                    int newW = width - 10;
                    // Fills the screen below the header, e.g. a 400 by 300 screen gives a 390 by
                    // 235 view.
                    int newH = height - 26 - 39;
                    c.setWidth(newW);
                    c.setHeight(newH);
                    c.updateWidgetPositions();
                }
            } else if (activeWidget != null) {
                int newW = width - 10;
                int newH = height - 26 - 39;
                activeWidget.setWidth(newW);
                activeWidget.setHeight(newH);
            }
            // The main container is laid out here unless the group manager already handles it.
            if (!getGroupManager().isManaged(ctx.mainContainer)) ctx.mainContainer.updateWidgetPositions();
        }
    }

    public void closeScreen() {
        // In desktop mode the desktop overlay gets the first chance to close this window; only
        // when it declines does the screen return to the parent or close itself.
        if (Config.desktopMode && isDesktopWindow()) {
            DesktopWindowsOverlay overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
            if (overlay != null && overlay.requestCloseWindowForScreen(this)) {
                return;
            }
        }
        if (parent != null) client.setScreen(parent);
        else super.close();
    }

    @Override
    public void removed() {
        super.removed();
        // Unsubscribes and drops all tab contexts once the screen is removed.
        if (instance != null) {
            instance.removeStateListener(stateListener);
        }
        tabContexts.clear();
    }

    /**
     * Per-tab state; selectedViewIndex survives tab switches, so returning to a tab reopens its
     * last view.
     */
    public static class TabContext {
        public Instance instance;
        public Object id;
        public Container mainContainer;
        public final List<ViewEntry> views = new ArrayList<>();
        public int selectedViewIndex = 0;

        public TabContext(Instance instance, Object id) {
            this.instance = instance;
            this.id = id;
        }

        public void addView(AnimatedWidget widget, String icon, String hint, List<AnimatedWidget> toolbarWidgets) {
            views.add(new ViewEntry(widget, icon, hint, toolbarWidgets));
        }

        public void addLazyView(String icon, String hint, Supplier<ViewComponents> supplier) {
            views.add(new ViewEntry(icon, hint, supplier));
        }
    }

    /**
     * What a lazy view's supplier returns: the view widget and its toolbar widgets.
     */
    public record ViewComponents(AnimatedWidget widget, java.util.List<AnimatedWidget> toolbarWidgets) {
    }

    /**
     * Holds either an eager view with its widget given up front or a lazy one with a supplier;
     * loaded means the widget is non-null, so an eager entry built with a null widget counts as
     * unloaded and reports no toolbar.
     */
    public static class ViewEntry {
        private AnimatedWidget widget;
        private final String icon;
        private final String hint;
        private List<AnimatedWidget> toolbarWidgets;
        private final Supplier<ViewComponents> supplier;

        public ViewEntry(AnimatedWidget widget, String icon, String hint, List<AnimatedWidget> toolbarWidgets) {
            this.widget = widget;
            this.icon = icon;
            this.hint = hint;
            this.toolbarWidgets = toolbarWidgets;
            this.supplier = null;
        }

        public ViewEntry(String icon, String hint, Supplier<ViewComponents> supplier) {
            this.icon = icon;
            this.hint = hint;
            this.supplier = supplier;
        }

        public AnimatedWidget widget() {
            ensureLoaded();
            return widget;
        }

        public String icon() {
            return icon;
        }

        public String hint() {
            return hint;
        }

        public List<AnimatedWidget> toolbarWidgets() {
            ensureLoaded();
            return toolbarWidgets;
        }

        /**
         * Returns null until the view is loaded and never runs the supplier.
         */
        public List<AnimatedWidget> loadedToolbarWidgets() {
            return widget == null ? null : toolbarWidgets;
        }

        public boolean isLoaded() {
            return widget != null;
        }

        public void ensureLoaded() {
            // Loading depends only on the widget, so the supplier runs again on every call while
            // it returns null or a null widget.
            if (widget == null && supplier != null) {
                ViewComponents components = supplier.get();
                if (components != null) {
                    widget = components.widget();
                    toolbarWidgets = components.toolbarWidgets();
                }
            }
        }
    }
}
