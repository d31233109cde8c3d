/*
 * Lays out labelled rows of child widgets under a title bar, routes mouse and key input to them,
 * and keeps track of one focused child. The popup runs in two modes that share all the layout,
 * drawing and handling code. Inline, the ordinary render and input overrides do the work. Once
 * attached to an overlay, those overrides do nothing, the *Managed entry points take over, and X/Y
 * include the owner origin. layoutRows repositions every row and recomputes height and scroll
 * limits on each change and each frame. Dragging, corner resizing, scrolling, collapsing and
 * closing are handled in between, and the nested Builder assembles popups row by row.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.MouseCursor;
import beldavex.rescreen.ui.core.InfiniteScreen;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.screens.PopupOverlay;

/**
 * A titled panel of labelled widget rows. Shown through the {@link PopupOverlay} it floats above its owner screen
 * (draggable, optionally resizable, closable); added to a screen or container it stays inline and may collapse.
 * While managed by the overlay its position is absolute (owner origin included) and the overlay drives it.
 */
public class PopupWidget extends AnimatedWidget {
    /**
     * This list is shared by all popups, and detach removes this popup from it. Being
     * copy-on-write, it can be changed while another caller iterates over it.
     */
    public static final List<PopupWidget> activePopups = new CopyOnWriteArrayList<>();

    private static final int DEFAULT_WIDTH = 220;
    /**
     * This is the height of the title band. Rows start below it, and a collapsed popup is exactly
     * this tall.
     */
    private static final int TITLE_H = 16;
    private static final int PAD = 6;
    private static final int ROW_GAP = 4;
    private static final int GAP = 4;
    private static final int LABEL_GAP = 8;
    /**
     * In stacked layout, this is the vertical space a label takes above its widgets.
     */
    private static final int LABEL_LINE = 11;
    /**
     * A label column is only allowed to leave the widgets this width, or two fifths of the inner
     * width if that is larger; otherwise labels stack.
     */
    private static final int MIN_FIELD_W = 60;
    private static final int PILL_W = 12;
    private static final int PILL_H = 8;
    /**
     * This is the side of the square hit area in the bottom-right corner that starts a resize.
     */
    private static final int GRIP = 8;

    /**
     * Holds one row: an optional label, its widgets and a nominal height. With expand set,
     * non-compact widgets share the leftover width; separator adds a line and spacing below the
     * row.
     */
    public static class PopupRow {
        public final String id;
        public final String label;
        public final List<Widget> widgets;
        public final int height;
        public final boolean expand;
        public final boolean separator;
        public boolean visible = true;
        /**
         * Each entry matches the widget at the same index. All entries are fixed when the row is
         * built, from each widget's size at that moment.
         */
        private final boolean[] compact;
        /**
         * layoutRows sets this on every pass. Drawing, hints and input read it to skip rows that
         * are collapsed away or have nothing visible.
         */
        private boolean shown;
        private int labelY;
        private int separatorY;

        public PopupRow(String id, String label, List<? extends Widget> widgets, int height, boolean expand, boolean separator) {
            this.id = id;
            // A null label becomes empty, so every later isEmpty check can tell label-less rows
            // apart safely.
            this.label = label == null ? "" : label;
            // Widgets are copied into a fresh list, so the caller's list can change without
            // affecting the row.
            this.widgets = new ArrayList<>(widgets == null ? List.of() : widgets);
            this.height = height;
            this.expand = expand;
            this.separator = separator;
            this.compact = new boolean[this.widgets.size()];
            for (int i = 0; i < compact.length; i++) {
                Widget w = this.widgets.get(i);
                // Square or tall widgets (icon buttons) keep their size when the row stretches
                compact[i] = w.getWidth() > 0 && w.getWidth() <= w.getHeight();
            }
        }

        /**
         * A hidden row never counts as having content. A row with no widgets counts only if it has
         * label text. A row with widgets counts only while at least one widget is visible,
         * whatever its label.
         */
        private boolean hasContent() {
            if (!visible) return false;
            if (widgets.isEmpty()) return !label.isEmpty();
            for (Widget w : widgets) {
                if (w.isVisible()) return true;
            }
            return false;
        }
    }

    /**
     * Both lists are copy-on-write, so layout, drawing and input can iterate them while rows or
     * buttons are added.
     */
    public final List<PopupRow> rows = new CopyOnWriteArrayList<>();
    /**
     * drawTitleButtons lays these out from right to left, starting beside the close pill, on every
     * frame.
     */
    public final List<AnimatedButton> titleButtons = new CopyOnWriteArrayList<>();
    /**
     * When true, the close pill toggles collapse instead of hiding the popup.
     */
    public boolean collapseOnClose = false;
    public Runnable onClose;
    /**
     * Zero means no minimum in layout. Corner resizing then falls back to floors of 80 for width
     * and TITLE_H + 30 for height.
     */
    public int minWidth;
    public int minHeight;

    private final String title;
    private boolean resizable;
    private boolean antiOutOfBound;
    private boolean expandWithDropdowns;
    private boolean collapsed;
    /**
     * This stays true until setHeight is called, and while it holds layout sizes the popup to its
     * content. After that, fixedHeight is used and any overflow scrolls.
     */
    private boolean fitHeight = true;
    private int fixedHeight;
    /**
     * This stays false until setPosition runs or the first overlay attach happens. That first
     * attach centres the popup in its owner.
     */
    private boolean placed;

