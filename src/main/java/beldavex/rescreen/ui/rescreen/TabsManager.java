/*
 * Shows a horizontal strip of tabs, each tied to a Container on the owning ReScreen, and keeps
 * which tab is active. Visible tabs are turned into visual entries: a tab whose container belongs
 * to a group in the screen's group manager is merged with its fellow members into one button whose
 * label joins their names with " | ". Every other visible tab gets a button of its own.
 * updateLayout runs on each tick and after every change. It rebuilds the entries, measures their
 * widths, clamps and eases the scroll, and places the entry buttons and the plus button, either
 * left-to-right or right-to-left. Mouse handlers select, rename, ungroup, close and drag tabs, and
 * a drag that leaves the strip vertically is handed to the group manager's drop zones. A removed
 * tab is drawn as a temporary button that plays a closing animation, and a rename puts a text
 * field in place of the tab until it is committed.
 */
package beldavex.rescreen.ui.rescreen;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Identifier;
import beldavex.rescreen.util.Sound;
import beldavex.rescreen.util.SoundUtils;

public class TabsManager extends AnimatedWidget {
    private final ReScreen screen;
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Holds each tab that was active just before a switch in setActiveTab. It can include null
     * when no tab was active, and it keeps first-insertion order.
     */
    public Set<Tab> previousTabs = new LinkedHashSet<>();
    public Tab previousTab = null;
    /**
     * This is an index into tabs, not into entryOrder. removeTab and drag reordering shift it so
     * that it keeps pointing at the same tab.
     */
    private int activeTabIndex = 0;

    private boolean allowClose = true;
    private boolean allowRename = true;
    private boolean allowReorder = true;
    private boolean allowAdd = true;
    private boolean rightToLeft = false;
    private boolean resetEntrance = true;
    private boolean animateTabLayout = true;

    /**
     * The drawn scroll position. updateLayout eases it toward targetScrollOffset, which is clamped
     * there to the range zero to maxScroll.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;
    private final int tabPadding = 5;
    private final int tabGap = 4;
    private SquareButtonWidget plusButton;

    /**
     * Index into tabs of the tab being renamed, or -1 when no rename is in progress.
     */
    public int renamingTabIndex = -1;
    private TextInputWidget renameWidget;

    /**
     * Index into tabs of the pressed tab. It is set on a left press even before the pointer has
     * moved far enough to count as a drag.
     */
    private int draggingTabIndex = -1;
    private boolean dragging = false;
    /**
     * This is an index into entryOrder, not into tabs. dragOverTabIndex converts it to a tab
     * position.
     */
    private int dragOverIndex = -1;
    private float dragStartX = 0f, dragStartY = 0f;
    private float dragCurrentX = 0f, dragCurrentY = 0f;
    /**
     * True while a drag has gone more than 8 px above or below the strip. The release is then
     * treated as a drop onto a group drop zone instead of a reorder.
     */
    private boolean detachedDragging = false;
    private Tab dragTabForGrouping = null;
    private VisualEntry pressedEntry = null;
    private Tab pressedSegmentTab = null;
    /**
     * Key in entryMap of the entry that follows the pointer during an in-strip drag. It is null
     * when no entry is floating.
     */
    private Object floatingEntryKey = null;
    private float floatingEntryOffsetX = 0f, floatingEntryOffsetY = 0f;
    private float floatingEntryWidth = 0f;

    private Consumer<Tab> onTabSelected;
    private final List<Consumer<Tab>> onTabClosedListeners = new ArrayList<>();
    private Consumer<Tab> onTabRenamed;
    private Function<Tab, String> onRenameStart;
    private Runnable onTabAdded;
    private Runnable onPlusButtonClicked;
    private Consumer<List<Tab>> onTabsReordered;

    /**
     * Keys are compared by identity. A key is either a group object, for merged tabs, or the Tab
     * itself.
     */
    private final Map<Object, VisualEntry> entryMap = new IdentityHashMap<>();
    /**
     * The order in which entries are laid out, drawn, hit-tested and counted for drag positions.
     */
    private final List<Object> entryOrder = new ArrayList<>();

    /**
     * The pointer must move more than this many pixels from the press before the press becomes a
     * drag. For example, moving 6 px right and 6 px down gives sqrt(72) ≈ 8.49, which starts a
     * drag.
     */
    private static final float DRAG_THRESHOLD = 8f;
    private static final float CLOSE_ANIMATION_SPEED = 6.5f;

    /**
     * The anchors record the strip's margins from the screen's left and right edges, so its width
     * can follow screen resizes.
     */
    private boolean widthAnchorsSet = false;
    private int widthLeftAnchor = 0;
    private int widthRightAnchor = 0;
    private int lastScreenWidth = -1;
    /**
     * Standalone buttons that only play the close animation. They are not in tabs and are dropped
     * once their animation finishes.
     */
    private final List<IconButton> closingTabs = new ArrayList<>();

    public TabsManager(ReScreen screen) {
        // Starts at y=30 and 30 px high, spanning the whole screen width.
        super(0, 30, screen.getWidth(), 30, "TabsManager");
        this.screen = screen;

        this.animateElevation = false;
        this.enableHoverColors = false;
        this.entranceAnimationEnabled = false;
        // With x=0 and a width equal to the screen width, both anchors come out as 0, so the strip
        // keeps filling the screen.
        captureWidthAnchors();
    }

    @Override
    public boolean canBeFocused() {
        return false;
    }

    /**
     * A tab's data. Its widget is a backing button that updateLayout sizes, and its equality is
     * decided by the id taken from the identity hash at construction.
     */
    public static class Tab {
        private String name;
        private String iconPath;
        private boolean unsaved;
        private Container container;
        private final int id;
        private IconButton widget;
        private boolean visible = true;
        private Object data = null;

        public Tab(String name, Container container) {
            this(name, container, null);
        }

