/*
 * Runs an application screen that owns a header, optional tabs, a status bar, side panels and
 * content containers, and routes layout, drawing and input among them. Chrome widgets (header
 * buttons, search box, tabs, status bar widgets) are added through an inner host that puts them
 * either on this screen or on the desktop UI overlay, depending on desktop mode and whether this
 * screen is the desktop super screen. Layout flows through updatePositions, which render runs
 * lazily after requestLayoutUpdate sets a flag. Input goes in turn to notifications, open context
 * menus, the group manager, tabs or side panels (last created first), then the base screen. The
 * header builder keeps per-mode search text in a SearchMode, so switching containers restores what
 * was typed.
 */
package beldavex.rescreen.ui.rescreen;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.UiHost;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * The application screen: a header with buttons and an optional search box, tabs, a status bar,
 * side panels, tab containers (optionally grouped) and context menus. When it is the desktop super
 * screen, its header and status bar are the desktop chrome drawn by the desktop UI overlay.
 */
public class ReScreen extends Screen implements UiHost {
    /**
     * Created lazily by tabs(). It is null until then and again after a full init, so every use
     * checks for null.
     */
    public TabsManager tabsManager;
    protected final HeaderBuilder headerBuilder;
    /**
     * The container currently shown; the other members of its group are shown alongside it. Null
     * before one is chosen and after init.
     */
    protected Container activeContainer;
    /**
     * Set through setHitBottom from either UiHost view. It is reset to false whenever the active
     * container changes or the screen is fully reinitialised.
     */
    protected boolean hitBottom;
    /**
     * When true, init only lays things out again and keeps all tabs, containers and panels instead
     * of discarding them.
     */
    protected boolean preserveStateOnDisplay;
    /**
     * Status bar content providers keyed by tab. An entry is dropped when its tab closes.
     */
    protected final Map<TabsManager.Tab, TabStatusContext> statusContexts = new HashMap<>();

    /**
     * A field initialiser runs before the constructor body, which hands this host to the header
     * builder so header widgets go through it.
     */
    private final ChromeHost chromeHost = new ChromeHost();
    /**
     * Every container created and not yet dropped, displayed or not. updatePositions resizes the
     * ones the group manager does not handle.
     */
    private final List<Container> containers = new ArrayList<>();
    /**
     * Kept in creation order. Input loops walk it backwards so the last created panel gets events
     * first.
     */
    private final List<SidePanel> sidePanels = new ArrayList<>();
    /**
     * Captured at construction so close() can go back to it; null when there was no other current
     * screen.
     */
    private final Screen previousScreen;
    /**
     * Screen size at construction time, reported through both UiHost views.
     */
    private final int initialWidth;
    private final int initialHeight;
    private ContainerGroupManager groupManager;
    private StatusBarBuilder statusBarBuilder;
    private ContextMenuWidget contextMenu;
    /**
     * Set by requestLayoutUpdate and consumed by the next render, so several requests within one
     * frame cost a single updatePositions.
     */
    private boolean layoutRequested;

    public ReScreen() {
        this.initialWidth = width;
        this.initialHeight = height;
        Screen current = client.getCurrentScreen();
        // A current screen equal to this one is not kept, so close() never targets itself through
        // this field.
        this.previousScreen = current != this ? current : null;
        // The screen's own header adds its widgets through chromeHost, so they land on the desktop
        // overlay when that applies.
        this.headerBuilder = new HeaderBuilder(this, chromeHost);
        this.groupManager = new ContainerGroupManager(this);
    }

    // --- Builders and parts ---

    public HeaderBuilder header() {
        return headerBuilder;
    }

    /**
     * The first call creates the manager, routes tab closing to onTabClosed and registers it as a
     * chrome widget. Later calls return the same instance until init discards it.
     */
    public TabsManager tabs() {
        if (tabsManager == null) {
            tabsManager = new TabsManager(this);
            tabsManager.addOnTabClosedListener(this::onTabClosed);
            chromeHost.addDrawableChild(tabsManager);
        }
        return tabsManager;
    }