    /**
     * This is true between attachToOverlay and detachFromOverlay. While it holds, X/Y are absolute
     * (origin included) and the public render and input overrides do nothing.
     */
    private boolean managed;
    private Screen ownerScreen;
    private int originX, originY;

    private boolean dragging, resizing;
    private double dragOffsetX, dragOffsetY;
    /**
     * Scroll is the number of pixels the content is shifted up. layoutRows keeps it within
     * 0..maxScroll.
     */
    private float scroll;
    private int maxScroll;
    private Widget focusedChild;
    /**
     * This guards re-entry. A hide() or setVisible(false) reached from onClose or from the overlay
     * during a hide returns at once instead of detaching again.
     */
    private boolean hiding;

    public PopupWidget(int x, int y, int width, int height, String title) {
        super(x, y, width, height, title == null ? "" : title);
        this.title = title == null ? "" : title;
        this.fixedHeight = height;
        this.animateElevation = false;
    }

    // --- Rows ---

    public void addRow(String label, List<? extends Widget> widgets, int height, boolean expand) {
        addRow(label, widgets, height, expand, false);
    }

    public void addRow(String label, List<? extends Widget> widgets, int height, boolean expand, boolean separator) {
        addRow(new PopupRow(null, label, widgets, height, expand, separator));
    }

    /**
     * Every addition lays the rows out again, so the height follows the content immediately.
     */
    private void addRow(PopupRow row) {
        rows.add(row);
        layoutRows();
    }

    public void clearRows() {
        // Focus is dropped before the rows go, so a removed widget is left unfocused. Scroll is
        // reset, since the old offset would not fit the new content.
        focus(null);
        rows.clear();
        scroll = 0;
        layoutRows();
    }

    public void setRowVisibility(String rowId, boolean visible) {
        // Every row with this id is changed, and a null id matches nothing.
        for (PopupRow row : rows) {
            if (rowId != null && rowId.equals(row.id)) {
                row.visible = visible;
                // A hidden row's focused widget loses focus, so keys and typed characters stop
                // reaching a widget that is no longer drawn.
                if (!visible && focusedChild != null && row.widgets.contains(focusedChild)) focus(null);
            }
        }
        layoutRows();
    }

    /**
     * A collapsed popup shrinks to TITLE_H on the next layout and shows, scrolls and routes input
     * to no rows.
     */
    public void collapse(boolean collapsed) {
        this.collapsed = collapsed;
        if (collapsed) focus(null);
        layoutRows();
    }

    public String getTitle() {
        return title;
    }

    // --- Showing ---

    public void show() {
        ScreenManager.getInstance().getPopupOverlay().showPopup(this);
    }

    /**
     * Detaching comes before onClose, so the callback sees the popup already out of the overlay.
     * The flag is reset in finally, so a throwing callback does not block later hides.
     */
    public void hide() {
        if (hiding) return;
        hiding = true;
        try {
            detach();
            if (onClose != null) onClose.run();
        } finally {
            hiding = false;
        }
    }

    /**
     * This ends focus and any drag or resize, hands the popup back to the overlay, and converts
     * its position back to local. It then hides through super, because the setVisible override
     * would otherwise call detach again.
     */
    private void detach() {
        focus(null);
        dragging = resizing = false;
        if (managed) {
            PopupOverlay overlay = ScreenManager.getInstance().peekPopupOverlay();
            if (overlay != null) overlay.hidePopup(this);
            detachFromOverlay();
        }
        activePopups.remove(this);
        super.setVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding a popup that floats in the overlay must take it out of the overlay too (without closing it)
        if (!visible && managed && !hiding) {
            detach();
            return;
        }
        super.setVisible(visible);
    }

    // --- PopupOverlay protocol ---

    public Screen resolveOwnerScreenForShow() {
        ScreenManager manager = ScreenManager.getInstance();
        Screen current = manager.getCurrentScreen();
        if (current != null && current.widgets.contains(this)) return current;
        // A popup of an overlay (e.g. a game's menu among an InfiniteScreen's HUD widgets) belongs to that overlay
        for (Screen overlay : manager.getOverlays()) {
            if (overlay.widgets.contains(this) || overlay instanceof InfiniteScreen infinite && infinite.hudWidgets.contains(this)) {
                return overlay;
            }
        }
        DesktopWindowsOverlay windows = manager.getDesktopWindowsOverlay();
        if (windows != null) {
            for (ScreenWindowWidget window : windows.getWindows()) {
                Screen screen = window.getScreen();
                if (screen != null && screen.widgets.contains(this)) return screen;
            }
            ScreenWindowWidget active = windows.getActiveWindow();
            if (active != null && active.getScreen() != null) return active.getScreen();
        }
        return current;
    }

