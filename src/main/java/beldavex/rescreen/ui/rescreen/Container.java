/*
 * Holds widgets placed by a layout and shows them inside a scrollable, optionally clipped area. An
 * optional group header with ungroup and close buttons can sit at the top. Every configuration or
 * widget change re-runs the layout at once. tick() also re-runs it when a signature of the layout
 * inputs changes, then eases the shown offset toward the target and shifts the children. Mouse
 * input goes to expanded dropdowns, the header, the scrollbar, the layout, the selection and then
 * the children, always from the top-most child down. Keys go to the focused child. Anchors let the
 * container keep fixed distances to the screen edges when the screen is resized.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.layout.ILayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Identifier;

/**
 * A scrollable list of widgets placed by an {@link ILayout}.
 * Layouts place children in screen coordinates as if unscrolled and record each child's unscrolled y in
 * {@link #getOriginalYPositions()}; the container then moves those children up by the (smoothed) scroll
 * offset, so children always hold their on-screen position and receive unmodified mouse coordinates.
 */
public class Container extends AnimatedWidget {
    /**
     * Header strip height. Header buttons are 4 units smaller (10x10).
     */
    private static final int GROUP_HEADER_HEIGHT = 14;
    private static final float SCROLL_STEP = 20f;
    /**
     * Maximum gap between two clicks on the same widget for the second to count as repeated.
     */
    private static final long DOUBLE_CLICK_MS = 250;
    private static final int SCROLLBAR_WIDTH = 2;

    private final String id;
    /**
     * Copy-on-write, so loops over the children keep working if a child is added or removed during
     * render or input.
     */
    private final List<AnimatedWidget> widgets = new CopyOnWriteArrayList<>();
    /**
     * Each child's unscrolled y, by the same index as widgets. Layouts append to it during
     * layout().
     */
    private final List<Integer> originalYPositions = new ArrayList<>();
    private final List<AnimatedWidget> selectedWidgets = new ArrayList<>();

    private ILayout layout = new StackLayout();
    private int columns = 1;
    private int padding = 3;
    private int verticalSpacing = 3;
    private boolean scrolling = true;
    private boolean drawBackground = true;
    private boolean selecting = false;
    private boolean doubleClick = false;

    /**
     * scrollOffset is the target, kept between 0 and maxScroll(). smoothOffset eases toward it in
     * tick() and is the offset the children are actually placed with.
     */
    private float scrollOffset = 0f;
    public float smoothOffset = 0f;
    /**
     * Signature from the last layout; tick() compares against it.
     */
    private long lastLayoutSignature;
    /**
     * drawContent receives no delta, so renderWidget stores it here.
     */
    private float lastDelta;

    private AnimatedWidget focusedChild;
    private AnimatedWidget lastClickedWidget;
    private long lastClickTime;

    private ReScreen.SearchMode searchMode;

    private boolean groupHeaderEnabled = false;
    private String groupHeaderTitle = "";
    private Runnable onUngroup;
    private Runnable onClose;
    private SquareButtonWidget ungroupButton;
    private SquareButtonWidget closeButton;

    public boolean anchorsSet = false;
    private int leftAnchor, topAnchor, rightAnchor, bottomAnchor;
    /**
     * Width reserved on the right for a side panel; ignored while the group header is shown.
     */
    private IntSupplier sidePanelWidthSupplier;

    public Container(String id, int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.id = id;
        this.animateElevation = false;
        this.entranceAnimationEnabled = false;
        this.enableHoverColors = false;
    }

    public Container(int x, int y, int width, int height) {
        this(null, x, y, width, height);
    }

    // --- Configuration ---

    public Container layout(ILayout layout) {
        // A null layout brings back the default stack layout.
        this.layout = layout != null ? layout : new StackLayout();
        updateWidgetPositions();
        return this;
    }

    public Container columns(int columns) {
        this.columns = Math.max(1, columns);
        updateWidgetPositions();
        return this;
    }

    public Container padding(int padding) {
        this.padding = Math.max(0, padding);
        updateWidgetPositions();
        return this;
    }

    public Container verticalSpacing(int verticalSpacing) {
        this.verticalSpacing = Math.max(0, verticalSpacing);
        updateWidgetPositions();
        return this;
    }