    public StatusBarBuilder statusBar() {
        // Created on first request, so getDesktopStatusBarReservedBottom reports 0 for screens
        // that never ask for a status bar.
        if (statusBarBuilder == null) {
            statusBarBuilder = new StatusBarBuilder(this);
        }
        return statusBarBuilder;
    }

    public ContainerGroupManager getGroupManager() {
        return groupManager;
    }

    public SidePanel createSidePanel(String id) {
        // Ids stay unique: an existing panel with the same id is dropped and its container taken
        // off the screen before the new panel is registered.
        sidePanels.removeIf(p -> {
            if (!p.id().equals(id)) return false;
            remove(p.container());
            return true;
        });
        // The new panel reports width changes through onSidePanelWidthChanged, which lays out
        // containers again.
        SidePanel panel = new SidePanel(this, id, this::onSidePanelWidthChanged);
        sidePanels.add(panel);
        return panel;
    }

    public Container createContainer(String id, int x, int y, int width, int height) {
        // The container is only recorded here, not displayed, until setActiveContainer shows it.
        Container container = new Container(id, x, y, width, height);
        // Anchors are taken against the current screen size so resizeFromAnchors can later fit the
        // container to a new size.
        container.setAnchors(this.width, this.height);
        // The supplier lets the container read the current width of non-left side panels each time
        // its bounds are updated.
        container.setSidePanelWidthSupplier(this::getTotalSidePanelWidth);
        containers.add(container);
        return container;
    }

    public Container createContainer(int x, int y, int width, int height) {
        return createContainer(null, x, y, width, height);
    }

    public Container container() {
        return activeContainer;
    }

    /**
     * Shows the given container (with the other members of its group) in place of the current one.
     * A container bound to a search mode brings that mode to the header search box.
     */
    public void setActiveContainer(Container container) {
        // Computed before the old group is removed so containers shared by the old and new group
        // stay on screen instead of being removed and re-added.
        List<Container> shown = container != null ? groupManager.getGroupMembers(container) : List.of();
        if (activeContainer != null) {
            for (Container old : groupManager.getGroupMembers(activeContainer)) {
                if (!shown.contains(old)) remove(old);
            }
        }
        activeContainer = container;
        hitBottom = false;
        if (container == null) return;
        // Switches the search box only when the container brings a different mode. A container
        // without a mode leaves the current search box as it is.
        if (container.getSearchMode() != null && container.getSearchMode() != headerBuilder.searchMode) {
            headerBuilder.setSearchMode(container.getSearchMode(), true);
        }
        for (Container c : shown) {
            // The check keeps a container that stayed over from the old group from being added a
            // second time.
            if (!widgets.contains(c)) addDrawableChild(c);
        }
        // Grouped containers are laid out by the group manager, so only a standalone container
        // computes its own bounds here.
        if (!groupManager.isManaged(container)) {
            container.updateContainerBounds();
            container.updateWidgetPositions();
        }
        // Newly added containers go to the end of the widget list, so side panel containers are
        // moved after them again.
        raiseSidePanels();
    }

    /**
     * Sums the animated width of every panel not anchored on the left, truncating each to an int.
     * For example, widths 120.6 and 80.4 give 120 + 80 = 200.
     */
    public int getTotalSidePanelWidth() {
        int total = 0;
        for (SidePanel panel : sidePanels) {
            if (!panel.isLeftAnchored()) total += (int) panel.getAnimatedWidth();
        }
        return total;
    }

    protected void onSidePanelWidthChanged() {
        // A grouped active container is skipped here because the group manager update that follows
        // lays it out.
        if (activeContainer != null && !groupManager.isManaged(activeContainer)) {
            activeContainer.updateContainerBounds();
            activeContainer.updateWidgetPositions();
        }
        groupManager.updateLayout();
    }

    public void requestLayoutUpdate() {
        // Defers the work to the next render instead of laying out immediately.
        layoutRequested = true;
    }