    public void attachToOverlay(Screen owner, int originX, int originY) {
        // When the popup is already managed, the old origin is taken off first, so re-attaching
        // keeps the local position. For example, X 130 at origin 100 is local 30, which becomes X
        // 230 under a new origin of 200.
        int localX = managed ? getX() - this.originX : getX();
        int localY = managed ? getY() - this.originY : getY();
        this.ownerScreen = owner;
        this.originX = originX;
        this.originY = originY;
        this.managed = true;
        // Layout runs before centring, so the height used for centring is the content height.
        layoutRows();
        if (!placed) {
            // For the first placement, a 220-wide popup in a 400-wide owner gets local x 90. An
            // owner narrower than the popup pins it at 0.
            localX = Math.max(0, (ownerWidth() - getWidth()) / 2);
            localY = Math.max(0, (ownerHeight() - getHeight()) / 2);
            placed = true;
        }
        super.setPosition(localX + originX, localY + originY);
        keepInside();
    }

    public void detachFromOverlay() {
        if (!managed) return;
        // The origin is taken off, so an inline popup sits at the same local spot it had in the
        // overlay.
        super.setPosition(getX() - originX, getY() - originY);
        managed = false;
        ownerScreen = null;
        dragging = resizing = false;
    }

    public boolean isManagedByOverlay() {
        return managed;
    }

    public Screen getOwnerScreen() {
        return ownerScreen;
    }

    public void updateManagedOrigin(int originX, int originY) {
        // Moving by the change in origin keeps the local position when the owner moves. An
        // unchanged origin is a no-op.
        if (!managed || (originX == this.originX && originY == this.originY)) return;
        super.setPosition(getX() + originX - this.originX, getY() + originY - this.originY);
        this.originX = originX;
        this.originY = originY;
    }

    public boolean hasFocusedWidget() {
        return visible && focusedChild != null;
    }

    // --- Geometry ---

    @Override
    public void setPosition(int x, int y) {
        placed = true;
        super.setPosition(managed ? x + originX : x, managed ? y + originY : y);
    }

    @Override
    public void setHeight(int height) {
        fitHeight = false;
        fixedHeight = height;
        super.setHeight(height);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (!visible) return false;
        return super.isMouseOver(mouseX, mouseY) || expandedDropdownAt(mouseX, mouseY) != null;
    }

    /**
     * Without an owner screen, the manager's scaled screen size is used as the bounds.
     */
    private int ownerWidth() {
        return ownerScreen != null ? ownerScreen.width : ScreenManager.getInstance().getScaledWidth();
    }

    private int ownerHeight() {
        return ownerScreen != null ? ownerScreen.height : ScreenManager.getInstance().getScaledHeight();
    }

    /**
     * Min is applied after max, so a popup larger than its owner has its left and top edges pinned
     * to the origin. For example, with origin 0, an owner 300 wide and a popup 220 wide, X 150 is
     * clamped to 80.
     */
    private void keepInside() {
        if (!antiOutOfBound || !managed) return;
        int maxX = originX + ownerWidth() - getWidth();
        int maxY = originY + ownerHeight() - getHeight();
        int nx = Math.max(originX, Math.min(getX(), maxX));
        int ny = Math.max(originY, Math.min(getY(), maxY));
        if (nx != getX() || ny != getY()) super.setPosition(nx, ny);
    }

    /** Positions every row's widgets and fits the height; runs on every change and every frame. */
    private void layoutRows() {
        // minWidth is enforced here on every pass, not only when the popup is resized.
        if (minWidth > 0 && getWidth() < minWidth) super.setWidth(minWidth);
        // maxScroll still holds the value from the previous pass, so the clamp uses last frame's
        // overflow.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        int left = getX() + PAD;
        // 3 px are reserved for the scrollbar whenever the previous pass found overflow.
        int right = getX() + getWidth() - PAD - (maxScroll > 0 ? 3 : 0);
        int inner = Math.max(0, right - left);

        int labelColumn = 0;
        // Only rows with both a label and widgets widen the label column, since label-only rows
        // span the full width.
        for (PopupRow row : rows) {
            if (row.hasContent() && !row.widgets.isEmpty() && !row.label.isEmpty()) {
                labelColumn = Math.max(labelColumn, TextRenderer.getTr().getWidth(row.label) + LABEL_GAP);
            }
        }
        // Narrow popups put labels above their widgets instead of beside them
        boolean stacked = labelColumn > 0 && inner - labelColumn < Math.max(MIN_FIELD_W, inner * 2 / 5);

        int top = getY() + TITLE_H + PAD;
        // The cursor starts shifted up by the scroll, so rows move while top stays the fixed
        // content edge.
        int cy = top - Math.round(scroll);
        boolean any = false;
        for (PopupRow row : rows) {
            row.shown = !collapsed && row.hasContent();
            if (!row.shown) continue;
            any = true;
            // This centres an 8-pixel text line in the row height, which fits label-only rows and
            // side-by-side labels.
            row.labelY = cy + (row.height - 8) / 2;
            if (row.widgets.isEmpty()) {
                cy += row.height + ROW_GAP;
                continue;
            }
            int wx = left;
            if (!row.label.isEmpty()) {
                if (stacked) {
                    row.labelY = cy;
                    cy += LABEL_LINE;
                } else {
                    wx += labelColumn;
                }
            }
            placeWidgets(row, wx, right, cy);
            // A widget that keeps a height above the row's (wrapped lines) makes the row as tall
            int rowHeight = row.height;
            for (Widget w : row.widgets) if (w.isVisible()) rowHeight = Math.max(rowHeight, w.getHeight());
            // The row's tallest widget plus any open dropdown list sets how far the following rows
            // move down.
            cy += rowHeight + dropdownExtra(row) + ROW_GAP;
            if (row.separator) {
                // The separator sits midway in the gap after the row, and 3 extra pixels are added
                // below it.
                row.separatorY = cy - ROW_GAP / 2 - 1;
                cy += 3;
            }
        }
        // Adding scroll back undoes the shift and the trailing ROW_GAP is dropped. For example,
        // one shown 20-high row gives 24 - 4 + 12 = 32, so a fitted height of 48. With no rows
        // shown the content is just PAD.
        int content = any ? cy + Math.round(scroll) - top - ROW_GAP + PAD * 2 : PAD;

        int target;
        if (collapsed) {
            target = TITLE_H;
        } else {
            // In fit mode the target always covers the content, so maxScroll is non-zero only with
            // a fixed height smaller than the content.
            target = Math.max(minHeight, fitHeight ? TITLE_H + content : fixedHeight);
        }
        if (getHeight() != target) super.setHeight(target);
        maxScroll = collapsed ? 0 : Math.max(0, TITLE_H + content - target);
    }