    public Container scrolling(boolean scrolling) {
        this.scrolling = scrolling;
        // Only the target is reset; tick() then eases the shown offset back to 0.
        if (!scrolling) scrollOffset = 0f;
        return this;
    }

    public Container backgroundDrawing(boolean drawBackground) {
        this.drawBackground = drawBackground;
        return this;
    }

    public Container enableSelecting(boolean selecting) {
        this.selecting = selecting;
        // Turning selection off also deselects every widget.
        if (!selecting) clearSelection();
        return this;
    }

    public void enableDoubleClick(boolean doubleClick) {
        this.doubleClick = doubleClick;
    }

    public Container size(int width, int height) {
        setSize(width, height);
        return this;
    }

    public void setSearchMode(ReScreen.SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public ReScreen.SearchMode getSearchMode() {
        return searchMode;
    }

    // --- Queries ---

    public String getId() { return id; }
    public ILayout getLayout() { return layout; }
    public List<AnimatedWidget> getWidgets() { return widgets; }
    /**
     * A copy, so callers cannot change the selection through it.
     */
    public List<AnimatedWidget> getSelectedWidgets() { return new ArrayList<>(selectedWidgets); }
    /**
     * The live list, which layouts fill in.
     */
    public List<Integer> getOriginalYPositions() { return originalYPositions; }
    public int getColumns() { return columns; }
    public int getPadding() { return padding; }
    public float getScrollOffset() { return scrollOffset; }

    public int getEffectiveWidth() {
        // Negative supplier values reserve nothing.
        int reserved = sidePanelWidthSupplier != null && !groupHeaderEnabled ? Math.max(0, sidePanelWidthSupplier.getAsInt()) : 0;
        return Math.max(0, getWidth() - reserved);
    }

    public int getContentTop() {
        return getY() + (groupHeaderEnabled ? GROUP_HEADER_HEIGHT : 0);
    }

    /** Height of the visible content area (below the group header). */
    public int getContentHeight() {
        return Math.max(0, getHeight() - (groupHeaderEnabled ? GROUP_HEADER_HEIGHT : 0));
    }

    public boolean isCanScroll() {
        return scrolling && layout.calculateTotalHeight(this) > getContentHeight();
    }

    private float maxScroll() {
        // Content taller than the visible area gives the overflow as the limit. For example, 300
        // units of content in 200 visible units allows 100.
        return scrolling ? Math.max(0, layout.calculateTotalHeight(this) - getContentHeight()) : 0f;
    }

    private float clampScroll(float value) {
        return Math.max(0f, Math.min(value, maxScroll()));
    }

    // --- Widgets ---

    public Container addWidget(AnimatedWidget widget) {
        // Null and duplicate widgets are ignored. Each real change re-runs the layout.
        if (widget != null && !widgets.contains(widget)) {
            widgets.add(widget);
            updateWidgetPositions();
        }
        return this;
    }

    public Container insertWidget(AnimatedWidget widget, int index) {
        if (widget != null && !widgets.contains(widget)) {
            // The index is clamped to 0..size, so out-of-range values insert at the start or the
            // end.
            widgets.add(Math.max(0, Math.min(index, widgets.size())), widget);
            updateWidgetPositions();
        }
        return this;
    }

    public Container removeWidget(AnimatedWidget widget) {
        if (widgets.remove(widget)) {
            // Drops the widget from selection, focus and double-click tracking, so no stale
            // reference stays behind.
            detach(widget);
            updateWidgetPositions();
        }
        return this;
    }

    public Container clearWidgets() {
        for (AnimatedWidget w : widgets) detach(w);
        widgets.clear();
        updateWidgetPositions();
        return this;
    }

    private void detach(AnimatedWidget widget) {
        if (selectedWidgets.remove(widget)) widget.setSelected(false);
        if (focusedChild == widget) focusChild(null);
        if (lastClickedWidget == widget) lastClickedWidget = null;
    }

    public void reorderWidget(int from, int to) {
        if (from < 0 || from >= widgets.size()) return;
        // The target index is clamped against the list after removal.
        AnimatedWidget w = widgets.remove(from);
        widgets.add(Math.max(0, Math.min(to, widgets.size())), w);
        updateWidgetPositions();
    }

    /** Lays the children out (unscrolled), clamps the scroll offset to the new content and applies it. */
    public void updateWidgetPositions() {
        // Cleared first, because layouts append rather than overwrite.
        originalYPositions.clear();
        layout.layout(this);
        // Re-clamped because the new content may be shorter than before.
        scrollOffset = clampScroll(scrollOffset);
        // false makes the children jump to their scrolled positions with no layout animation.
        applyScrollOffset(false);
        // Stored so the next tick() does not see a change and lay out again.
        lastLayoutSignature = layoutSignature();
    }

    private void applyScrollOffset(boolean keepAnimation) {
        // The shown offset is rounded. For example, an original y of 120 with smoothOffset 35.6
        // places the child at 120 − 36 = 84.
        int offset = Math.round(smoothOffset);
        // Children without a recorded position are left where they are.
        int n = Math.min(widgets.size(), originalYPositions.size());
        for (int i = 0; i < n; i++) {
            AnimatedWidget w = widgets.get(i);
            int y = originalYPositions.get(i) - offset;
            int dy = y - w.getY();
            if (dy == 0) continue;
            float animatedY = w.animatedY;
            w.setY(y);
            // Shifts animatedY by the same dy, so scrolling moves the child rigidly instead of
            // restarting its layout animation.
            if (keepAnimation && w.animateLayout && w.layoutInitialized) w.animatedY = animatedY + dy;
        }
    }

    // Changes to anything a layout reads trigger a new layout on the next tick
    private long layoutSignature() {
        // Combines position, effective width (so it follows the side panel), height, header state,
        // each child's height, dropdown animated heights and the child count. Changes to child
        // widths do not show up here.
        long h = 17;
        h = h * 31 + getX();
        h = h * 31 + getY();
        h = h * 31 + getEffectiveWidth();
        h = h * 31 + getHeight();
        h = h * 31 + (groupHeaderEnabled ? 1 : 0);
        for (AnimatedWidget w : widgets) {
            h = h * 31 + w.getHeight();
            // A dropdown that is opening or closing changes the signature on every tick, so the
            // layout below it follows the animation.
            if (w instanceof DropDownWidget<?> dd) h = h * 31 + dd.getAnimatedHeight();
        }
        return h * 31 + widgets.size();
    }

    // --- Scrolling ---

    public void setScrollOffset(float offset) {
        this.scrollOffset = clampScroll(offset);
    }

    public void scrollToWidget(AnimatedWidget widget) {
        int index = widgets.indexOf(widget);
        if (index < 0) return;
        // Without a recorded position, the unscrolled y is recovered from the current y plus the
        // shown offset.
        int unscrolledY = index < originalYPositions.size() ? originalYPositions.get(index) : widget.getY() + Math.round(smoothOffset);
        // Puts the widget at the top of the content area, below the padding. setScrollOffset
        // clamps the result.
        setScrollOffset(unscrolledY - getContentTop() - padding);
    }

    @Override
    public void tick() {
        super.tick();
        if (layoutSignature() != lastLayoutSignature) updateWidgetPositions();
        // While the scrollbar is being dragged, the drag position replaces the target.
        if (Render.ScrollBar.isDragging(uuid)) scrollOffset = Render.ScrollBar.getPendingOffset(uuid);
        scrollOffset = clampScroll(scrollOffset);
        float previous = smoothOffset;
        // Each tick covers min(1, speed × delta) of the remaining gap. For example, a 100-unit gap
        // with speed 10 and delta 0.05 moves 50 units.
        smoothOffset = Config.animationsEnabled
                ? smoothOffset + (scrollOffset - smoothOffset) * Math.min(1f, Config.globalScrollSpeed * Config.deltaTime)
                : scrollOffset;
        // Snaps once within half a unit, so the easing actually finishes.
        if (Math.abs(scrollOffset - smoothOffset) < 0.5f) smoothOffset = scrollOffset;
        if (smoothOffset != previous) applyScrollOffset(true);
        // Tells the current ReScreen whether its main container is within 1 unit of the bottom.
        if (ScreenManager.getInstance().getCurrentScreen() instanceof ReScreen rs && rs.container() == this) {
            rs.setHitBottom(scrollOffset >= maxScroll() - 1);
        }
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        // Children get the wheel first, so nested scrollable widgets can use it.
        for (AnimatedWidget w : topDown()) {
            if (w.visible && w.mouseScrolled(mouseX, mouseY, amount)) return true;
        }
        if (!isCanScroll()) return false;
        // One notch of amount 1 moves 20 units; a positive amount scrolls toward the top.
        scrollOffset = clampScroll(scrollOffset - (float) amount * SCROLL_STEP);
        return true;
    }

    private int scrollbarX() {
        // The bar sits 2 units inside the right edge of the effective width.
        return getX() + getEffectiveWidth() - SCROLLBAR_WIDTH - 2;
    }

    // --- Selection ---

    public void addSelectedWidget(AnimatedWidget widget) {
        if (widget == null || selectedWidgets.contains(widget)) return;
        selectedWidgets.add(widget);
        widget.setSelected(true);
    }

    public void clearSelection() {
        for (AnimatedWidget w : selectedWidgets) w.setSelected(false);
        selectedWidgets.clear();
    }

    private AnimatedWidget selectableWidgetAt(double mouseX, double mouseY) {
        for (AnimatedWidget w : topDown()) {
            if (w.selectable && w.visible && w.isActive() && w.isMouseOver(mouseX, mouseY)) return w;
        }
        return null;
    }

    /** Updates the selection for a left click on {@code hit}; returns whether the click should also reach the widget. */
    private boolean select(AnimatedWidget hit) {
        long now = System.currentTimeMillis();
        // A repeat is the same widget within DOUBLE_CLICK_MS. After a repeat the tracked widget is
        // cleared, so a third click starts a new pair.
        boolean repeated = hit == lastClickedWidget && now - lastClickTime <= DOUBLE_CLICK_MS;
        lastClickedWidget = repeated ? null : hit;
        lastClickTime = now;
        // Ctrl toggles the widget in or out of the selection, and the click does not reach the
        // widget.
        if (hasControlDown()) {
            if (selectedWidgets.remove(hit)) hit.setSelected(false);
            else addSelectedWidget(hit);
            return false;
        }
        if (hasShiftDown()) {
            addSelectedWidget(hit);
            return false;
        }
        // A plain click makes the hit the only selected widget, unless it already is.
        if (!(selectedWidgets.size() == 1 && selectedWidgets.contains(hit))) {
            clearSelection();
            addSelectedWidget(hit);
        }
        // In double-click mode only the second click of a pair reaches the widget; otherwise every
        // plain click does.
        return !doubleClick || repeated;
    }

    // --- Input ---

    private List<AnimatedWidget> topDown() {
        // A reversed copy, so the child drawn last (on top) is asked first.
        return new ArrayList<>(widgets).reversed();
    }

    private void focusChild(AnimatedWidget widget) {
        // A widget that cannot be focused, or is not a child here, clears focus instead.
        if (widget != null && (!widget.canBeFocused() || !widgets.contains(widget))) widget = null;
        AnimatedWidget previous = focusedChild;
        focusedChild = widget;
        // The previous child is only unfocused when focus actually moves elsewhere.
        if (previous != null && previous != widget && previous.isFocused()) previous.setFocused(false);
        if (widget != null && !widget.isFocused()) widget.setFocused(true);
    }

    @Override
    public void clearFocus() {
        focusChild(null);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        // Checked before the bounds test, because an open dropdown list can reach outside the
        // container.
        if (mouseClickedExpandedDropdown(mouseX, mouseY, button)) return true;
        if (!isMouseOver(mouseX, mouseY)) return false;

        // Any click in the header strip is consumed, even when it misses both buttons.
        if (groupHeaderEnabled && mouseY < getContentTop()) {
            layoutHeaderButtons();
            if (ungroupButton != null && ungroupButton.mouseClicked(mouseX, mouseY, button)) return true;
            if (closeButton != null) closeButton.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // The hit area starts 2 units left of the bar. The target offset is taken from the
        // scrollbar afterwards.
        if (isCanScroll() && mouseX >= scrollbarX() - 2 && Render.ScrollBar.handleMousePressed(uuid, null, (int) mouseX, (int) mouseY,
                layout.calculateTotalHeight(this), scrollOffset, scrollbarX(), getContentTop(), SCROLLBAR_WIDTH, getContentHeight())) {
            scrollOffset = clampScroll(Render.ScrollBar.getPendingOffset(uuid));
            return true;
        }
        if (layout.mouseClicked(this, mouseX, mouseY, button)) return true;

        // Only left clicks select.
        AnimatedWidget hit = selecting && button == 0 ? selectableWidgetAt(mouseX, mouseY) : null;
        // A click that select() holds back still focuses the widget and is consumed.
        if (hit != null && !select(hit)) {
            focusChild(hit);
            return true;
        }
        for (AnimatedWidget w : topDown()) {
            if (w.visible && w.mouseClicked(mouseX, mouseY, button)) {
                focusChild(w);
                return true;
            }
        }
        // A click on empty space clears selection and focus, and is still consumed because it
        // landed inside the container.
        if (selecting && button == 0) clearSelection();
        focusChild(null);
        return true;
    }

    /** Gives an expanded dropdown child (or one of a nested container) a click that may lie outside this container. */
    public boolean mouseClickedExpandedDropdown(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        for (AnimatedWidget w : topDown()) {
            if (!w.visible) continue;
            if (w instanceof DropDownWidget<?> dd && dd.isExpanded() && dd.isMouseOver(mouseX, mouseY)) {
                if (dd.mouseClicked(mouseX, mouseY, button)) {
                    focusChild(dd);
                    return true;
                }
            } else if (w instanceof Container c && c.mouseClickedExpandedDropdown(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Finishing a scrollbar drag comes before anything else.
        if (Render.ScrollBar.isDragging(uuid) && Render.ScrollBar.handleMouseReleased()) {
            scrollOffset = clampScroll(Render.ScrollBar.getPendingOffset(uuid));
            return true;
        }
        if (layout.mouseReleased(this, mouseX, mouseY, button)) return true;
        for (AnimatedWidget w : topDown()) {
            // Children are told top-down. Children below the first one that consumes the release
            // get neither onRelease nor mouseReleased.
            w.onRelease(mouseX, mouseY);
            if (w.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (Render.ScrollBar.isDragging(uuid)) {
            // The scrollbar turns the mouse y into a pending offset, which is then clamped.
            Render.ScrollBar.handleMouseDragged(uuid, null, (int) mouseY, layout.calculateTotalHeight(this), getContentHeight());
            scrollOffset = clampScroll(Render.ScrollBar.getPendingOffset(uuid));
            return true;
        }
        // A drag the layout handles can move children, so the layout is re-run.
        if (layout.mouseDragged(this, mouseX, mouseY, button, deltaX, deltaY)) {
            updateWidgetPositions();
            return true;
        }
        for (AnimatedWidget w : topDown()) {
            if (w.visible && w.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Every child gets every move, visible or not, and nothing consumes it.
        for (AnimatedWidget w : topDown()) w.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        // The focused child gets the key first; otherwise the superclass handles it.
        if (focusedChild != null && focusedChild.isFocused() && focusedChild.keyPressed(key, scancode, mods)) return true;
        return super.keyPressed(key, scancode, mods);
    }

    @Override
    public boolean keyReleased(int key, int scancode, int mods) {
        return focusedChild != null && focusedChild.isFocused() && focusedChild.keyReleased(key, scancode, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        return focusedChild != null && focusedChild.isFocused() && focusedChild.charTyped(c, mods);
    }

    // --- Group header and anchors ---

    public void setGroupHeaderEnabled(boolean enabled) {
        // Re-runs the layout only when the state actually changes, since the header moves the
        // content top.
        if (groupHeaderEnabled == enabled) return;
        groupHeaderEnabled = enabled;
        updateWidgetPositions();
    }

    public void setGroupHeaderTitle(String title) {
        this.groupHeaderTitle = title != null ? title : "";
    }

    public void setGroupHeaderActions(Runnable onUngroup, Runnable onClose) {
        this.onUngroup = onUngroup;
        this.onClose = onClose;
        // Buttons are created once. Their actions read the fields when clicked, so later calls
        // only replace the actions.
        if (ungroupButton == null) {
            ungroupButton = headerButton("external.png", "Ungroup", () -> { if (this.onUngroup != null) this.onUngroup.run(); });
            closeButton = headerButton("close.png", "Close", () -> { if (this.onClose != null) this.onClose.run(); });
        }
        layoutHeaderButtons();
    }

    private static SquareButtonWidget headerButton(String icon, String hint, Runnable action) {
        return new SquareButtonWidget.Builder().identifier(Identifier.icon(icon)).onClick(action)
                .size(GROUP_HEADER_HEIGHT - 4, GROUP_HEADER_HEIGHT - 4).hint(hint)
                .entranceAnimation(false).animateElevation(false).build();
    }

    private void layoutHeaderButtons() {
        if (ungroupButton == null) return;
        int size = GROUP_HEADER_HEIGHT - 4;
        // Close is right-aligned with a 2-unit margin, and ungroup sits 2 units to its left. For
        // example, x 0 and width 200 put close at 188 and ungroup at 176.
        int bx = getX() + getWidth() - 2 - size;
        closeButton.setPosition(bx, getY() + 2);
        ungroupButton.setPosition(bx - size - 2, getY() + 2);
    }

    /** Remembers the distances to the edges of a screen of the given size. */
    public void setAnchors(int screenWidth, int screenHeight) {
        leftAnchor = getX();
        topAnchor = getY();
        rightAnchor = screenWidth - (getX() + getWidth());
        bottomAnchor = screenHeight - (getY() + getHeight());
        anchorsSet = true;
    }

    public void resizeFromAnchors(int screenWidth, int screenHeight) {
        if (!anchorsSet) return;
        setPosition(leftAnchor, topAnchor);
        // Keeps the stored edge distances. For example, x 10 and width 100 on a 300-wide screen
        // give right anchor 190, so a 400-wide screen gives width 200. Sizes never go below 1.
        size(Math.max(1, screenWidth - leftAnchor - rightAnchor), Math.max(1, screenHeight - topAnchor - bottomAnchor));
    }

    public void setSidePanelWidthSupplier(IntSupplier supplier) {
        this.sidePanelWidthSupplier = supplier;
    }

    /** Brings what derives from the bounds (relative scissor, header buttons) up to date; the layout follows on the next tick. */
    public void updateContainerBounds() {
        recomputeRelativeScissor();
        layoutHeaderButtons();
    }

    // --- Rendering ---

    @Override
    public void renderWidget(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        lastDelta = delta;
        // The superclass draws the background and the clipped content.
        super.renderWidget(ctx, mouseX, mouseY, delta);
        if (!visible) return;
        // Expanded dropdown lists may reach past the container, so they are drawn after the clipped content
        for (AnimatedWidget w : widgets) {
            if (w.visible && isExpandedDropdown(w)) w.render(ctx, mouseX, mouseY, delta);
        }
    }

    private static boolean isExpandedDropdown(AnimatedWidget w) {
        // A dropdown still collapsing (animated height above 0) counts as expanded, so it keeps
        // drawing above the clip until it is closed.
        return w instanceof DropDownWidget<?> dd && (dd.isExpanded() || dd.getAnimatedHeight() > 0);
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        // The layout can turn the background off.
        if (!drawBackground || !layout.shouldDrawBackground()) return;
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.fillBorder(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 1, ThemeManager.getColor(ThemeColor.innerBorder));
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (groupHeaderEnabled) drawGroupHeader(ctx, mouseX, mouseY);

        // The layout can turn clipping off.
        boolean clip = !layout.shouldDisableScissorRegion();
        int top = getContentTop(), bottom = getY() + getHeight();
        if (clip) {
            int x1 = getX(), y1 = top, x2 = getX() + getWidth(), y2 = bottom;
            // Also clips to a scissor region inherited from outside, unless it is ignored.
            if (hasScissorRegion && !ignoreScissorRegion) {
                x1 = Math.max(x1, scissorX1);
                y1 = Math.max(y1, scissorY1);
                x2 = Math.min(x2, scissorX2);
                y2 = Math.min(y2, scissorY2);
            }
            // Pushed before enabling, so the pop in finally brings back the outer scissor.
            ctx.pushScissorState();
            ctx.enableScissor(x1, y1, x2, y2);
        }
        try {
            for (AnimatedWidget w : widgets) {
                if (!w.visible || isExpandedDropdown(w)) continue;
                // Children fully above or below the visible area are skipped, and their hover is
                // cleared so it does not stay on.
                if (clip && (w.getY() >= bottom || w.getY() + w.getHeight() <= top)) {
                    if (w.isHovered()) w.setHovered(false);
                    continue;
                }
                w.render(ctx, mouseX, mouseY, lastDelta);
            }
        } finally {
            // Runs even if a child throws, so the outer scissor is always restored.
            if (clip) ctx.popScissorState();
        }

        if (isCanScroll()) {
            // Drawn after the clip is popped, using the shown offset, so the bar matches the
            // children's positions.
            Render.ScrollBar.render(uuid, ctx, null, mouseX, mouseY, layout.calculateTotalHeight(this), smoothOffset,
                    scrollbarX(), top, SCROLLBAR_WIDTH, getContentHeight());
        }
    }

    private void drawGroupHeader(IDrawContext ctx, int mouseX, int mouseY) {
        int x1 = getX(), y1 = getY(), x2 = getX() + getWidth(), y2 = getY() + GROUP_HEADER_HEIGHT;
        ctx.fill(x1, y1, x2, y2, ThemeManager.getColor(ThemeColor.elementBackground));
        ctx.fill(x1, y2 - 1, x2, y2, ThemeManager.getColor(ThemeColor.innerBorder));
        layoutHeaderButtons();
        int titleRight = ungroupButton != null ? ungroupButton.getX() - 4 : x2 - 4;
        // The title is cut to the space left of the header buttons.
        String title = TextRenderer.getTr().trimToWidth(groupHeaderTitle, Math.max(0, titleRight - x1 - 4));
        // Centres an 8-unit line in the 14-unit header: (14 − 8) / 2 = 3.
        ctx.drawText(title, x1 + 4, y1 + (GROUP_HEADER_HEIGHT - 8) / 2, ThemeManager.getColor(ThemeColor.text), Config.shadow);
        if (ungroupButton != null) {
            ungroupButton.render(ctx, mouseX, mouseY, lastDelta);
            closeButton.render(ctx, mouseX, mouseY, lastDelta);
        }
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        super.renderHintOverlay(ctx);
        if (!visible) return;
        for (AnimatedWidget w : widgets) {
            if (w.visible) w.renderHintOverlay(ctx);
        }
        if (groupHeaderEnabled && ungroupButton != null) {
            ungroupButton.renderHintOverlay(ctx);
            closeButton.renderHintOverlay(ctx);
        }
    }

    /** Default layout: one column of full-width widgets, {@code padding} around, {@code verticalSpacing} between. */
    private static final class StackLayout implements ILayout {
        @Override
        public void layout(Container c) {
            int x = c.getX() + c.padding;
            // Every child is given the same full width, minus padding on both sides.
            int width = Math.max(0, c.getEffectiveWidth() - 2 * c.padding);
            int y = c.getContentTop() + c.padding;
            for (AnimatedWidget w : c.widgets) {
                w.setWidth(width);
                w.setPosition(x, y);
                // Records the unscrolled y; Container subtracts the scroll offset afterwards.
                c.originalYPositions.add(y);
                y += w.getHeight() + c.verticalSpacing;
            }
        }

        @Override
        public int calculateTotalHeight(Container c) {
            List<AnimatedWidget> widgets = c.widgets;
            int n = Math.min(widgets.size(), c.originalYPositions.size());
            if (n == 0) return 0;
            AnimatedWidget last = widgets.get(n - 1);
            // Bottom of the last laid-out child plus bottom padding, measured from the content
            // top. For example, content top 14, last child at 100 with height 20 and padding 3
            // give 109.
            return c.originalYPositions.get(n - 1) + last.getHeight() + c.padding - c.getContentTop();
        }

        @Override
        public boolean mouseClicked(Container c, double mouseX, double mouseY, int button) {
            return false;
        }

        @Override
        public boolean mouseReleased(Container c, double mouseX, double mouseY, int button) {
            return false;
        }

        @Override
        public boolean mouseDragged(Container c, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            return false;
        }
    }
}