    public void showContextMenu(int x, int y, ContextMenuWidget.Builder builder) {
        // Only one context menu is kept, and an open previous one is hidden before the new one is
        // built and shown at the given point.
        if (contextMenu != null && contextMenu.isOpen()) contextMenu.hide();
        contextMenu = builder.build();
        contextMenu.show(x, y);
    }

    public void registerStatusContext(TabsManager.Tab tab, TabStatusContext context) {
        statusContexts.put(tab, context);
    }

    /**
     * Rebuilds the status bar from the status context of the active tab (empty when it has none).
     */
    public void updateActiveStatusBar() {
        // Without tabs, or without an active tab or a registered context, the bar is cleared and
        // rebuilt empty.
        TabsManager.Tab active = tabsManager != null ? tabsManager.getActiveTab() : null;
        TabStatusContext context = active != null ? statusContexts.get(active) : null;
        // statusBar() creates the builder if needed, so calling this method always leaves a status
        // bar builder in place.
        StatusBarBuilder bar = statusBar();
        bar.clearWidgets();
        if (context != null) context.setupStatusBar(bar);
        bar.build();
    }

    private void onTabClosed(TabsManager.Tab tab) {
        // The closed tab's group membership and status context are forgotten. Its container is
        // forgotten too unless it is still active; the active one stays listed, so updatePositions
        // keeps laying it out.
        groupManager.onTabClosed(tab);
        statusContexts.remove(tab);
        if (tab.getContainer() != null && tab.getContainer() != activeContainer) {
            containers.remove(tab.getContainer());
        }
    }

    private void raiseSidePanels() {
        for (SidePanel panel : sidePanels) {
            Container pc = panel.container();
            // Removing and re-adding moves a panel container to the end of the list. A container
            // that is not in the list is left out rather than added.
            if (widgets.remove(pc)) widgets.add(pc);
        }
        // Applies the screen's own ordering after the moves.
        sortWidgets();
    }

    // --- Desktop chrome ---

    public int getDesktopReservedLeft() {
        // Each side reserves the header size only while the header is visible and placed on that
        // side; otherwise it reserves 0.
        return headerReserve(HeaderBuilder.Position.LEFT);
    }

    public int getDesktopReservedTop() {
        return headerReserve(HeaderBuilder.Position.TOP);
    }

    public int getDesktopReservedRight() {
        return headerReserve(HeaderBuilder.Position.RIGHT);
    }

    public int getDesktopReservedBottom() {
        // The bottom also reserves the status bar. For example, a bottom header of 24 and a status
        // bar of 16 reserve 40.
        return headerReserve(HeaderBuilder.Position.BOTTOM) + getDesktopStatusBarReservedBottom();
    }

    public int getDesktopStatusBarReservedBottom() {
        // 0 when no status bar was ever requested or while it is hidden.
        return statusBarBuilder != null && statusBarBuilder.isVisible() ? statusBarBuilder.getStatusBarSize() : 0;
    }

    private int headerReserve(HeaderBuilder.Position side) {
        return headerBuilder.isVisible() && headerBuilder.getPosition() == side ? headerBuilder.getHeaderSize() : 0;
    }

    public boolean isInHeaderArea(double mouseX, double mouseY) {
        return headerBuilder.isInHeaderArea(mouseX, mouseY);
    }

    public boolean isInStatusBarArea(double mouseX, double mouseY) {
        int size = getDesktopStatusBarReservedBottom();
        if (size <= 0) return false;
        // The status bar sits directly above a bottom header. For example, height 600, bottom
        // header 24 and bar 16 give top 560 and a hit range of 560 to 576 inclusive.
        int top = height - headerReserve(HeaderBuilder.Position.BOTTOM) - size;
        return mouseY >= top && mouseY <= top + size;
    }