    /**
     * Compact widgets, and every widget of a non-expanding row, keep their own width, and the rest
     * share what is left equally (at least 1). For example, 200 px holding a 20x20 icon and two
     * fields gives 192 after gaps and 86 per field. Setters are only called when a value changes.
     */
    private void placeWidgets(PopupRow row, int wx, int right, int cy) {
        int n = row.widgets.size();
        int avail = right - wx - GAP * (n - 1);
        int fixedTotal = 0;
        int flexible = 0;
        for (int i = 0; i < n; i++) {
            if (row.compact[i] || !row.expand) fixedTotal += row.widgets.get(i).getWidth();
            else flexible++;
        }
        int flexWidth = flexible > 0 ? Math.max(1, (avail - fixedTotal) / flexible) : 0;
        int px = wx;
        for (int i = 0; i < n; i++) {
            Widget w = row.widgets.get(i);
            boolean compact = row.compact[i];
            int ww = compact || !row.expand ? w.getWidth() : flexWidth;
            // A compact widget keeps its height, capped at the row height. The others take the row
            // height, and all are centred vertically in the row.
            int wh = compact ? Math.min(w.getHeight(), row.height) : row.height;
            int wy = cy + (row.height - wh) / 2;
            if (w.getWidth() != ww) w.setWidth(ww);
            if (w.getHeight() != wh) w.setHeight(wh);
            if (w.getX() != px || w.getY() != wy) w.setPosition(px, wy);
            px += ww + GAP;
        }
    }

    /**
     * This only applies with expandWithDropdowns. The tallest visible dropdown's animated list
     * height is added, so an opening list pushes the rows below it down.
     */
    private int dropdownExtra(PopupRow row) {
        if (!expandWithDropdowns) return 0;
        int extra = 0;
        for (Widget w : row.widgets) {
            if (w instanceof DropDownWidget<?> dd && dd.isVisible()) extra = Math.max(extra, dd.getAnimatedHeight());
        }
        return extra;
    }

    /**
     * This relies on the shown flags from the last layout. It returns null while collapsed, so
     * hidden rows' lists never catch input.
     */
    private Widget expandedDropdownAt(double mouseX, double mouseY) {
        if (collapsed) return null;
        for (PopupRow row : rows) {
            if (!row.shown) continue;
            for (Widget w : row.widgets) {
                if (w instanceof DropDownWidget<?> dd && dd.isVisible() && dd.isExpanded() && dd.isMouseOver(mouseX, mouseY)) return dd;
            }
        }
        return null;
    }

    /**
     * The area counted is the popup rectangle below the title band, and it is always empty while
     * collapsed.
     */
    private boolean inContent(double mouseX, double mouseY) {
        return !collapsed && mouseX >= getX() && mouseX < getX() + getWidth()
                && mouseY >= getY() + TITLE_H && mouseY < getY() + getHeight();
    }

    private int closePillX() {
        return getX() + getWidth() - 6 - PILL_W;
    }

    /**
     * The hit box is 1 px wider on each side and 2 px taller above and below than the drawn pill.
     */
    private boolean overClosePill(double mouseX, double mouseY) {
        int px = closePillX();
        int py = getY() + (TITLE_H - PILL_H) / 2;
        return mouseX >= px - 1 && mouseX < px + PILL_W + 1 && mouseY >= py - 2 && mouseY < py + PILL_H + 2;
    }

    private boolean canResize() {
        return resizable && managed && !collapsed;
    }

    private boolean overGrip(double mouseX, double mouseY) {
        return canResize() && mouseX >= getX() + getWidth() - GRIP && mouseX < getX() + getWidth()
                && mouseY >= getY() + getHeight() - GRIP && mouseY < getY() + getHeight();
    }

    /**
     * Setting the same widget again is a no-op. Otherwise the old widget is unfocused before the
     * new one is focused.
     */
    private void focus(Widget widget) {
        if (focusedChild == widget) return;
        Widget previous = focusedChild;
        focusedChild = widget;
        if (previous != null) previous.setFocused(false);
        if (widget != null) widget.setFocused(true);
    }