        public Tab(String name, Container container, String iconPath) {
            this.name = name;
            this.iconPath = iconPath;
            this.container = container;
            this.unsaved = false;
            this.id = System.identityHashCode(this);
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getIconPath() { return iconPath; }
        /**
         * The backing widget gets the new icon at once. The visible entry button picks it up at
         * the next updateEntries.
         */
        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
            if (widget != null) {
                applyIcon(widget, iconPath);
            }
        }
        public boolean isUnsaved() { return unsaved; }
        public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
        public Container getContainer() { return container; }
        public void setContainer(Container container) { this.container = container; }
        public int getId() { return id; }
        public IconButton getWidget() { return widget; }
        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public Object getData() { return data; }
        public void setData(Object data) { this.data = data; }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Tab other = (Tab) obj;
            return this.id == other.id;
        }
    }

    /**
     * One on-screen button, for either one tab or a whole group. segmentStarts and segmentWidths
     * give each member's label offset and width in pixels inside the joined label, counted from
     * after the left padding.
     */
    private static class VisualEntry {
        List<Tab> tabs = new ArrayList<>();
        IconButton widget;
        List<Integer> segmentWidths = new ArrayList<>();
        List<Integer> segmentStarts = new ArrayList<>();
        String label;
    }

    /**
     * A non-static inner class: every setter writes straight into this TabsManager, so settings
     * apply immediately and build returns the same instance.
     */
    public class Builder {
        /**
         * position and size recapture the width anchors, so later screen resizes keep the new
         * margins.
         */
        public Builder position(int x, int y) { setPosition(x, y); captureWidthAnchors(); return this; }
        public Builder size(int width, int height) { setSize(width, height); captureWidthAnchors(); return this; }
        public Builder visible(boolean visible) { setVisible(visible); return this; }
        public Builder allowClose(boolean allow) { allowClose = allow; return this; }
        public Builder allowRename(boolean allow) { allowRename = allow; return this; }
        public Builder allowReorder(boolean allow) { allowReorder = allow; return this; }
        public Builder allowAdd(boolean allow) { allowAdd = allow; return this; }
        public Builder rightToLeft(boolean rtl) { rightToLeft = rtl; return this; }
        public Builder resetEntranceAnimation(boolean reset) { resetEntrance = reset; return this; }
        public Builder animateTabLayout(boolean animate) { animateTabLayout = animate; applyTabLayoutAnimationSetting(); return this; }
        public Builder onTabSelected(Consumer<Tab> callback) { onTabSelected = callback; return this; }
        /**
         * Each call appends a listener, and unlike addOnTabClosedListener it does not skip one
         * that is already registered.
         */
        public Builder onTabClosed(Consumer<Tab> callback) { onTabClosedListeners.add(callback); return this; }
        public Builder onTabRenamed(Consumer<Tab> callback) { onTabRenamed = callback; return this; }
        public Builder onRenameStart(Function<Tab, String> callback) { onRenameStart = callback; return this; }
        public Builder onTabAdded(Runnable callback) { onTabAdded = callback; return this; }
        public Builder onPlusButtonClicked(Runnable callback) { onPlusButtonClicked = callback; return this; }
        public Builder onTabsReordered(Consumer<List<Tab>> callback) { onTabsReordered = callback; return this; }

        public TabsManager build() {
            // Creates the plus button when adding is allowed, and drops an existing one when
            // adding has since been disallowed.
            if (allowAdd && plusButton == null) {
                plusButton = new SquareButtonWidget.Builder()
                        .identifier(Identifier.icon("newTab.png"))
                        .size(18, 18)
                        .animateLayout(animateTabLayout)
                        .onClick(() -> {
                            if (onPlusButtonClicked != null) onPlusButtonClicked.run();
                        })
                        .entranceCorner(EntranceCorner.TOP_LEFT)
                        .build();
            } else if (!allowAdd && plusButton != null) {
                plusButton = null;
            }
            updateLayout();
            return TabsManager.this;
        }
    }

    /**
     * Left empty, so the strip paints only its child widgets.
     */
    @Override
    protected void drawBackground(IDrawContext ctx) {
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Draws the entries first, then the closing buttons over them, then the plus button, and
        // the rename field last so it sits on top.
        for (Object key : entryOrder) {
            VisualEntry e = entryMap.get(key);
            if (e != null && e.widget != null) {
                e.widget.render(ctx, mouseX, mouseY, Config.deltaTime);
            }
        }
        for (IconButton closingTab : closingTabs) {
            closingTab.render(ctx, mouseX, mouseY, Config.deltaTime);
        }

        if (allowAdd && plusButton != null) plusButton.render(ctx, mouseX, mouseY, Config.deltaTime);

        if (renamingTabIndex >= 0 && renameWidget != null) {
            renameWidget.render(ctx, mouseX, mouseY, Config.deltaTime);
        }
    }

    public void renderFloatingTab(IDrawContext ctx, int mouseX, int mouseY) {
        if (!dragging || detachedDragging || floatingEntryKey == null) return;
    }

    public Builder builder() { return new Builder(); }

    /**
     * Wraps around over all tabs, hidden ones included. For example, with 3 tabs and index 0,
     * going back gives (0 - 1 + 3) % 3 = 2.
     */
    public void loopTabs(boolean next) {
        if (tabs.isEmpty()) return;
        if (next) {
            activeTabIndex = (activeTabIndex + 1) % tabs.size();
        } else {
            activeTabIndex = (activeTabIndex - 1 + tabs.size()) % tabs.size();
        }
        setActiveTab(activeTabIndex);
    }

    /**
     * Drops the backing widgets and all entries but keeps the tabs. The next updateEntries
     * recreates the entries.
     */
    public void clearWidgets() {
        for (Tab tab : tabs) {
            if (tab.widget != null) {
                tab.widget = null;
            }
        }

        closingTabs.clear();
        entryMap.clear();
        entryOrder.clear();
    }

    public void clearTabs() {
        clearWidgets();
        tabs.clear();
    }

    /**
     * Only visible tabs get a new backing widget, so hidden tabs keep a null widget until they are
     * rebuilt.
     */
    public void rebuildAllTabWidgets() {
        clearWidgets();
        for (Tab tab : tabs) {
            if (tab.visible) {
                createBackingTabWidget(tab);
            }
        }

        if (allowAdd && plusButton == null) {
            plusButton = new SquareButtonWidget.Builder()
                    .identifier(Identifier.icon("newTab.png"))
                    .size(18, 18)
                    .animateLayout(animateTabLayout)
                    .onClick(() -> {
                        if (onPlusButtonClicked != null) onPlusButtonClicked.run();
                    })
                    .entranceCorner(EntranceCorner.TOP_LEFT)
                    .build();
        }

        updateLayout();
    }

    public Tab addTab(String name, Container container) {
        return addTab(name, container, null);
    }

    /**
     * Appends the tab at the end without selecting it. onTabAdded runs before the layout is
     * refreshed.
     */
    public Tab addTab(String name, Container container, String iconPath) {
        Tab tab = new Tab(name, container, iconPath);
        tabs.add(tab);
        createBackingTabWidget(tab);
        if (onTabAdded != null) onTabAdded.run();
        updateLayout();
        return tab;
    }

    /**
     * Does the same as addTab, but for a Tab the caller built.
     */
    public Tab addTabRaw(Tab tab) {
        tabs.add(tab);
        createBackingTabWidget(tab);
        if (onTabAdded != null) onTabAdded.run();
        updateLayout();
        return tab;
    }

    public void removeTab(int index) {
        removeTab(index, true);
    }

    /**
     * Removes the tab without notifying the close listeners.
     */
    public void removeTabRaw(int index) {
        removeTab(index, false);
    }

    private void removeTab(int index, boolean notifyClose) {
        if (index < 0 || index >= tabs.size()) return;
        Tab tab = tabs.get(index);

        // The close animation is set up before the removal, because it copies the entry's current
        // position, which is still in entryMap.
        beginClosingAnimation(tab);
        tabs.remove(index);
        // Keeps the active index on the same tab: with tab 3 active, removing tab 1 makes the
        // active index 2. If the active tab itself is removed, the same index now names the next
        // tab.
        if (index < activeTabIndex) activeTabIndex--;
        if (index < renamingTabIndex) renamingTabIndex--;
        else if (index == renamingTabIndex) {
            if (screen.getFocusedWidget() == renameWidget) screen.setFocusedWidget(null);
            renameWidget = null;
            renamingTabIndex = -1;
        }
        // For example, with 3 tabs where tab 2 is active and removed, the size becomes 2 and the
        // index clamps to 1.
        if (activeTabIndex >= tabs.size()) activeTabIndex = Math.max(0, tabs.size() - 1);

        // Reselects the tab even when the index did not change, so onTabSelected fires after every
        // removal. An empty list clears the screen's container.
        if (!tabs.isEmpty()) {
            setActiveTab(activeTabIndex);
        } else {
            screen.setActiveContainer(null);
        }

        if (notifyClose) {
            // Iterates over a copy, so a listener can add or remove listeners during dispatch
            // without a ConcurrentModificationException.
            new ArrayList<>(onTabClosedListeners).forEach(listener -> listener.accept(tab));
        }
        updateLayout();
    }

    /**
     * Out-of-range indexes are ignored. The outgoing tab is recorded first; then the container is
     * switched, the highlight is refreshed, entrance animations are optionally replayed, and
     * finally onTabSelected is called.
     */
    public void setActiveTab(int index) {
        if (index < 0 || index >= tabs.size()) return;

        previousTabs.add(getActiveTab());
        previousTab = getActiveTab();

        activeTabIndex = index;
        Tab activeTab = tabs.get(index);
        screen.setActiveContainer(activeTab.getContainer());
        updateEntryStates();

        if (activeTab.getContainer() != null && resetEntrance) {
            for (AnimatedWidget widget : activeTab.getContainer().getWidgets()) {
                if (widget != null && widget.entranceAnimationEnabled) {
                    widget.resetEntranceAnimation();
                }
            }
        }

        if (onTabSelected != null) onTabSelected.accept(activeTab);
    }

    /**
     * Selects the first tab whose container is equal to the argument, and does nothing if no tab
     * matches.
     */
    public void setActiveTab(Container container) {
        for (int i = 0; i < tabs.size(); i++) {
            previousTabs.add(getActiveTab());
            previousTab = getActiveTab();
            if (Objects.equals(tabs.get(i).getContainer(), container)) {
                setActiveTab(i);
                break;
            }
        }
    }

    /**
     * Returns null when the index is out of range, for example when there are no tabs.
     */
    public Tab getActiveTab() {
        return activeTabIndex >= 0 && activeTabIndex < tabs.size() ? tabs.get(activeTabIndex) : null;
    }

    public int getActiveTabIndex() {
        return activeTabIndex;
    }

    /**
     * Returns a copy of the list, so callers cannot change the order, though the Tab objects
     * themselves are shared.
     */
    public List<Tab> getTabs() {
        return new ArrayList<>(tabs);
    }

    public SquareButtonWidget getPlusButton() {
        return plusButton;
    }

    /**
     * The backing widget is separate from the entry button: updateLayout mirrors geometry onto it
     * only when the tab stands alone, and drawContent never renders it.
     */
    private void createBackingTabWidget(Tab tab) {
        // The "*" suffix marks an unsaved tab, and every label and width computation appends it
        // the same way so they agree.
        String displayName = tab.name + (tab.unsaved ? "*" : "");
        IconButton.Builder builder = new IconButton.Builder()
                .label(displayName)
                .onClick(() -> {})
                .entranceCorner(EntranceCorner.TOP_LEFT)
                .animateLayout(animateTabLayout)
                .entranceAnimation(false)
                .setSelectable(true)
                .centered(false);
        if (tab.iconPath != null && !tab.iconPath.isBlank()) {
            builder.imagePath(tab.iconPath);
        }
        tab.widget = builder.build();
        tab.widget.setVisible(true);
    }

    /**
     * A null or blank path clears the icon, and the cast selects the BufferedImage overload of
     * setIcon.
     */
    private static void applyIcon(IconButton button, String iconPath) {
        if (iconPath == null || iconPath.isBlank()) {
            button.setIcon((BufferedImage) null);
        } else {
            button.setIcon(iconPath);
        }
    }

    /**
     * The text width plus 20 px of room when an icon is set. For example, a 50 px label with an
     * icon gives 70.
     */
    private int tabLabelWidth(Tab tab) {
        String label = tab.name + (tab.unsaved ? "*" : "");
        int width = TextRenderer.tr.getWidth(label);
        if (tab.iconPath != null && !tab.iconPath.isBlank()) {
            width += 20;
        }
        return width;
    }

    /**
     * A grouped entry is measured from its joined label with no icon room, since updateEntries
     * clears the icon on group buttons.
     */
    private int entryLabelWidth(VisualEntry entry) {
        if (entry == null) return 0;
        if (entry.tabs.size() == 1) return tabLabelWidth(entry.tabs.getFirst());
        return TextRenderer.tr.getWidth(entry.label);
    }

    /**
     * Pushes the flag to every existing child widget. Widgets created later read the field when
     * they are built.
     */
    private void applyTabLayoutAnimationSetting() {
        if (plusButton != null) plusButton.setAnimateLayout(animateTabLayout);
        if (renameWidget != null) renameWidget.setAnimateLayout(animateTabLayout);
        for (Tab tab : tabs) {
            if (tab.widget != null) tab.widget.setAnimateLayout(animateTabLayout);
        }
        for (VisualEntry entry : entryMap.values()) {
            if (entry != null && entry.widget != null) {
                entry.widget.setAnimateLayout(animateTabLayout);
            }
        }
    }

    /**
     * Does nothing when animations are off or the tab has no entry, such as a hidden tab.
     * Otherwise it builds a button that copies the look of the whole entry or of the tab's segment
     * in a group.
     */
    private void beginClosingAnimation(Tab tab) {
        if (!Config.animationsEnabled || tab == null) return;

        VisualEntry entry = null;
        for (Object key : entryOrder) {
            VisualEntry candidate = entryMap.get(key);
            if (candidate != null && candidate.tabs.contains(tab)) {
                entry = candidate;
                break;
            }
        }
        if (entry == null || entry.widget == null) return;

        int segmentIndex = entry.tabs.indexOf(tab);
        int startX = entry.widget.getX();
        int width = entry.widget.getWidth();
        if (entry.tabs.size() > 1 && segmentIndex >= 0
                && segmentIndex < entry.segmentStarts.size()
                && segmentIndex < entry.segmentWidths.size()) {
            // For example, an entry at x=100 with a segment starting at 60 and 40 wide puts the
            // closing button at 100 + 5 + 60 = 165 with a width of 40 + 10 = 50.
            startX += tabPadding + entry.segmentStarts.get(segmentIndex);
            width = entry.segmentWidths.get(segmentIndex) + tabPadding * 2;
        }

        String label = tab.name + (tab.unsaved ? "*" : "");
        IconButton.Builder builder = new IconButton.Builder()
                .label(label)
                .pos(startX, entry.widget.getY())
                .size(width, entry.widget.getHeight())
                .animateLayout(false)
                .entranceAnimation(false)
                .setSelectable(true)
                .centered(entry.tabs.size() > 1);
        if (tab.iconPath != null && !tab.iconPath.isBlank()) {
            builder.imagePath(tab.iconPath);
        }

        IconButton closingTab = builder.build();
        closingTab.setSelected(entry.widget.isSelected());
        // Clips to the strip bounds with a 2 px margin and 7 px below, the same region used for
        // the other child widgets.
        closingTab.setScissorRegion(getX() - 2, getY() - 2, getX() + getWidth() + 2, getY() + getHeight() + 7);
        // Collapses toward the side the tabs are laid out from.
        closingTab.startClosingAnimation(
                rightToLeft ? ClosingAnchor.RIGHT : ClosingAnchor.LEFT,
                CLOSE_ANIMATION_SPEED);
        closingTabs.add(closingTab);
    }

    private void updateClosingAnimations() {
        if (closingTabs.isEmpty()) return;

        // The iterator's remove drops finished buttons during the walk without a
        // ConcurrentModificationException. Buttons still running get a fresh clip in case the
        // strip moved.
        Iterator<IconButton> iterator = closingTabs.iterator();
        while (iterator.hasNext()) {
            IconButton closingTab = iterator.next();
            if (closingTab.isClosingAnimationFinished()) {
                iterator.remove();
                continue;
            }
            closingTab.setScissorRegion(getX() - 2, getY() - 2, getX() + getWidth() + 2, getY() + getHeight() + 7);
        }
    }

    /**
     * Rebuilds the entry list from tabs. Only visible tabs count, and seen lets a group appear
     * once, at the position of its first visible member.
     */
    private void updateEntries() {
        List<Object> newOrder = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (Tab t : tabs) {
            if (!t.visible) continue;

            Container c = t.getContainer();
            ContainerGroupManager.Group g = c != null ? screen.getGroupManager().getGroup(c) : null;
            Object key = g != null ? (Object) g : (Object) t;

            if (seen.contains(key)) continue;
            seen.add(key);

            // Reuses the existing entry for a key so that its button keeps its animation state.
            // Only entries new to entryMap get an entrance animation.
            VisualEntry e = entryMap.get(key);
            if (e == null) {
                e = new VisualEntry();
                e.widget = new IconButton.Builder()
                        .label("")
                        .onClick(() -> {})
                        .entranceCorner(EntranceCorner.TOP_LEFT)
                        .animateLayout(animateTabLayout)
                        .entranceAnimation(true)
                        .setSelectable(true)
                        .centered(true)
                        .build();
                e.widget.setVisible(true);
                entryMap.put(key, e);
            }

            // Membership, names and widths can change between passes, so all three lists are
            // refilled every time.
            e.tabs.clear();
            e.segmentStarts.clear();
            e.segmentWidths.clear();

            if (g == null) {
                e.tabs.add(t);
                String lbl = t.name + (t.unsaved ? "*" : "");
                e.label = lbl;
                e.segmentStarts.add(0);
                e.segmentWidths.add(tabLabelWidth(t));
                applyIcon(e.widget, t.iconPath);
            } else {
                applyIcon(e.widget, null);
                // Segment order follows the group manager's member order, not tabs. Members are
                // matched against all tabs, visible or not. For example, labels 30 and 40 px wide
                // with a 10 px delimiter give starts 0 and 40 and the label "A | B".
                List<Container> members = screen.getGroupManager().getGroupMembers(c);
                int delimW = TextRenderer.tr.getWidth(" | ");
                int x = 0;
                e.label = "";

                for (int i = 0; i < members.size(); i++) {
                    Container mc = members.get(i);
                    Tab mt = null;
                    for (Tab tt : tabs) {
                        if (tt.getContainer() == mc) {
                            mt = tt;
                            break;
                        }
                    }
                    if (mt != null) {
                        e.tabs.add(mt);
                        String lbl = mt.name + (mt.unsaved ? "*" : "");
                        e.segmentStarts.add(x);
                        int lw = TextRenderer.tr.getWidth(lbl);
                        e.segmentWidths.add(lw);
                        x += lw;
                        if (i < members.size() - 1) x += delimW;
                        e.label = e.label + lbl;
                        if (i < members.size() - 1) e.label = e.label + " | ";
                    }
                }
            }
            newOrder.add(key);
        }

        // Entries whose key no longer appears are removed, along with their buttons.
        List<Object> toRemove = new ArrayList<>();
        for (Object k : entryMap.keySet()) {
            if (!newOrder.contains(k)) toRemove.add(k);
        }
        for (Object k : toRemove) entryMap.remove(k);

        entryOrder.clear();
        entryOrder.addAll(newOrder);
    }

    public void updateLayout() {
        // Skipped while the strip is hidden. Otherwise it updates the width, entries, scroll and
        // positions, in that order.
        if (!visible) return;
        updateWidthFromAnchors();
        updateEntries();

        List<Integer> widths = new ArrayList<>();
        for (Object key : entryOrder) {
            VisualEntry e = entryMap.get(key);
            // The tab being renamed takes the rename field's width so that its neighbours make
            // room. Every other entry is its label width plus padding on both sides.
            int width = (renamingTabIndex >= 0 && e.tabs.size() == 1 && tabs.indexOf(e.tabs.getFirst()) == renamingTabIndex && renameWidget != null)
                    ? renameWidget.getWidth()
                    : (entryLabelWidth(e) + tabPadding * 2);
            widths.add(width);
        }

        float totalWidth = 0;
        // Each entry adds its width plus a gap, and the plus button is counted as a square as wide
        // as the strip is high. For example, entries of 60 and 80 at height 30 give 64 + 84 + 34 =
        // 182.
        for (int w : widths) totalWidth += w + tabGap;
        if (allowAdd) totalWidth += getHeight() + tabGap;

        // For example, 182 px of content in a 150 px strip gives maxScroll 32. Clamping the target
        // here makes any wheel overscroll snap back.
        float maxScroll = Math.max(0, totalWidth - getWidth());
        targetScrollOffset = Math.max(0, Math.min(targetScrollOffset, maxScroll));
        // Each call closes the fraction speed × deltaTime of the remaining distance. Without
        // animations the offset jumps straight to the target.
        scrollOffset = Config.animationsEnabled
                ? scrollOffset + (targetScrollOffset - scrollOffset) * Config.globalScrollSpeed * Config.deltaTime
                : targetScrollOffset;

        List<Float> basePositions = new ArrayList<>();
        // Right-to-left right-aligns the run so that it ends at the strip's right edge. The plus
        // button comes first on the left, so the cursor skips its slot.
        float startX = rightToLeft ? getX() + getWidth() - totalWidth : getX();
        float cursor = startX;
        if (rightToLeft && allowAdd) cursor += getHeight() + tabGap;

        for (int w : widths) {
            basePositions.add(cursor);
            cursor += w + tabGap;
        }
        // In left-to-right mode the plus button goes after the last entry.
        float plusPos = cursor;

        for (int i = 0; i < entryOrder.size(); i++) {
            Object key = entryOrder.get(i);
            VisualEntry e = entryMap.get(key);
            int w = widths.get(i);
            float worldX = basePositions.get(i);

            if (e != null && e.widget != null) {
                // An entry dragged inside the strip follows the pointer, keeping the grab offset
                // and ignoring the scroll.
                if (dragging && floatingEntryKey != null && floatingEntryKey == key && !detachedDragging) {
                    int fx = Math.round(dragCurrentX - floatingEntryOffsetX);
                    e.widget.setPosition(fx, getY());
                } else {
                    e.widget.setPosition((int) (worldX - scrollOffset), getY());
                }
                e.widget.setWidth(w);
                e.widget.setHeight(getHeight());
                e.widget.setMessage(e.label);
                e.widget.setScissorRegion(getX() - 2, getY() - 2, getX() + getWidth() + 2, getY() + getHeight() + 7);
            }

            // A single-tab entry's backing widget mirrors the entry's size and label, but is not
            // moved while its entry floats.
            if (e != null && e.tabs.size() == 1 && e.tabs.getFirst().widget != null) {
                IconButton bw = e.tabs.getFirst().widget;
                if (!dragging || floatingEntryKey == null || floatingEntryKey != key || detachedDragging) {
                    bw.setPosition((int) (worldX - scrollOffset), getY());
                }
                bw.setWidth(w);
                bw.setHeight(getHeight());
                bw.setMessage(e.label);
                bw.setScissorRegion(getX() - 2, getY() - 2, getX() + getWidth() + 2, getY() + getHeight() + 7);
            }
        }

        if (allowAdd && plusButton != null) {
            int plusButtonX = rightToLeft ? (int) (startX - scrollOffset) : (int) (plusPos - scrollOffset);
            plusButton.setPosition(plusButtonX, getY());
            plusButton.setHeight(getHeight());
            plusButton.setWidth(getHeight());
            plusButton.setScissorRegion(getX() - 2, getY() - 2, getX() + getWidth() + 2, getY() + getHeight() + 7);
        }

        // Selection and visibility are refreshed last, because the entries were just rebuilt.
        updateEntryStates();
    }

    /**
     * An entry is selected when any of its tabs is the active one, so a group lights up for any
     * active member. The entry of the tab being renamed is hidden so that the rename field shows
     * in its place.
     */
    private void updateEntryStates() {
        Tab at = getActiveTab();
        for (Object key : entryOrder) {
            VisualEntry e = entryMap.get(key);
            if (e != null && e.widget != null) {
                boolean sel = false;
                for (Tab t : e.tabs) {
                    if (t == at) {
                        sel = true;
                        break;
                    }
                }
                e.widget.setSelected(sel);
                if (e.tabs.size() == 1 && tabs.indexOf(e.tabs.getFirst()) == renamingTabIndex) {
                    e.widget.setVisible(false);
                } else {
                    e.widget.setVisible(true);
                }
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!visible) return;
        // Clicking elsewhere takes focus from the rename field, and this check then commits the
        // rename on the next tick.
        if (renamingTabIndex >= 0 && renameWidget != null && !renameWidget.isFocused()) {
            finishRename();
        }
        updateLayout();
        updateClosingAnimations();

        // Refreshes the backing widgets' labels so that renames and unsaved marks show.
        for (Tab tab : tabs) {
            if (tab.widget != null && tab.visible) {
                String displayName = tab.name + (tab.unsaved ? "*" : "");
                tab.widget.setMessage(displayName);
            }
        }
    }

    /**
     * Returns the first entry in entryOrder under the point. Closing buttons and the plus button
     * are not considered.
     */
    private VisualEntry findEntryAt(double mouseX, double mouseY) {
        for (Object key : entryOrder) {
            VisualEntry e = entryMap.get(key);
            if (e != null && e.widget != null && e.widget.isMouseOver(mouseX, mouseY)) {
                return e;
            }
        }
        return null;
    }

    private Object findEntryKey(VisualEntry entry) {
        for (Object key : entryOrder) {
            if (entryMap.get(key) == entry) {
                return key;
            }
        }
        return null;
    }

    /**
     * Maps an x position to a member tab by walking the segment widths with a delimiter between
     * them. A point left of the text clamps to the first segment, and one over a delimiter or past
     * the text falls back to the last tab. For example, with widths 30 and 40, a 10 px delimiter
     * and the widget at 100, a mouse x of 150 gives local 45, which is in the second segment [40,
     * 80).
     */
    private Tab findSegmentTab(VisualEntry e, double mouseX) {
        if (e == null) return null;
        int localX = (int) (mouseX - e.widget.getX() - tabPadding);
        if (localX < 0) localX = 0;
        int delimW = TextRenderer.tr.getWidth(" | ");
        int cursor = 0;
        for (int i = 0; i < e.tabs.size(); i++) {
            int w = e.segmentWidths.get(i);
            if (localX >= cursor && localX < cursor + w) return e.tabs.get(i);
            cursor += w;
            if (i < e.tabs.size() - 1) cursor += delimW;
        }
        if (!e.tabs.isEmpty()) return e.tabs.getLast();
        return null;
    }

    private void startFloatingEntry(VisualEntry entry, Object key, double mouseX, double mouseY) {
        floatingEntryKey = key;
        floatingEntryWidth = entry.widget.getWidth();
        // Stores the grab offset so the entry does not jump under the pointer when it starts
        // floating.
        floatingEntryOffsetX = (float) (mouseX - entry.widget.getX());
        floatingEntryOffsetY = (float) (mouseY - entry.widget.getY());
    }

    private void endFloatingEntry() {
        floatingEntryKey = null;
        floatingEntryOffsetX = 0f;
        floatingEntryOffsetY = 0f;
        floatingEntryWidth = 0f;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks go to the plus button first, then the rename field, then the entries.
        if (!isMouseOver(mouseX, mouseY)) return false;

        if (allowAdd && plusButton != null && plusButton.mouseClicked(mouseX, mouseY, button)) return true;

        if (renamingTabIndex >= 0 && renameWidget != null) {
            if (renameWidget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }

        VisualEntry e = findEntryAt(mouseX, mouseY);

        if (e != null) {
            // A left press only arms a possible drag. Selection happens on release, so a drag is
            // not also treated as a click. The press is consumed even when reordering is off.
            if (button == 0) {
                pressedEntry = e;
                pressedSegmentTab = findSegmentTab(e, mouseX);
                if (allowReorder && pressedSegmentTab != null) {
                    int idx = tabs.indexOf(pressedSegmentTab);
                    if (idx >= 0) {
                        draggingTabIndex = idx;
                        dragStartX = (float) mouseX;
                        dragStartY = (float) mouseY;
                        dragCurrentX = dragStartX;
                        dragCurrentY = dragStartY;
                        dragging = false;
                        detachedDragging = false;
                        dragTabForGrouping = pressedSegmentTab;
                    }
                }
                return true;
            }
            if (button == 1) {
                Tab segment = findSegmentTab(e, mouseX);
                if (segment != null) {
                    List<Container> members = screen.getGroupManager().getGroupMembers(segment.getContainer());
                    // Right-clicking a member of a group of two or more ungroups it. Otherwise it
                    // starts a rename, or, when renaming is disallowed, hands the tab to
                    // onTabRenamed directly.
                    if (members.size() > 1) {
                        screen.getGroupManager().ungroup(segment.getContainer());
                        updateLayout();
                        return true;
                    }
                    int idx = tabs.indexOf(segment);
                    if (idx >= 0) {
                        if (allowRename) {
                            startRename(idx);
                        } else if (onTabRenamed != null) {
                            onTabRenamed.accept(tabs.get(idx));
                        }
                        return true;
                    }
                }
            } else if (button == 2) {
                Tab segment = findSegmentTab(e, mouseX);
                if (segment != null) {
                    int idx = tabs.indexOf(segment);
                    if (idx >= 0) {
                        // A middle click closes the tab. When closing is disallowed, the close
                        // listeners are still notified but the tab is kept.
                        if (allowClose) {
                            removeTab(idx);
                        } else {
                            new ArrayList<>(onTabClosedListeners).forEach(listener -> listener.accept(segment));
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Does nothing unless a left press on a tab armed a drag.
        if (!visible || button != 0) return false;

        if (draggingTabIndex >= 0) {
            dragCurrentX = (float) mouseX;
            dragCurrentY = (float) mouseY;
            float dx = dragCurrentX - dragStartX;
            float dy = dragCurrentY - dragStartY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (!dragging && distance > DRAG_THRESHOLD) {
                dragging = true;
                if (pressedEntry != null) {
                    Object key = findEntryKey(pressedEntry);
                    if (key != null) startFloatingEntry(pressedEntry, key, mouseX, mouseY);
                }
            }
            // Recomputed on every move, so bringing the pointer back within 8 px of the strip
            // attaches the drag again.
            if (dragging) detachedDragging = mouseY < getY() - 8 || mouseY > getY() + getHeight() + 8;
            if (!detachedDragging && allowReorder) {
                float localX = (float) mouseX;
                // Passes x relative to the strip's left edge, and calculateDragOverIndex adds the
                // scroll offset.
                int over = calculateDragOverIndex(localX - getX());
                if (over != dragOverIndex) dragOverIndex = over;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!visible || button != 0) return false;

        boolean handled = false;
        // Three outcomes in priority order: a detached drag is dropped on the group manager's
        // active zone; a press that never passed the threshold selects the tab and plays a sound;
        // an in-strip drag reorders.
        if (detachedDragging && dragTabForGrouping != null) {
            DropZoneManager.DropZone activeZone = screen.getGroupManager().getDropZoneManager().getActiveZone();
            if (activeZone != null) {
                handled = screen.getGroupManager().handleDrop(activeZone, dragTabForGrouping);
            }
        } else if (pressedSegmentTab != null && !dragging) {
            int idx = tabs.indexOf(pressedSegmentTab);
            if (idx >= 0) {
                setActiveTab(idx);
                SoundUtils.playSound(Sound.SWITCHTAB);
                handled = true;
            }
        } else if (dragging && allowReorder && dragOverIndex >= 0 && draggingTabIndex >= 0 && dragOverTabIndex() != draggingTabIndex) {
            int target = dragOverTabIndex();
            // For example, with tabs A B C D and B active at index 1, dragging A from 0 to target
            // 2 gives B C A D, and the active index goes to 0, still B.
            Tab moved = tabs.remove(draggingTabIndex);
            tabs.add(target, moved);
            if (activeTabIndex == draggingTabIndex) activeTabIndex = target;
            else if (activeTabIndex > draggingTabIndex && activeTabIndex <= target) activeTabIndex--;
            else if (activeTabIndex < draggingTabIndex && activeTabIndex >= target) activeTabIndex++;
            if (onTabsReordered != null) {
                onTabsReordered.accept(tabs);
            }
            updateLayout();
            handled = true;
        }
        // The drag state and drop zones are reset on every left release, whether or not anything
        // was handled.
        draggingTabIndex = -1;
        dragging = false;
        dragOverIndex = -1;
        detachedDragging = false;
        dragTabForGrouping = null;
        pressedEntry = null;
        pressedSegmentTab = null;
        endFloatingEntry();
        screen.getGroupManager().getDropZoneManager().reset();
        return handled;
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // One wheel step moves by the strip height plus a gap, 34 px at height 30, and a positive
        // amount scrolls toward the start. Clamping and easing happen in updateLayout.
        targetScrollOffset -= (float) (verticalAmount * (getHeight() + tabGap));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the rename field has focus, both keys commit the current text, and every other key
        // goes to the field.
        if (renamingTabIndex >= 0 && renameWidget != null && renameWidget.isFocused()) {
            // 257 = Enter, 256 = Escape
            if (keyCode == 257 || keyCode == 256) {
                finishRename();
                return true;
            }
            return renameWidget.keyPressed(keyCode, scanCode, modifiers);
        }
        // Escape during a drag cancels it, leaving the order unchanged.
        if (keyCode == 256 && dragging) {
            draggingTabIndex = -1;
            dragging = false;
            dragOverIndex = -1;
            detachedDragging = false;
            dragTabForGrouping = null;
            pressedEntry = null;
            pressedSegmentTab = null;
            endFloatingEntry();
            screen.getGroupManager().getDropZoneManager().reset();
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (renamingTabIndex >= 0 && renameWidget != null && renameWidget.isFocused()) {
            return renameWidget.charTyped(chr, modifiers);
        }
        return false;
    }

    /**
     * Returns the first entry whose centre lies right of the pointer, in content coordinates
     * measured from 0. For example, widths 60 and 80 with a gap of 4 put the centres at 30 and 98,
     * so a pointer at 50 gives 1. A pointer past every centre gives the last index, and with no
     * entries the result is -1.
     */
    private int calculateDragOverIndex(float localXFromLeft) {
        float localX = localXFromLeft + scrollOffset;
        float cursor = 0;
        List<Integer> widths = new ArrayList<>();
        for (Object key : entryOrder) {
            VisualEntry e = entryMap.get(key);
            widths.add(entryLabelWidth(e) + tabPadding * 2);
        }
        for (int i = 0; i < entryOrder.size(); i++) {
            int w = widths.get(i);
            float center = cursor + w / 2f;
            if (localX < center) return i;
            cursor += w + tabGap;
        }
        return entryOrder.size() - 1;
    }

    /**
     * Converts the hovered entry into a target tab index. Moving right over a group lands on its
     * last member and moving left on its first, so the tab passes the whole group. For example,
     * dragging tab 0 over a group covering tabs 2 and 3 gives 3. Hovering the tab's own entry, or
     * an invalid index, returns draggingTabIndex, which means no move.
     */
    private int dragOverTabIndex() {
        if (dragOverIndex < 0 || dragOverIndex >= entryOrder.size()) return draggingTabIndex;
        VisualEntry e = entryMap.get(entryOrder.get(dragOverIndex));
        if (e == null || e.tabs.isEmpty()) return draggingTabIndex;
        int min = Integer.MAX_VALUE, max = -1;
        for (Tab t : e.tabs) {
            int i = tabs.indexOf(t);
            if (i < 0) continue;
            min = Math.min(min, i);
            max = Math.max(max, i);
        }
        if (max < 0) return draggingTabIndex;
        if (max < draggingTabIndex) return min;
        if (min > draggingTabIndex) return max;
        return draggingTabIndex;
    }

    public void startRename(int index) {
        // Any rename already in progress is committed first. Only a tab standing alone in its
        // entry can be renamed; group members and hidden tabs return here.
        if (!allowRename || index < 0 || index >= tabs.size()) return;
        finishRename();
        Tab tab = tabs.get(index);
        IconButton currentWidget = null;
        for (Object key : entryOrder) {
            VisualEntry e = entryMap.get(key);
            if (e != null && e.tabs.size() == 1 && e.tabs.getFirst() == tab) {
                currentWidget = e.widget;
                break;
            }
        }
        if (currentWidget == null) return;

        renamingTabIndex = index;
        String initialText = onRenameStart != null ? onRenameStart.apply(tab) : tab.name;

        IconButton.Builder builder = new IconButton.Builder()
                .label(tab.name)
                .size(currentWidget.getWidth(), currentWidget.getHeight())
                .pos(currentWidget.getX(), currentWidget.getY())
                .animateLayout(animateTabLayout)
                .entranceAnimation(false)
                .centered(false);
        if (tab.iconPath != null && !tab.iconPath.isBlank()) {
            builder.imagePath(tab.iconPath);
        }
        // The backing widget is replaced by one built without the selectable option.
        tab.widget = builder.build();

        renameWidget = new TextInputWidget.Builder()
                .text(initialText)
                .size(currentWidget.getWidth(), currentWidget.getHeight())
                .onChange(() -> {
                    if (renamingTabIndex >= 0 && renamingTabIndex < tabs.size()) {
                        tabs.get(renamingTabIndex).name = renameWidget.getText();
                    }
                })
                .pos(currentWidget.getX(), currentWidget.getY())
                .animateLayout(animateTabLayout)
                .dynamicWidth(true)
                .entranceAnimation(false)
                .build();

        renameWidget.setPosition(currentWidget.getX(), currentWidget.getY());
        // At least 100 px wide, so a short name still leaves room for typing.
        renameWidget.setWidth(Math.max(100, currentWidget.getWidth()));
        renameWidget.setHeight(currentWidget.getHeight());
        renameWidget.setScissorRegion(getX() - 2, getY() - 2, getX() + getWidth() + 2, getY() + getHeight() + 7);

        updateLayout();
        // Focus is set last, because tick finishes the rename whenever the field is unfocused.
        screen.setFocusedWidget(renameWidget);
    }

    private void captureWidthAnchors() {
        int parentWidth = screen.getWidth();
        // Skipped while the screen has no width yet. For example, with a screen 800 wide, x=10 and
        // width 700, the anchors are 10 and 90; a later screen width of 1000 gives a width of 900.
        if (parentWidth <= 0) return;
        widthLeftAnchor = getX();
        widthRightAnchor = Math.max(0, parentWidth - (getX() + getWidth()));
        widthAnchorsSet = true;
        lastScreenWidth = parentWidth;
    }

    private void updateWidthFromAnchors() {
        if (!widthAnchorsSet) return;
        int parentWidth = screen.getWidth();
        // Resizes only when the screen width has actually changed since the last capture or
        // update.
        if (parentWidth <= 0 || parentWidth == lastScreenWidth) return;
        int newWidth = Math.max(1, parentWidth - widthLeftAnchor - widthRightAnchor);
        setWidth(newWidth);
        lastScreenWidth = parentWidth;
    }

    public void finishRename() {
        // Does nothing when no rename is in progress. onTabRenamed runs before renamingTabIndex is
        // reset, so isRenaming still reports true inside that callback.
        if (renamingTabIndex >= 0 && renameWidget != null) {
            if (screen.getFocusedWidget() == renameWidget) {
                screen.setFocusedWidget(null);
            }

            Tab tab = tabs.get(renamingTabIndex);
            tab.name = renameWidget.getText();
            renameWidget = null;
            updateLayout();
            if (onTabRenamed != null) onTabRenamed.accept(tab);
            renamingTabIndex = -1;
        }
    }

    public void setResetEntrance(boolean reset) { this.resetEntrance = reset; }

    public void setTabUnsaved(int index, boolean unsaved) {
        // Sets only the flag. The "*" appears at the next layout or tick.
        if (index >= 0 && index < tabs.size()) tabs.get(index).unsaved = unsaved;
    }

    /**
     * Counts visible tabs from 1. For example, with tabs [A hidden, B, C], n=2 gives C. An n of
     * zero or less, or past the end, gives null.
     */
    public Tab getNthVisibleTab(int n) {
        if (n <= 0) return null;
        int count = 0;
        for (Tab t : tabs) {
            if (t.visible && ++count == n) return t;
        }
        return null;
    }

    public void addOnTabClosedListener(Consumer<Tab> listener) {
        // Skips a listener that is already registered, unlike Builder.onTabClosed.
        if (!onTabClosedListeners.contains(listener)) onTabClosedListeners.add(listener);
    }

    public boolean isDragging() { return dragging; }
    public boolean isDetachedDragging() { return detachedDragging; }
    /**
     * Returns the pressed tab from press to release, even before the drag threshold is passed.
     */
    public Tab getFloatingTab() { return dragTabForGrouping; }
    public boolean isRenaming() { return renamingTabIndex >= 0; }
    public boolean isRenameWidgetFocused() { return renamingTabIndex >= 0 && renameWidget != null && renameWidget.isFocused(); }
}