    /**
     * Moves the chrome widgets to the host that matches the new mode and relayouts on the next frame.
     */
    public void onDesktopModeChanged(boolean enabled) {
        // Collects every chrome widget so each can be moved. The search box is included only while
        // it is shown.
        List<AnimatedWidget> chrome = new ArrayList<>(headerBuilder.leftButtons);
        chrome.addAll(headerBuilder.rightButtons);
        if (headerBuilder.searchShown && headerBuilder.searchBox != null) chrome.add(headerBuilder.searchBox);
        if (tabsManager != null) chrome.add(tabsManager);
        if (statusBarBuilder != null) {
            chrome.addAll(statusBarBuilder.leftWidgets);
            chrome.addAll(statusBarBuilder.centerWidgets);
            chrome.addAll(statusBarBuilder.rightWidgets);
        }
        // Removing through chromeHost takes the widget off both the screen and the last overlay
        // used. Re-adding picks the host that matches the current mode.
        for (AnimatedWidget widget : chrome) {
            chromeHost.remove(widget);
            chromeHost.addDrawableChild(widget);
        }
        // Positions depend on the host's size, so layout is redone on the next frame.
        requestLayoutUpdate();
    }

    public void renderDesktopChromeBackground(IDrawContext context, int mouseX, int mouseY, float delta) {
        // Draws the header and status bar backgrounds whenever desktop mode is on, whether or not
        // this screen is the super screen.
        if (Config.desktopMode) {
            renderChrome(context);
        }
    }

    private boolean isChromeInDesktopOverlay() {
        // True when the desktop overlay hosts the chrome; render then skips drawing it.
        return Config.desktopMode && client.isDesktopSuperScreen(this);
    }

    private void renderChrome(IDrawContext context) {
        headerBuilder.renderHeaders(context);
        if (statusBarBuilder != null) statusBarBuilder.render(context);
    }

    // --- Screen lifecycle ---

    @Override
    public void init() {
        // A preserved screen keeps its state and only lays out again. The return also skips
        // super.init.
        if (preserveStateOnDisplay) {
            updatePositions();
            return;
        }
        // The header and its search mode are cleared before the base init, and every other piece
        // afterwards. Nothing built earlier survives, so the screen must be assembled again.
        headerBuilder.reset();
        super.init();
        if (statusBarBuilder != null) statusBarBuilder.clear();
        if (contextMenu != null && contextMenu.isOpen()) contextMenu.hide();
        contextMenu = null;
        // The tabs manager lives on the chrome host, so it is removed there before the reference
        // is dropped.
        if (tabsManager != null) chromeHost.remove(tabsManager);
        tabsManager = null;
        activeContainer = null;
        hitBottom = false;
        containers.clear();
        sidePanels.clear();
        statusContexts.clear();
        // A fresh group manager drops all grouping state from the previous build.
        groupManager = new ContainerGroupManager(this);
        // A pending layout request from before the reset is discarded.
        layoutRequested = false;
    }

    @Override
    public void updatePositions() {
        // Runs the header first, then tabs, standalone containers resized from their anchors,
        // grouped containers through the group manager, side panels and finally the status bar.
        headerBuilder.build();
        if (tabsManager != null) tabsManager.updateLayout();
        for (Container c : containers) {
            if (groupManager.isManaged(c)) continue;
            c.resizeFromAnchors(width, height);
            c.updateContainerBounds();
            c.updateWidgetPositions();
        }
        // Grouped containers skipped in the loop above are fitted to the new size here.
        groupManager.onScreenResize();
        groupManager.updateLayout();
        for (SidePanel panel : sidePanels) panel.updateContainerBounds();
        if (statusBarBuilder != null) statusBarBuilder.build();
    }

    @Override
    public void removed() {
        // An open context menu is hidden before the screen goes away.
        if (contextMenu != null && contextMenu.isOpen()) contextMenu.hide();
        super.removed();
    }

    /**
     * Closes the desktop window holding this screen, or else returns to the screen that was current
     * when this one was created (the desktop super screen if there was none).
     */
    @Override
    public void close() {
        // Inside a desktop window the overlay closes the window instead of switching screens.
        if (isDesktopWindow()) {
            client.getDesktopWindowsOverlay().requestCloseWindowForScreen(this);
            return;
        }
        // With neither a previous screen nor a super screen, or when the target is this screen,
        // close does nothing.
        Screen target = previousScreen != null ? previousScreen : client.getDesktopSuperScreen();
        if (target != null && target != this) {
            client.setScreen(target);
        }
    }