    @Override
    public void clearFocus() {
        focus(null);
    }

    private void closePressed() {
        if (collapseOnClose) collapse(!collapsed);
        else hide();
    }

    // --- Rendering ---

    @Override
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        if (managed) return;
        super.render(context, mouseX, mouseY, delta);
    }

    public void renderManaged(IDrawContext context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
    }

    @Override
    public void renderWidget(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        // Layout and clamping run on every frame, so row visibility changes, content growth and
        // dropdown animation show up without any explicit call.
        layoutRows();
        keepInside();
        boolean clip = hasScissorRegion && !ignoreScissorRegion;
        if (clip) {
            ctx.pushScissorState();
            ctx.enableScissor(scissorX1, scissorY1, scissorX2, scissorY2);
        }
        try {
            drawPopup(ctx, mouseX, mouseY, delta, clip);
        } finally {
            // The outer scissor is popped in finally, so a failing draw still restores the clip
            // state.
            if (clip) ctx.popScissorState();
        }
    }

    private void drawPopup(IDrawContext ctx, int mouseX, int mouseY, float delta, boolean clip) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        int text = ThemeManager.getColor(ThemeColor.text);

        // The popup is drawn in this order: outer border one pixel outside, background, title
        // band, then the inner border over the edges.
        ctx.fill(x - 1, y - 1, x + w + 1, y + h + 1, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.fill(x, y, x + w, y + h, ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.fill(x, y, x + w, y + TITLE_H, ThemeManager.getColor(ThemeColor.inClickableBackground));
        ctx.fillBorder(x, y, x + w, y + h, 1, ThemeManager.getColor(ThemeColor.innerBorder));

        // Title buttons are drawn first, because the title is trimmed to the space left of the
        // leftmost button, less 10 px.
        int buttonsLeft = drawTitleButtons(ctx, mouseX, mouseY, delta);
        String shownTitle = TextRenderer.getTr().trimToWidth(title, Math.max(0, buttonsLeft - x - 10));
        ctx.drawText(shownTitle, x + 6, y + (TITLE_H - 8) / 2, text, Config.shadow);

        if (collapsed) return;
        ctx.pushScissorState();
        // The content clip is the popup interior below the title, intersected with the outer
        // scissor when one is set. This keeps scrolled rows from painting over the title band.
        ctx.enableScissor(clip ? Math.max(x + 1, scissorX1) : x + 1, clip ? Math.max(y + TITLE_H, scissorY1) : y + TITLE_H,
                clip ? Math.min(x + w - 1, scissorX2) : x + w - 1, clip ? Math.min(y + h - 1, scissorY2) : y + h - 1);
        List<Widget> expanded = new ArrayList<>();
        for (PopupRow row : rows) {
            if (!row.shown) continue;
            if (!row.label.isEmpty()) {
                ctx.drawText(TextRenderer.getTr().trimToWidth(row.label, w - PAD * 2), x + PAD, row.labelY,
                        row.widgets.isEmpty() ? ThemeManager.getColor(ThemeColor.textDark) : text, Config.shadow);
            }
            for (Widget child : row.widgets) {
                if (!child.isVisible()) continue;
                // Open dropdowns are held back until after the content clip is popped, so their
                // lists are not cut off at the popup edges.
                if (child instanceof DropDownWidget<?> dd && dd.isExpanded()) {
                    expanded.add(child);
                    continue;
                }
                child.render(ctx, mouseX, mouseY, delta);
            }
            // Label-only rows still reserve separator space, but the line is drawn only for rows
            // with widgets.
            if (row.separator && !row.widgets.isEmpty()) {
                ctx.fill(x + PAD, row.separatorY, x + w - PAD, row.separatorY + 1, ThemeManager.getColor(ThemeColor.innerBorder));
            }
        }
        ctx.popScissorState();

        if (maxScroll > 0) {
            int trackTop = y + TITLE_H + 2;
            int trackHeight = h - TITLE_H - 4;
            // The thumb is proportional to the visible share, with a 10 px floor. For example, a
            // 100 px track with maxScroll 100 gives a 50 px thumb, which moves from the top to 50
            // px down as scroll goes from 0 to 100.
            int thumbHeight = Math.max(10, trackHeight * trackHeight / (trackHeight + maxScroll));
            int thumbY = trackTop + Math.round((trackHeight - thumbHeight) * (scroll / maxScroll));
            ctx.fill(x + w - 4, thumbY, x + w - 2, thumbY + thumbHeight, ThemeManager.getColor(ThemeColor.elementBorder));
        }
        if (canResize()) {
            int grip = ThemeManager.getColor(ThemeColor.elementBorder);
            // The grip is three dots along the bottom edge and three along the right edge, meeting
            // in the corner.
            for (int i = 0; i < 3; i++) {
                int gx = x + w - 3 - i * 2;
                ctx.fill(gx, y + h - 3, gx + 1, y + h - 2, grip);
                ctx.fill(x + w - 3, y + h - 3 - i * 2, x + w - 2, y + h - 2 - i * 2, grip);
            }
            if (resizing || overGrip(mouseX, mouseY)) {
                MouseCursor.reportResizeMode(MouseCursor.ResizeMode.CORNER_DESCENDING, getPriority());
            }
        }
        // Open dropdown lists draw last so they cover the rows below them
        for (Widget child : expanded) {
            child.render(ctx, mouseX, mouseY, delta);
        }
    }

    /**
     * The close pill uses the theme's danger accent, or the default accent when there is none or
     * in collapse mode, and turns grey while collapsed in collapse mode. Visible title buttons
     * follow leftwards with 4 px gaps, and the return value is the left edge reached.
     */
    private int drawTitleButtons(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        int py = getY() + (TITLE_H - PILL_H) / 2;
        int px = closePillX();
        Accent danger = ThemeManager.getCurrentTheme().getAccent("danger");
        Accent accent = collapseOnClose || danger == null ? ThemeManager.getDefaultAccent() : danger;
        // Hover also needs the popup's own hovered flag, so the pill does not light up while
        // something else covers the popup.
        boolean pillHover = overClosePill(mouseX, mouseY) && hovered;
        int pillColor = collapseOnClose && collapsed ? ThemeManager.getColor(ThemeColor.elementBorder)
                : pillHover ? accent.getAccentHoverColor() : accent.getAccentColor();
        ctx.fill(px, py, px + PILL_W, py + PILL_H, pillColor);
        ctx.fillBorder(px, py, px + PILL_W, py + PILL_H, 1, accent.getOuterBorderColor());

        int bx = px - 4;
        for (AnimatedButton button : titleButtons) {
            if (!button.isVisible()) continue;
            bx -= button.getWidth();
            button.setPosition(bx, getY() + (TITLE_H - button.getHeight()) / 2);
            button.render(ctx, mouseX, mouseY, delta);
            bx -= 4;
        }
        return bx;
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        // As with render, hints come from renderManagedHintOverlay only while inline; while
        // managed, that entry is the only way to them.
        if (!managed) renderManagedHintOverlay(ctx);
    }

    /**
     * Title button hints are drawn even while collapsed. Row hints are skipped then, and only
     * AnimatedWidget children in shown rows have hints drawn.
     */
    public void renderManagedHintOverlay(IDrawContext ctx) {
        if (!visible) return;
        for (AnimatedButton button : titleButtons) {
            button.renderHintOverlay(ctx);
        }
        if (collapsed) return;
        for (PopupRow row : rows) {
            if (!row.shown) continue;
            for (Widget child : row.widgets) {
                if (child instanceof AnimatedWidget aw) aw.renderHintOverlay(ctx);
            }
        }
    }

    // --- Input ---

    private List<Widget> shownChildren() {
        List<Widget> result = new ArrayList<>();
        if (collapsed) return result;
        for (PopupRow row : rows) {
            if (!row.shown) continue;
            for (Widget w : row.widgets) {
                if (w.isVisible()) result.add(w);
            }
        }
        return result;
    }

    /**
     * Checks run in this order: an open dropdown (which may lie outside the popup), outside
     * clicks, the title band (buttons, close pill, drag start), the resize grip, then children.
     * Any click inside the bounds is consumed, even when nothing handles it.
     */
    private boolean handleClick(double mouseX, double mouseY, int button) {
        if (!visible || (!active && !ClickableWhenInactive)) return false;
        Widget dropdown = expandedDropdownAt(mouseX, mouseY);
        if (dropdown != null && dropdown.mouseClicked(mouseX, mouseY, button)) {
            focus(dropdown);
            return true;
        }
        if (!super.isMouseOver(mouseX, mouseY)) {
            // A click outside drops focus but returns false, so the click can still reach whatever
            // lies beneath.
            focus(null);
            return false;
        }
        if (mouseY < getY() + TITLE_H) {
            for (AnimatedButton titleButton : titleButtons) {
                if (titleButton.isVisible() && titleButton.mouseClicked(mouseX, mouseY, button)) return true;
            }
            if (button == 0 && overClosePill(mouseX, mouseY)) {
                closePressed();
                return true;
            }
            // Only a popup managed by the overlay can be dragged, and an inline one stays where
            // its container put it.
            if (button == 0 && managed) {
                dragging = true;
                dragOffsetX = mouseX - getX();
                dragOffsetY = mouseY - getY();
            }
            focus(null);
            return true;
        }
        if (button == 0 && overGrip(mouseX, mouseY)) {
            resizing = true;
            return true;
        }
        if (inContent(mouseX, mouseY)) {
            List<Widget> children = shownChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                Widget child = children.get(i);
                if ((child.isActive() || child.ClickableWhenInactive) && child.isMouseOver(mouseX, mouseY)
                        && child.mouseClicked(mouseX, mouseY, button)) {
                    // Children that cannot take focus still get the click, but focus is cleared
                    // rather than left on an older widget.
                    focus(child.canBeFocused() ? child : null);
                    return true;
                }
            }
        }
        focus(null);
        return true;
    }

    private boolean handleRelease(double mouseX, double mouseY, int button) {
        // Every release ends a drag or resize. It is passed to every title button and shown child,
        // not only the one under the mouse, so each can end its own press.
        boolean handled = dragging || resizing;
        dragging = resizing = false;
        for (AnimatedButton titleButton : titleButtons) {
            handled |= titleButton.mouseReleased(mouseX, mouseY, button);
        }
        for (Widget child : shownChildren()) {
            handled |= child.mouseReleased(mouseX, mouseY, button);
        }
        return handled;
    }

    private void handleOnRelease(double mouseX, double mouseY) {
        for (Widget child : shownChildren()) {
            child.onRelease(mouseX, mouseY);
        }
    }

    private boolean handleDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (dragging) {
            // The stored grab offset keeps the same point under the cursor. For example, grabbing
            // at (10, 5) and moving to (300, 200) places the popup at (290, 195).
            super.setPosition((int) Math.round(mouseX - dragOffsetX), (int) Math.round(mouseY - dragOffsetY));
            keepInside();
            return true;
        }
        if (resizing) {
            // Width and height follow the mouse from the top-left corner, down to the minimum size
            // or the built-in floors.
            int w = (int) Math.max(minWidth > 0 ? minWidth : 80, mouseX - getX());
            int h = (int) Math.max(minHeight > 0 ? minHeight : TITLE_H + 30, mouseY - getY());
            super.setWidth(w);
            // The overriding setHeight is used here, so a resized popup switches to fixed height
            // and scrolls its content after that.
            setHeight(h);
            keepInside();
            return true;
        }
        // The focused child gets the drag first, so a slider or text selection keeps tracking when
        // the mouse leaves it.
        if (focusedChild != null && focusedChild.isVisible() && focusedChild.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }
        for (Widget child : shownChildren()) {
            if (child != focusedChild && child.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return false;
    }

    private boolean handleScroll(int mouseX, int mouseY, double amount) {
        if (!visible || collapsed) return false;
        Widget dropdown = expandedDropdownAt(mouseX, mouseY);
        if (dropdown != null && dropdown.mouseScrolled(mouseX, mouseY, amount)) return true;
        if (!inContent(mouseX, mouseY)) return false;
        List<Widget> children = shownChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget child = children.get(i);
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, amount)) return true;
        }
        if (maxScroll <= 0) return false;
        // Each scroll unit moves the content 16 px, and a positive amount scrolls up. For example,
        // amount 1 at scroll 40 gives 24. With no overflow the event is left unhandled and passes
        // on.
        scroll = (float) Math.max(0, Math.min(maxScroll, scroll - amount * 16));
        layoutRows();
        return true;
    }

    private void handleMove(double mouseX, double mouseY) {
        for (Widget child : shownChildren()) {
            child.mouseMoved(mouseX, mouseY);
        }
    }

    private boolean handleKey(int key, int scancode, int mods, boolean pressed) {
        if (hasFocusedWidget()) {
            // A focused child receives keys exclusively, even when it ignores them, and the
            // popup's own key handling is skipped.
            return pressed ? focusedChild.keyPressed(key, scancode, mods) : focusedChild.keyReleased(key, scancode, mods);
        }
        return pressed ? super.keyPressed(key, scancode, mods) : super.keyReleased(key, scancode, mods);
    }

    private boolean handleChar(char chr, int mods) {
        return hasFocusedWidget() && focusedChild.charTyped(chr, mods);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return !managed && handleClick(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return !managed && handleRelease(mouseX, mouseY, button);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        if (!managed) handleOnRelease(mouseX, mouseY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return !managed && handleDrag(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        return !managed && handleScroll(mouseX, mouseY, amount);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (!managed) handleMove(mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        return !managed && handleKey(key, scancode, mods, true);
    }

    @Override
    public boolean keyReleased(int key, int scancode, int mods) {
        return !managed && handleKey(key, scancode, mods, false);
    }

    @Override
    public boolean charTyped(char chr, int mods) {
        return !managed && handleChar(chr, mods);
    }

    /**
     * These entry points run the shared handlers whatever the mode, so they must only be used for
     * a popup that is attached to the overlay.
     */
    public boolean mouseClickedManaged(double mouseX, double mouseY, int button) {
        return handleClick(mouseX, mouseY, button);
    }

    public boolean mouseReleasedManaged(double mouseX, double mouseY, int button) {
        return handleRelease(mouseX, mouseY, button);
    }

    public void onReleaseManaged(double mouseX, double mouseY) {
        handleOnRelease(mouseX, mouseY);
    }

    public boolean mouseDraggedManaged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return handleDrag(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean mouseScrolledManaged(int mouseX, int mouseY, double amount) {
        return handleScroll(mouseX, mouseY, amount);
    }

    public void mouseMovedManaged(double mouseX, double mouseY) {
        handleMove(mouseX, mouseY);
    }

    public boolean keyPressedManaged(int key, int scancode, int mods) {
        return handleKey(key, scancode, mods, true);
    }

    public boolean keyReleasedManaged(int key, int scancode, int mods) {
        return handleKey(key, scancode, mods, false);
    }

    public boolean charTypedManaged(char chr, int mods) {
        return handleChar(chr, mods);
    }

    // --- Builder ---

    public static class Builder extends AnimatedWidget.Builder<PopupWidget, Builder> {
        public Builder(String title) {
            // A new popup starts at the origin, with the default width and room for the title plus
            // padding. Fit mode then grows it as rows are added.
            super(new PopupWidget(0, 0, DEFAULT_WIDTH, TITLE_H + PAD, title));
        }

        @Override
        protected Builder self() {
            return this;
        }

        public PopupWidget getWidget() {
            return widget;
        }

        public Builder setResizable(boolean resizable) {
            widget.resizable = resizable;
            return this;
        }

        public Builder setMinSize(int minWidth, int minHeight) {
            widget.minWidth = minWidth;
            widget.minHeight = minHeight;
            // Layout runs at once, so the minimum size applies before the first frame.
            widget.layoutRows();
            return this;
        }

        public Builder setAntiOutOfBound(boolean antiOutOfBound) {
            widget.antiOutOfBound = antiOutOfBound;
            return this;
        }

        public Builder enableCollapseOnClose(boolean collapseOnClose) {
            widget.collapseOnClose = collapseOnClose;
            return this;
        }

        public Builder setExpandWithDropdowns(boolean expandWithDropdowns) {
            widget.expandWithDropdowns = expandWithDropdowns;
            return this;
        }

        public Builder onClose(Runnable onClose) {
            widget.onClose = onClose;
            return this;
        }

        public Builder addRow(String label, boolean expand, int height, Widget... widgets) {
            widget.addRow(new PopupRow(null, label, Arrays.asList(widgets), height, expand, false));
            return this;
        }

        public Builder addRow(String rowId, String label, boolean expand, int height, Widget... widgets) {
            widget.addRow(new PopupRow(rowId, label, Arrays.asList(widgets), height, expand, false));
            return this;
        }

        public Builder addRow(String label, boolean expand, boolean separator, int height, Widget... widgets) {
            widget.addRow(new PopupRow(null, label, Arrays.asList(widgets), height, expand, separator));
            return this;
        }

        /** A row holding only its label, as a line of text. */
        public Builder addRow(String label, boolean expand, int height) {
            widget.addRow(new PopupRow(null, label, List.of(), height, expand, false));
            return this;
        }

        public Builder addWidget(String label, AnimatedWidget content, int height) {
            return addRow(label, true, height, content);
        }

        public Builder addTextField(String label, String value, Consumer<String> onChange) {
            TextInputWidget.Builder field = new TextInputWidget.Builder().text(value == null ? "" : value);
            if (onChange != null) field.onChange(onChange);
            // Text fields sit in 20-high expanding rows, so they take the width beside the label.
            return addRow(label, true, 20, field.build());
        }

        public Builder addToggle(String label, boolean value, Consumer<Boolean> onChange) {
            ToggleWidget.Builder toggle = new ToggleWidget.Builder().toggled(value);
            if (onChange != null) toggle.onChange(onChange);
            // A toggle's row does not expand, so the toggle keeps the width it was built with.
            return addRow(label, false, 18, toggle.build());
        }

        public Builder addDropdown(String label, List<String> items, String selected,
                                   Function<String, String> displayFunction, Consumer<String> onChange) {
            DropDownWidget.Builder<String> dropdown = new DropDownWidget.Builder<>(items);
            if (selected != null) dropdown.selectedItem(selected);
            if (displayFunction != null) dropdown.displayFunction(displayFunction);
            if (onChange != null) dropdown.onSelectionChanged(onChange);
            return addRow(label, true, 20, dropdown.build());
        }

        public Builder addMarkdown(String label, String markdown, int height) {
            // The initial width is the popup width minus padding, and placeWidgets resizes the
            // widget to the row on layout.
            return addRow(label, true, height, new MarkdownWidget(markdown, 0, 0, widget.getWidth() - PAD * 2, height));
        }

        /**
         * A multi-line text field. Without a change listener the text is read-only and shown verbatim (a fenced
         * block in a scrollable {@link MarkdownWidget}); with one it is an editable {@link TextInputWidget} of the
         * given height that reports every edit.
         */
        public Builder addTextArea(String label, String text, int height, Consumer<String> onChange) {
            String value = text == null ? "" : text;
            if (onChange == null) {
                String fence = "```";
                while (value.contains(fence)) fence += "`";
                String markdown = fence + "\n" + value + "\n" + fence;
                return addRow(label, true, height, new MarkdownWidget(markdown, 0, 0, widget.getWidth() - PAD * 2, height));
            }
            TextInputWidget field = new TextInputWidget.Builder().text(value).onChange(onChange).build();
            // The height is set before the row is built, because PopupRow fixes each widget's
            // compactness from its size at that moment.
            field.setHeight(height);
            return addRow(label, true, height, field);
        }

        public Builder addIconButton(String label, String icon, Runnable onClick) {
            // The button is sized to the label text plus 30 px, and goes in a non-expanding row
            // with no row label.
            IconButton button = new IconButton.Builder()
                    .label(label)
                    .imagePath(icon)
                    .onClick(onClick)
                    .size(TextRenderer.getTr().getWidth(label) + 30, 20)
                    .build();
            return addRow("", false, 20, button);
        }

        public Builder addTitleButton(Runnable onClick, String hint, Accent accent) {
            // Title buttons are pill-sized and have no fixed position. drawTitleButtons places
            // them left of the close pill on every frame.
            AnimatedButton button = new AnimatedButton.Builder()
                    .size(PILL_W, PILL_H)
                    .accentType(accent)
                    .animateElevation(false)
                    .hint(hint)
                    .onClick(onClick)
                    .build();
            widget.titleButtons.add(button);
            return this;
        }
    }
}