    // --- Rendering ---

    @Override
    public void renderHandler(IDrawContext context, int mouseX, int mouseY, float delta) {
        super.renderHandler(context, mouseX, mouseY, delta);
        // The group overlay is drawn after the base screen so it appears over the widgets.
        groupManager.renderOverlay(context);
    }

    @Override
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        // Side panels update before a pending layout runs, so the layout reads this frame's panel
        // widths.
        for (int i = 0; i < sidePanels.size(); i++) sidePanels.get(i).update();
        if (layoutRequested) {
            // The flag is cleared before updatePositions runs, so a request made during layout is
            // kept for the next frame.
            layoutRequested = false;
            updatePositions();
        }
        // Skipped when the desktop overlay hosts the chrome.
        if (!isChromeInDesktopOverlay()) renderChrome(context);
        for (SidePanel panel : sidePanels) panel.renderHeader(context, mouseX, mouseY);
    }

    // --- Input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Notifications get the first click, then any open context menu, scanned from the end of
        // the widget list back to its start.
        for (Notification notification : Notification.getActiveNotifications()) {
            if (notification.mouseClicked(mouseX, mouseY, button)) return true;
        }
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i) instanceof ContextMenuWidget menu && menu.isOpen() && menu.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (groupManager.mouseClicked(mouseX, mouseY, button)) return true;
        // Focus is remembered so that a panel click that did not change focus itself moves focus
        // to the panel's container.
        Widget oldFocus = getFocusedWidget();
        for (int i = sidePanels.size() - 1; i >= 0; i--) {
            SidePanel panel = sidePanels.get(i);
            if (panel.mouseClicked(mouseX, mouseY, button)) {
                if (getFocusedWidget() == oldFocus && panel.container().canBeFocused()) {
                    setFocusedWidget(panel.container());
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (groupManager.mouseReleased(mouseX, mouseY, button)) return true;
        // Tabs handle release and drag here only while they are in this screen's own widget list,
        // not when the overlay hosts them.
        if (tabsManager != null && widgets.contains(tabsManager) && tabsManager.mouseReleased(mouseX, mouseY, button)) return true;
        for (int i = sidePanels.size() - 1; i >= 0; i--) {
            if (sidePanels.get(i).mouseReleased(mouseX, mouseY, button)) return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (groupManager.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        if (tabsManager != null && widgets.contains(tabsManager) && tabsManager.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        for (int i = sidePanels.size() - 1; i >= 0; i--) {
            if (sidePanels.get(i).mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (int i = sidePanels.size() - 1; i >= 0; i--) {
            // Side panels receive only the vertical scroll amount.
            if (sidePanels.get(i).mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Tabs see key presses before the base screen does.
        if (tabsManager != null && tabsManager.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void onSearchSubmitted() {
        // Called after a search is submitted; sets the active container's scroll offset to 0.
        if (activeContainer != null) activeContainer.setScrollOffset(0);
    }

    // --- UiHost ---

    @Override
    public <T extends Widget> T addDrawableChild(T widget) {
        // Passing an array selects the base array overload rather than this method, so the call
        // does not recurse; the widget is returned for chaining.
        addDrawableChild(new Widget[]{widget});
        return widget;
    }

    @Override
    public int getInitialWidth() {
        return initialWidth;
    }

    @Override
    public int getInitialHeight() {
        return initialHeight;
    }

    /**
     * Puts the given widgets in the given render order, in the slots they already occupy.
     */
    @Override
    public void updateRenderOrder(List<AnimatedWidget> order) {
        // Collects the current list positions of the requested widgets, skipping absent and
        // repeated ones, then sorts the positions and fills them in the requested order. For
        // example, order [C, A] with A at 2 and C at 5 puts C at 2 and A at 5. Every other widget
        // keeps its place.
        List<Integer> slots = new ArrayList<>();
        List<AnimatedWidget> present = new ArrayList<>();
        for (AnimatedWidget widget : order) {
            int index = widgets.indexOf(widget);
            if (index >= 0 && !present.contains(widget)) {
                slots.add(index);
                present.add(widget);
            }
        }
        Collections.sort(slots);
        for (int i = 0; i < slots.size(); i++) {
            widgets.set(slots.get(i), present.get(i));
        }
    }

    @Override
    public Screen asScreen() {
        return this;
    }

    @Override
    public void setHitBottom(boolean hitBottom) {
        this.hitBottom = hitBottom;
    }

    /**
     * Host of the chrome widgets (header, its search box, tabs): the desktop UI overlay while this screen
     * is the desktop super screen (so they stay above the windows and the taskbar background), the screen
     * itself otherwise.
     */
    private final class ChromeHost implements UiHost {
        /**
         * The last overlay chrome was added to. It is kept so remove() can take widgets off it
         * even after desktop mode is switched off.
         */
        private Screen overlay;

        private Screen target() {
            // Falls back to this screen when the overlay is not available, even in desktop mode.
            if (isChromeInDesktopOverlay()) {
                Screen o = client.getDesktopUiOverlay();
                if (o != null) {
                    overlay = o;
                    return o;
                }
            }
            return ReScreen.this;
        }

        @Override
        public <T extends Widget> T addDrawableChild(T widget) {
            target().addDrawableChild(widget);
            return widget;
        }

        @Override
        public void remove(Widget widget) {
            // Removes the widget from both possible hosts because it may have been added while the
            // other mode was active.
            ReScreen.this.remove(widget);
            if (overlay != null) overlay.remove(widget);
        }

        @Override
        public void setFocusedWidget(Widget widget) {
            // Focus, modifier keys and sizes all come from the screen itself, wherever the chrome
            // is drawn.
            ReScreen.this.setFocusedWidget(widget);
        }

        @Override
        public Widget getFocusedWidget() {
            return ReScreen.this.getFocusedWidget();
        }

        @Override
        public boolean hasShiftDown() {
            return ReScreen.this.hasShiftDown();
        }

        @Override
        public boolean hasControlDown() {
            return ReScreen.this.hasControlDown();
        }

        @Override
        public boolean hasAltDown() {
            return ReScreen.this.hasAltDown();
        }

        @Override
        public int getWidth() {
            return ReScreen.this.getWidth();
        }

        @Override
        public int getHeight() {
            return ReScreen.this.getHeight();
        }

        @Override
        public int getInitialWidth() {
            return initialWidth;
        }

        @Override
        public int getInitialHeight() {
            return initialHeight;
        }

        @Override
        public void updateRenderOrder(List<AnimatedWidget> order) {
            ReScreen.this.updateRenderOrder(order);
        }

        @Override
        public Screen asScreen() {
            // Returns the screen even while widgets are drawn on the overlay.
            return ReScreen.this;
        }

        @Override
        public void setHitBottom(boolean hitBottom) {
            ReScreen.this.setHitBottom(hitBottom);
        }
    }

    /**
     * Search behaviour of the header search box: every text change goes to {@link #setOnTextChange},
     * Enter goes to {@link #setOnSearchEnter}. Whether the mode is live (searches while typing) is
     * published as {@link HeaderBuilder#liveUpdate}.
     */
    public static class SearchMode {
        /**
         * Fixed for the lifetime of the mode; the header copies it into liveUpdate when the mode
         * is set.
         */
        private final boolean live;
        /**
         * The header copies the placeholder when the mode is shown, so later changes apply the
         * next time setSearchMode shows it.
         */
        private String placeholder = "Search...";
        private Consumer<String> onSearchEnter;
        private Consumer<String> onTextChange;
        /**
         * Last text typed in this mode. The header writes it on every change and on Enter, and
         * puts it back into the box when the mode is shown again.
         */
        private String text = "";

        public SearchMode(boolean live) {
            this.live = live;
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
        }

        public void setOnSearchEnter(Consumer<String> onSearchEnter) {
            this.onSearchEnter = onSearchEnter;
        }

        public void setOnTextChange(Consumer<String> onTextChange) {
            this.onTextChange = onTextChange;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public Consumer<String> getOnSearchEnter() {
            return onSearchEnter;
        }

        public Consumer<String> getOnTextChange() {
            return onTextChange;
        }

        public boolean isLive() {
            return live;
        }
    }

    /**
     * The screen's header: the button rows of {@link beldavex.rescreen.ui.widgets.HeaderBuilder} plus a
     * search box driven by a {@link SearchMode}. Also usable for side panel headers.
     */
    public static class HeaderBuilder extends beldavex.rescreen.ui.widgets.HeaderBuilder {
        /**
         * Preferred search box size. The box is hidden when fewer than SEARCH_MIN_WIDTH pixels fit
         * between the buttons.
         */
        private static final int SEARCH_WIDTH = 180;
        private static final int SEARCH_MIN_WIDTH = 60;
        private static final int SEARCH_HEIGHT = 18;

        private final ReScreen screen;
        /**
         * Where header widgets go: the chrome host for the screen's own header, or the screen
         * itself when built through the public constructor.
         */
        private final UiHost host;
        /**
         * Mirrors whether the current mode is live; false when there is no mode.
         */
        public boolean liveUpdate;
        public TextInputWidget searchBox;
        private SearchMode searchMode;
        private boolean searchShown;

        public HeaderBuilder(ReScreen screen) {
            // Hosts widgets directly on the screen, bypassing the chrome host and its overlay
            // placement.
            this(screen, screen);
        }

        private HeaderBuilder(ReScreen screen, UiHost host) {
            super(host);
            this.screen = screen;
            this.host = host;
        }

        @Override
        public HeaderBuilder position(Position pos) {
            // These overrides only narrow the return type so chained calls keep this subclass.
            super.position(pos);
            return this;
        }

        @Override
        public HeaderBuilder size(int size) {
            super.size(size);
            return this;
        }

        @Override
        public HeaderBuilder visible(boolean visible) {
            super.visible(visible);
            return this;
        }

        @Override
        public HeaderBuilder addLeft(BufferedImage image, Runnable action, String hint) {
            super.addLeft(image, action, hint);
            return this;
        }

        @Override
        public HeaderBuilder addLeft(String imagePath, Runnable action, String hint) {
            super.addLeft(imagePath, action, hint);
            return this;
        }

        @Override
        public HeaderBuilder addLeft(SquareButtonWidget button) {
            super.addLeft(button);
            return this;
        }

        @Override
        public HeaderBuilder addLeft(AnimatedWidget widget) {
            super.addLeft(widget);
            return this;
        }

        @Override
        public HeaderBuilder addRight(BufferedImage image, Runnable action, String hint) {
            super.addRight(image, action, hint);
            return this;
        }

        @Override
        public HeaderBuilder addRight(String imagePath, Runnable action, String hint) {
            super.addRight(imagePath, action, hint);
            return this;
        }

        @Override
        public HeaderBuilder addRight(SquareButtonWidget button) {
            super.addRight(button);
            return this;
        }

        @Override
        public HeaderBuilder addRight(AnimatedWidget widget) {
            super.addRight(widget);
            return this;
        }

        public int getHeaderSize() {
            return headerSize;
        }

        public Position getPosition() {
            return position;
        }

        public boolean isVisible() {
            return visible;
        }

        @Override
        public void build() {
            // The search box is re-added before the base build and positioned after it, because
            // its span depends on where the buttons were placed.
            if (searchShown && searchBox != null) host.addDrawableChild(searchBox);
            super.build();
            layoutSearchBox();
        }

        @Override
        public void reset() {
            super.reset();
            // Reset also clears the mode and hides the search box.
            setSearchMode(null, false);
        }

        @Override
        public void clearHeaderWidgets() {
            super.clearHeaderWidgets();
            // The search box is taken off the host, but searchShown is left as it is, so the next
            // build() adds it back.
            if (searchBox != null) host.remove(searchBox);
        }

        @Override
        public void updateButtonPositions() {
            super.updateButtonPositions();
            layoutSearchBox();
        }

        public void requestLayoutUpdate() {
            updateButtonPositions();
        }

        /**
         * Shows the search box for the given mode (keeping the text last typed for that mode), or hides it.
         */
        public void setSearchMode(SearchMode mode, boolean show) {
            searchMode = mode;
            // Showing without a mode counts as hiding.
            searchShown = show && mode != null;
            liveUpdate = mode != null && mode.isLive();
            if (!searchShown) {
                if (searchBox != null) host.remove(searchBox);
                return;
            }
            // One box is reused across modes, so its change and Enter handlers are attached only
            // once, when it is created.
            if (searchBox == null) {
                searchBox = new TextInputWidget.Builder()
                        .placeholder(mode.getPlaceholder())
                        .onChange(this::onSearchTextChanged)
                        .size(SEARCH_WIDTH, SEARCH_HEIGHT)
                        .build();
                // Enter reaches the focused box wherever it is hosted (screen or desktop UI overlay)
                searchBox.addOnEnter(w -> submitSearch());
            }
            searchBox.placeholder = mode.getPlaceholder();
            // Text is set only when it differs from what the box already holds.
            if (!mode.text.equals(searchBox.getText())) searchBox.setText(mode.text);
            host.addDrawableChild(searchBox);
            layoutSearchBox();
        }

        private void onSearchTextChanged() {
            if (searchMode == null || searchBox == null) return;
            String text = searchBox.getText();
            // The text is stored in the mode before any listener runs, so the mode keeps it even
            // without one.
            searchMode.text = text;
            if (searchMode.onTextChange != null) searchMode.onTextChange.accept(text);
        }

        private void submitSearch() {
            if (searchMode == null || searchBox == null) return;
            String text = searchBox.getText();
            searchMode.text = text;
            // After the listener, if any, the screen scrolls the active container to its top.
            if (searchMode.onSearchEnter != null) searchMode.onSearchEnter.accept(text);
            screen.onSearchSubmitted();
        }

        private void layoutSearchBox() {
            if (searchBox == null) return;
            // Only top and bottom headers show the search box.
            boolean horizontal = position == Position.TOP || position == Position.BOTTOM;
            int left = 5;
            int right = host.getWidth() - 5;
            // The free span runs from the rightmost visible left button to the leftmost visible
            // right button, with 5-pixel margins.
            for (AnimatedWidget b : leftButtons) {
                if (b.visible) left = Math.max(left, b.getX() + b.getWidth() + 5);
            }
            for (AnimatedWidget b : rightButtons) {
                if (b.visible) right = Math.min(right, b.getX() - 5);
            }
            // For example, width 800 with left buttons ending at 95 and right buttons starting at
            // 705 gives left 100, right 700 and w = min(180, 600) = 180.
            int w = Math.min(SEARCH_WIDTH, right - left);
            searchBox.visible = searchShown && visible && horizontal && w >= SEARCH_MIN_WIDTH;
            if (!searchBox.visible) return;
            // Fits inside the header with 2 pixels on each side, at least 1. For example, header
            // 16 gives 12 and header 30 gives 18.
            int h = Math.min(SEARCH_HEIGHT, Math.max(1, headerSize - 4));
            // Centred on the host, then kept within the free span. With the numbers above, x =
            // (800 - 180) / 2 = 310, inside 100 to 520.
            int x = Math.clamp((host.getWidth() - w) / 2, left, right - w);
            // The header's top edge is 0 for a top header and the host height minus the header
            // size for a bottom one; the box is centred vertically within it.
            int top = position == Position.TOP ? 0 : host.getHeight() - headerSize;
            searchBox.setPosition(x, top + (headerSize - h) / 2);
            searchBox.setSize(w, h);
        }
    }
}
