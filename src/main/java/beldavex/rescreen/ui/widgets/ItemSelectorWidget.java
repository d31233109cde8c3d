/*
 * Implements a pop-up or embedded list picker: a header row that holds a search field by default,
 * above a scrolling column of fixed-height rows made of clickable items, section headers and
 * custom widgets. Every change to the item list or the query runs applyFilter, which rebuilds
 * visibleButtons, recomputes the total content height, clamps the scroll and then
 * updateButtonPositions lays out only the rows inside the viewport. tick eases scrollOffset toward
 * targetScrollOffset, and rendering, clicks, wheel input and hint overlays all work on the rows
 * positioned there. Keys go to the focused header first, then the focused entry, then the base
 * widget. Selection is tracked by label and applied to every item row carrying that label.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.util.SearchUtils;

/**
 * Generic scrollable item selector with search functionality.
 * Features smooth scrolling, score-based search filtering, and theme-aware styling.
 */
public class ItemSelectorWidget extends AnimatedWidget {

    private static final int HEADER_HEIGHT = 20; // search field + top padding
    private static final int PADDING = 6;
    private static final int BUTTON_GAP = 1;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLLBAR_GAP = 2;
    private static final int DEFAULT_WIDTH = 150;
    /**
     * Extra width added to a custom entry's message width when widening the selector, on top of
     * the text width used for plain items.
     */
    private static final int CUSTOM_ENTRY_WIDTH_INSET = 32;

    protected final Screen parent;

    /**
     * Fluent builder that wraps an ItemSelectorWidget created up front, so each call changes the
     * widget directly instead of collecting settings for later.
     */
    public static class Builder extends AnimatedWidget.Builder<ItemSelectorWidget, Builder> {
        public Builder(Screen parent) {
            super(new ItemSelectorWidget(parent));
        }

        public Builder addItem(String label, Runnable onClick) {
            widget.addItem(label, onClick);
            return this;
        }

        public Builder addItem(String label, String hint, String searchText, Runnable onClick) {
            widget.addItem(label, hint, searchText, onClick);
            return this;
        }

        public Builder clearItems() {
            widget.clearItems();
            return this;
        }

        public Builder beginBatch() {
            widget.beginBatch();
            return this;
        }

        public Builder endBatch() {
            widget.endBatch();
            return this;
        }

        public Builder addSectionHeader(String label) {
            widget.addSectionHeader(label);
            return this;
        }

        public Builder addCustomEntry(AnimatedWidget entry, String searchText) {
            widget.addCustomEntry(entry, searchText);
            return this;
        }

        public Builder onClose(Runnable onClose) {
            widget.onClose = onClose;
            return this;
        }

        public Builder emptyMessage(String message) {
            widget.emptyMessage = message;
            return this;
        }

        /**
         * Turning embedded on also turns dismissOnSelect off, so order matters: a later
         * dismissOnSelect(true) brings dismissal back, while an earlier one is overwritten here.
         */
        public Builder embedded(boolean embedded) {
            widget.embedded = embedded;
            if (embedded) {
                widget.dismissOnSelect = false;
            }
            return this;
        }

        public Builder dismissOnSelect(boolean dismissOnSelect) {
            widget.dismissOnSelect = dismissOnSelect;
            return this;
        }

        /**
         * Lays the header and rows out again after the size change, so the search field width and
         * the row widths follow the new bounds.
         */
        @Override
        public Builder size(int width, int height) {
            super.size(width, height);
            widget.updateLayout();
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Every entry in insertion order: items, section headers and custom widgets. This is the
     * source list that filtering reads from.
     */
    private final List<AnimatedWidget> buttons = new ArrayList<>();
    /**
     * The entries that pass the current filter, in display order. Row i is drawn at offset i times
     * the row height, and mouseClicked relies on that same indexing.
     */
    private final List<AnimatedWidget> visibleButtons = new ArrayList<>();
    /**
     * The rows that are both laid out and inside the viewport right now. Only these are ticked,
     * rendered, given wheel input and asked for hint overlays.
     */
    private final List<AnimatedWidget> positionedButtons = new ArrayList<>();
    /**
     * Rows that are never clicked or given wheel input, and that are dropped from the results
     * whenever the query is non-empty.
     */
    private final Set<AnimatedWidget> sectionHeaders = new HashSet<>();
    private final Set<AnimatedWidget> customEntries = new HashSet<>();
    /**
     * Text scored against the query, stored per entry. Filtering falls back to the widget's
     * message when an entry has no text here.
     */
    private final Map<AnimatedWidget, String> searchText = new HashMap<>();
    /**
     * Only item rows created by addItem are stored here. Several rows may share one label, and
     * they are then all selected together.
     */
    private final Map<String, List<AnimatedWidget>> buttonsByLabel = new HashMap<>();
    /**
     * While true, add methods skip the width and filter recompute, and endBatch runs it once.
     */
    private boolean batching = false;
    protected final TextInputWidget searchField;
    /**
     * scrollOffset is the position drawn now, and targetScrollOffset is the goal that tick eases
     * it toward. clampScroll keeps both within zero to maxScroll.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;
    /**
     * Total height of all visible rows plus PADDING above and below. Local variables named
     * contentHeight elsewhere hold the viewport height instead.
     */
    private int contentHeight = 0;
    /**
     * Widest label seen since the last clearItems. It only grows between clears, so removing
     * entries by filtering never shrinks the selector.
     */
    private int maxButtonTextWidth = 0;
    private boolean open = false;
    private String emptyMessage = "No results";
    public Runnable onClose;
    private boolean embedded = false;
    private boolean dismissOnSelect = true;
    /**
     * selectedItem is the wanted selection. selectedStateLabel is the label whose rows currently
     * show as selected, so updateSelectedState knows which rows to reset.
     */
    private String selectedItem;
    private String selectedStateLabel;
    /**
     * The row that receives keys and typed characters when the header is not focused. It is set by
     * clicking a row and cleared by clicks elsewhere.
     */
    private AnimatedWidget focusedEntry;
    /**
     * The last trimmed query applied. A different query resets the scroll to the top, and the same
     * query keeps the current scroll.
     */
    private String lastFilterQuery = "";

    // Score-based sorting
    private static class ScoredButton {
        final AnimatedWidget button;
        final double score;

        ScoredButton(AnimatedWidget button, double score) {
            this.button = button;
            this.score = score;
        }
    }

    /**
     * Overridable hooks such as headerWidget and applyFilter already run here, before any subclass
     * constructor body has run.
     */
    public ItemSelectorWidget(Screen parent) {
        super(0, 0, 100, 200, "");
        setCursorHoverReactive(true);
        this.parent = parent;

        // Create search field
        searchField = new TextInputWidget(0, 0, 100, 14);
        searchField.placeholder = "Search...";
        // Each text change re-filters at once, and a changed query also scrolls back to the top.
        searchField.onChange = this::applyFilter;
        // Escape in the search field closes only a pop-up. An embedded selector ignores it.
        searchField.onEscape = () -> {
            if (!embedded)
                hide();
        };
        searchField.entranceAnimationEnabled = false;
        searchField.animateElevation = false;
        searchField.flat = true;

        // Don't use elevation on the main widget
        this.animateElevation = false;
        this.enableHoverColors = false;
        this.animateLayout = false;
        this.setLayer(490);
        this.setPriority(9);

        // Positions the search field and builds the first, empty result list, so rendering works
        // before any item is added.
        updateLayout();
        applyFilter();
    }

    public void addItem(String label, Runnable onClick) {
        addItem(label, null, null, onClick);
    }

    /**
     * The hint is set only when it has visible text. The extra searchText is appended to the label
     * for matching, so a query can hit either one.
     */
    public void addItem(String label, String hint, String searchText, Runnable onClick) {
        IconButton button = new IconButton.Builder()
                .label(label)
                .onClick(() -> {
                    // When dismissOnSelect is on, hide runs first, so onClose fires before the
                    // item's own callback. The selection is recorded before that callback, so it
                    // can already read getSelectedItem.
                    if (dismissOnSelect) {
                        hide();
                    }
                    setSelectedItem(label);
                    if (onClick != null)
                        onClick.run();
                })
                .autoWidthOnTextChange(true)
                .scissorText(false)
                .build();

        if (hint != null && !hint.isBlank()) {
            button.hint = hint;
        }
        button.entranceAnimationEnabled = false;
        button.animateElevation = false;
        button.selectable = true;
        // A row added after a selection was made shows as selected right away if its label
        // matches.
        button.setSelected(selectedItem != null && selectedItem.equals(label));

        buttons.add(button);
        buttonsByLabel.computeIfAbsent(label, ignored -> new ArrayList<>()).add(button);
        this.searchText.put(button, buildSearchText(label, searchText));

        // Track max width
        maxButtonTextWidth = Math.max(maxButtonTextWidth, TextRenderer.tr.getWidth(label));

        // Outside a batch each add recomputes the width and re-filters at once. Inside one,
        // endBatch does that single time for many adds.
        if (!batching) {
            finishItemMutation();
        }
    }

    /**
     * Blank labels are ignored. The header is built inactive and unselectable and is not added to
     * buttonsByLabel, so selection never marks it.
     */
    public void addSectionHeader(String label) {
        if (label == null || label.isBlank()) {
            return;
        }

        IconButton button = new IconButton.Builder()
                .label(label)
                .autoWidthOnTextChange(true)
                .scissorText(false)
                .centered(true)
                .active(false)
                .build();
        button.entranceAnimationEnabled = false;
        button.animateElevation = false;
        button.selectable = false;

        sectionHeaders.add(button);
        buttons.add(button);
        // Stored for completeness, although applyFilter skips section headers whenever a query is
        // present.
        this.searchText.put(button, label.toLowerCase());
        maxButtonTextWidth = Math.max(maxButtonTextWidth, TextRenderer.tr.getWidth(label));

        if (!batching) {
            finishItemMutation();
        }
    }

    /**
     * Wraps an arbitrary widget as a row. It can be clicked, focused and given keys like an item,
     * but selection by label never touches it.
     */
    protected void addCustomEntry(AnimatedWidget widget, String searchText) {
        if (widget == null) {
            return;
        }

        widget.entranceAnimationEnabled = false;
        customEntries.add(widget);
        buttons.add(widget);
        this.searchText.put(widget, searchText != null ? searchText : widget.getMessage());
        // Example: a message 90 px wide counts as 122 (90 + 32) when the selector width is
        // recomputed.
        maxButtonTextWidth = Math.max(maxButtonTextWidth, TextRenderer.tr.getWidth(widget.getMessage()) + CUSTOM_ENTRY_WIDTH_INSET);

        if (!batching) {
            finishItemMutation();
        }
    }

    /**
     * Works like addSectionHeader but for a caller-supplied widget, which is made inactive. It
     * does not change maxButtonTextWidth.
     */
    protected void addCustomSection(AnimatedWidget widget, String searchText) {
        if (widget == null) {
            return;
        }

        widget.entranceAnimationEnabled = false;
        widget.active = false;
        sectionHeaders.add(widget);
        buttons.add(widget);
        this.searchText.put(widget, searchText != null ? searchText : widget.getMessage());

        if (!batching) {
            finishItemMutation();
        }
    }

    /**
     * Hook for the widget shown in the header band. The default is the search field, and the
     * layout, focus and input routing all go through this hook.
     */
    protected AnimatedWidget headerWidget() {
        return searchField;
    }

    /**
     * Tells whether the header is the built-in search field, which decides if gaining focus should
     * focus the search field again.
     */
    protected boolean headerUsesSearchField() {
        return headerWidget() == searchField;
    }

    protected void refreshFilter() {
        applyFilter();
    }

    /**
     * Hook for entries that stay listed during a search. They are not scored and they appear above
     * all scored matches.
     */
    protected boolean alwaysVisibleEntry(AnimatedWidget widget) {
        return false;
    }

    /**
     * Keeps at most one entry focused: the old entry is unfocused before the new one is focused,
     * and passing null just clears the focus.
     */
    private void setFocusedEntry(AnimatedWidget widget) {
        if (focusedEntry != null && focusedEntry != widget) {
            focusedEntry.setFocused(false);
        }

        focusedEntry = widget;
        if (focusedEntry != null) {
            focusedEntry.setFocused(true);
        }
    }

    /**
     * Unfocuses both the header hook and the search field, because a subclass header may be a
     * different widget than the search field.
     */
    private void clearHeaderFocus() {
        AnimatedWidget header = headerWidget();
        if (header != null) {
            header.setFocused(false);
        }
        searchField.setFocused(false);
    }

    /**
     * Batches do not nest: one endBatch ends the batch no matter how many beginBatch calls came
     * before.
     */
    public void beginBatch() {
        batching = true;
    }

    /**
     * Does nothing outside a batch, so an extra endBatch never starts a recompute.
     */
    public void endBatch() {
        if (!batching) {
            return;
        }

        batching = false;
        finishItemMutation();
    }

    /**
     * The width is set first, because applyFilter and the layout it triggers use the current width
     * to size each row.
     */
    private void finishItemMutation() {
        updateDynamicWidth();
        applyFilter();
    }

    /**
     * Rows shown on screen are hidden before the lists are dropped, so no leftover widget stays
     * visible. selectedItem itself is kept, so rows added later with that label come back
     * selected.
     */
    public void clearItems() {
        setFocusedEntry(null);
        buttons.clear();
        visibleButtons.clear();
        sectionHeaders.clear();
        customEntries.clear();
        for (AnimatedWidget button : positionedButtons) {
            button.setVisible(false);
        }
        positionedButtons.clear();
        searchText.clear();
        buttonsByLabel.clear();
        maxButtonTextWidth = 0;
        selectedStateLabel = null;
        updateDynamicWidth();
        applyFilter();
    }

    /**
     * Returns early only when both the wanted and the drawn selection already match the label.
     * After clearItems has reset the drawn state, the same label is applied again.
     */
    public void setSelectedItem(String label) {
        boolean sameSelection = selectedItem == null ? label == null : selectedItem.equals(label);
        boolean sameRenderedSelection = selectedStateLabel == null ? label == null : selectedStateLabel.equals(label);
        if (sameSelection && sameRenderedSelection) {
            return;
        }

        this.selectedItem = label;
        updateSelectedState();
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * Puts the selector into permanent in-place mode: it is open and visible, never dismissed by
     * selection, Escape or outside clicks, and the search field starts unfocused.
     */
    public void openEmbedded() {
        this.embedded = true;
        this.dismissOnSelect = false;
        open = true;
        visible = true;
        active = true;
        searchField.setFocused(false);
        applyFilter();
        updateLayout();
    }

    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Width is the widest label plus 12 px, the scrollbar and twice its gap, and never below
     * DEFAULT_WIDTH. Example: a 100 px label gives 120, so the width is 150, while a 200 px label
     * gives 220.
     */
    private void updateDynamicWidth() {
        if (!dynamicWidthEnabled())
            return;

        int newWidth = maxButtonTextWidth + 12 + SCROLLBAR_WIDTH + SCROLLBAR_GAP * 2;

        // Minimum width
        newWidth = Math.max(newWidth, DEFAULT_WIDTH);

        if (getWidth() != newWidth)
            setWidth(newWidth);
    }

    /**
     * Hook that a subclass can override to keep a fixed width.
     */
    protected boolean dynamicWidthEnabled() {
        return true;
    }

    /**
     * The search is cleared and focused for each opening. The empty text differs from the
     * sentinel, so applyFilter also resets the scroll to the top.
     */
    public void show(int x, int y) {
        open = true;
        visible = true;
        active = true;

        // Clear and focus search
        searchField.setText("");
        searchField.setFocused(true);
        // A trimmed query can never equal a string made of one null character, because trim
        // removes it, so the next filter always counts as a changed query.
        lastFilterQuery = "\0";

        applyFilter();

        // setPosition lays out the rows at the requested point, then clampToScreen moves the
        // widget without a layout pass, so updateLayout must run again afterward.
        setPosition(x, y);
        clampToScreen();

        updateLayout();

        // Gives the selector input focus on its parent screen, so keys reach the search field
        // while the pop-up is open.
        if (parent != null) {
            parent.setFocusedWidget(this);
        }
    }

    public void hide() {
        // An embedded selector forces itself open again instead of closing, drops the search
        // field's focus and skips onClose.
        if (embedded) {
            open = true;
            visible = true;
            active = true;
            searchField.setFocused(false);
            return;
        }

        open = false;
        visible = false;
        active = false;
        searchField.setFocused(false);

        // Focus is handed back only if this widget still holds it, so a widget that took focus in
        // the meantime keeps it.
        if (parent != null && parent.getFocusedWidget() == this) {
            parent.setFocusedWidget(null);
        }

        if (onClose != null)
            onClose.run();
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Moving the selector moves the header and every laid-out row with it, and the width and
     * height overrides re-lay out in the same way.
     */
    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        updateLayout();
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        updateLayout();
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        updateLayout();
    }

    /**
     * Theme colors are read on every tick, so a theme switch shows up without rebuilding the
     * widget.
     */
    @Override
    public void tick() {
        super.tick();

        // Apply theme colors
        borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        bgColor = ThemeManager.getColor(ThemeColor.innerBackground);
        textColor = ThemeManager.getColor(ThemeColor.text);

        // Smooth scrolling animation
        scrollOffset = Config.animationsEnabled
                ? scrollOffset + (targetScrollOffset - scrollOffset)
                * Config.globalScrollSpeed * Config.deltaTime
                : targetScrollOffset;

        // Snap when close
        if (Math.abs(targetScrollOffset - scrollOffset) < 0.5f) {
            // Without the snap, the easing would approach the target without ever reaching it, and
            // the rows would keep being re-laid out by fractions of a pixel.
            scrollOffset = targetScrollOffset;
        }

        // The scroll is clamped before layout, so a shrinking result list can't leave the view
        // scrolled past its last row.
        clampScroll();
        updateButtonPositions();

        // Tick visible buttons
        for (AnimatedWidget button : positionedButtons) {
            // Only the rows on screen are ticked, so rows scrolled out of view pause their own
            // animations.
            button.tick();
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Nothing is drawn while closed, even though the base widget may still call this.
        if (!open)
            return;

        int headerBgColor = ThemeManager.getColor(ThemeColor.inClickableBackground);
        int headerBorderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        int textDarkColor = ThemeManager.getColor(ThemeColor.textDark);

        // The header band is always HEADER_HEIGHT tall and is drawn whatever the selector's height
        // is.
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + HEADER_HEIGHT, headerBgColor);
        Render.drawInnerBorder(ctx, getX(), getY(), getWidth(), HEADER_HEIGHT, headerBorderColor);

        AnimatedWidget header = headerWidget();
        if (header != null) {
            header.render(ctx, mouseX, mouseY, 0);
        }

        // Draw content area (scrollable buttons)
        int contentY = getY() + HEADER_HEIGHT;
        // The viewport height decides whether a scrollbar is needed, while the clip height only
        // bounds the scissor. Subclasses can make the two differ through selectorViewportHeight
        // and selectorClipHeight.
        int contentHeight = contentViewportHeight();
        int contentClipHeight = contentClipHeight();
        // A selector no taller than its header draws only the header and skips the scissor
        // entirely.
        if (contentHeight <= 0) {
            return;
        }

        // Check if we need scrollbar
        boolean needsScrollbar = this.contentHeight > contentHeight;

        // Enable scissor for scrollable content
        ctx.enableScissor(getX(), contentY, getX() + getWidth(), contentY + contentClipHeight);

        // The empty message is centered assuming a 9 px line. Example: a 180 px viewport puts the
        // text 86 px below the top of the content (85 + 1).
        if (visibleButtons.isEmpty()) {
            // Draw empty message, centered on a 9px line height
            int textWidth = TextRenderer.tr.getWidth(emptyMessage);
            int textX = getX() + (getWidth() - textWidth) / 2;
            int textY = contentY + (contentHeight - 9) / 2 + 1;
            ctx.drawText(emptyMessage, textX, textY, textDarkColor, Config.shadow);
        } else {
            // Update button positions before rendering
            updateButtonPositions();

            // Draw visible buttons
            for (AnimatedWidget button : positionedButtons) {
                // Rows are positioned again just before drawing, so their placement matches the
                // current scroll exactly.
                button.render(ctx, mouseX, mouseY, 0);
            }
        }

        // Draw scrollbar if needed
        if (needsScrollbar) {
            // The scrollbar sits SCROLLBAR_GAP from the right edge, inside the strip that
            // updateButtonPositions keeps free of rows.
            int scrollbarX = getX() + getWidth() - SCROLLBAR_WIDTH - SCROLLBAR_GAP;
            Render.ScrollBar.render(uuid, ctx, null, mouseX, mouseY,
                    this.contentHeight, scrollOffset, scrollbarX, contentY,
                    SCROLLBAR_WIDTH, contentHeight);
        }

        // The scissor must be turned off before returning, or later drawing on the screen would
        // stay clipped to the list.
        ctx.disableScissor();
    }

    /**
     * Returns true for every click inside the bounds, so the click never reaches widgets
     * underneath the selector.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open || !visible || !active)
            return false;

        // A click outside closes a pop-up but returns false, so the click can still reach whatever
        // was clicked.
        if (!isMouseOver(mouseX, mouseY)) {
            if (!embedded) {
                hide();
            }
            return false;
        }

        // Here contentHeight is the viewport height, while this.contentHeight is the total height
        // of the rows.
        int contentY = getY() + HEADER_HEIGHT;
        int contentHeight = contentViewportHeight();
        boolean needsScrollbar = this.contentHeight > contentHeight;
        int scrollbarX = getX() + getWidth() - SCROLLBAR_WIDTH - SCROLLBAR_GAP;

        // Check if clicking in header area (search bar area)
        if (mouseY < contentY) {
            // A click in the header band moves keyboard focus from any entry to the header.
            setFocusedEntry(null);
            AnimatedWidget header = headerWidget();
            if (header != null) {
                header.mouseClicked(mouseX, mouseY, button);
                header.setFocused(true);
            }
            return true;
        }

        // Any click below the header takes focus away from the search field, so typing stops going
        // to the search.
        clearHeaderFocus();

        // Check scrollbar
        if (needsScrollbar && mouseX >= scrollbarX) {
            // The scrollbar state is keyed by this widget's uuid, and its pending offset becomes
            // the new scroll target that tick then eases toward.
            setFocusedEntry(null);
            Render.ScrollBar.handleMousePressed(uuid, null, (int) mouseX, (int) mouseY,
                    this.contentHeight, scrollOffset, scrollbarX, contentY,
                    SCROLLBAR_WIDTH, contentHeight);
            targetScrollOffset = Render.ScrollBar.getPendingOffset(uuid);
            return true;
        }

        // Check buttons
        int buttonHeight = getButtonHeight();
        // Converts the click to a position inside the scrolled list, measured from the top
        // padding.
        double relativeY = mouseY - contentY - PADDING + scrollOffset;
        // Example: a click 40 px below the content top with no scroll gives (40 - 6) / 15, which
        // is row 2. The isMouseOver check below rejects clicks that fall in the padding or in the
        // 1 px gaps.
        int index = (int) (relativeY / (buttonHeight + BUTTON_GAP));

        // Relies on visibleButtons keeping the same order that updateButtonPositions uses to place
        // rows.
        if (index >= 0 && index < visibleButtons.size()) {
            AnimatedWidget btn = visibleButtons.get(index);
            // The clicked row also becomes the focused entry, so later keys and characters go to
            // it.
            if (!sectionHeaders.contains(btn) && btn.isVisible() && btn.isMouseOver(mouseX, mouseY)) {
                btn.mouseClicked(mouseX, mouseY, button);
                setFocusedEntry(btn);
                return true;
            }
        }

        // A click on empty space, a gap or a section header still counts as handled, but it clears
        // the entry focus.
        setFocusedEntry(null);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!open)
            return false;

        AnimatedWidget header = headerWidget();
        // A focused header gets first claim on the drag, so text selection in the search field is
        // not taken over by scrolling.
        if (header != null && header.isFocused()) {
            if (header.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
                return true;
            }
        }

        // Only drags that began on the scrollbar in mouseClicked move the list.
        if (Render.ScrollBar.isDragging(uuid)) {
            Render.ScrollBar.handleMouseDragged(uuid, null, (int) mouseY,
                    this.contentHeight, contentViewportHeight());
            targetScrollOffset = Render.ScrollBar.getPendingOffset(uuid);
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!open)
            return false;

        // A scrollbar drag that just ended leaves its final offset as the scroll target.
        if (Render.ScrollBar.handleMouseReleased()) {
            targetScrollOffset = Render.ScrollBar.getPendingOffset(uuid);
            return true;
        }

        return false;
    }

    /**
     * Bounds are checked by hand here instead of with isMouseOver, so the header band and the
     * content band can be handled apart.
     */
    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!open)
            return false;

        int contentY = getY() + HEADER_HEIGHT;
        int contentHeight = contentViewportHeight();

        // Check if over header
        if (mouseX >= getX() && mouseX <= getX() + getWidth() &&
                mouseY >= getY() && mouseY < contentY) {
            // Wheel input over the header goes only to the header and never scrolls the list.
            AnimatedWidget header = headerWidget();
            return header != null && header.mouseScrolled(mouseX, mouseY, amount);
        }

        if (mouseX >= getX() && mouseX <= getX() + getWidth() &&
                mouseY >= contentY && mouseY <= contentY + contentHeight) {

            // A row under the cursor that uses the wheel itself, such as a nested control, takes
            // the scroll before the list does.
            for (AnimatedWidget button : positionedButtons) {
                if (sectionHeaders.contains(button)) {
                    continue;
                }
                if (button.isVisible() && button.isMouseOver(mouseX, mouseY) && button.mouseScrolled(mouseX, mouseY, amount)) {
                    return true;
                }
            }

            // The list scrolls only when it is taller than the viewport. Otherwise the wheel event
            // is left unhandled.
            if (this.contentHeight > contentHeight) {
                // One unit of wheel amount moves the target 20 px. A positive amount lowers the
                // offset and shows rows further up.
                targetScrollOffset -= (float) (amount * 20);
                clampScroll();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!open)
            return false;

        AnimatedWidget header = headerWidget();
        // A focused header takes every key, including Escape. When the header is the search field,
        // its onEscape handler does the closing.
        if (header != null && header.isFocused()) {
            header.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }

        // Keys go to the focused entry only while it is still visible and active, so a row that
        // was filtered out or scrolled away stops taking input.
        if (focusedEntry != null && focusedEntry.isVisible() && focusedEntry.isActive()) {
            focusedEntry.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }

        // Escape to close
        if (keyCode == 256) {
            // Escape is still consumed in embedded mode, so the key doesn't fall through to the
            // parent.
            if (!embedded) {
                hide();
            }
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Routed in the same order as keyPressed, so a release reaches the same widget that received
     * the press.
     */
    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (!open)
            return false;

        AnimatedWidget header = headerWidget();
        if (header != null && header.isFocused()) {
            header.keyReleased(keyCode, scanCode, modifiers);
            return true;
        }

        if (focusedEntry != null && focusedEntry.isVisible() && focusedEntry.isActive()) {
            focusedEntry.keyReleased(keyCode, scanCode, modifiers);
            return true;
        }

        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters follow the same routing, which is how typing reaches the search field while
     * it is focused.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!open)
            return false;

        AnimatedWidget header = headerWidget();
        if (header != null && header.isFocused()) {
            header.charTyped(chr, modifiers);
            return true;
        }

        if (focusedEntry != null && focusedEntry.isVisible() && focusedEntry.isActive()) {
            focusedEntry.charTyped(chr, modifiers);
            return true;
        }

        return super.charTyped(chr, modifiers);
    }

    /**
     * Losing focus drops both header and entry focus. Gaining it again while open focuses the
     * search field only when the search field is the header.
     */
    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) {
            clearHeaderFocus();
            setFocusedEntry(null);
        } else if (open && headerUsesSearchField()) {
            searchField.setFocused(true);
        }
    }

    /**
     * Clears only the inner focus. The selector's own focus flag is left as it is.
     */
    @Override
    public void clearFocus() {
        clearHeaderFocus();
        setFocusedEntry(null);
    }

    /**
     * An empty query lists every entry, section headers included, in insertion order. A non-empty
     * query drops the headers, lists the always-visible entries first and then the matches scoring
     * above 0.3, best first.
     */
    protected void applyFilter() {
        String query = searchField.getText().trim();
        boolean queryChanged = !query.equals(lastFilterQuery);
        lastFilterQuery = query;
        // The scroll is saved, because the same query re-run after adding items must keep the
        // user's place in the list.
        float savedScrollOffset = scrollOffset;
        float savedTargetScrollOffset = targetScrollOffset;

        visibleButtons.clear();

        if (query.isEmpty()) {
            // Show all buttons
            for (AnimatedWidget button : buttons)
                visibleButtons.add(button);
        } else {
            List<AnimatedWidget> alwaysVisible = new ArrayList<>();
            List<ScoredButton> matches = new ArrayList<>();

            for (AnimatedWidget button : buttons) {
                if (sectionHeaders.contains(button))
                    continue;
                // Always-visible entries are never scored, so they stay listed whatever the query
                // is.
                if (alwaysVisibleEntry(button)) {
                    alwaysVisible.add(button);
                    continue;
                }
                // Example: an item added with label "Stone" and search text "rock" is matched
                // against "Stone rock".
                String searchable = searchText.getOrDefault(button, button.getMessage());
                double score = SearchUtils.getMatchScore(searchable, query);
                if (score > 0.3)
                    matches.add(new ScoredButton(button, score));
            }

            // List.sort is stable, so matches with equal scores keep their insertion order.
            matches.sort(Comparator.comparingDouble((ScoredButton match) -> match.score).reversed());

            visibleButtons.addAll(alwaysVisible);
            for (ScoredButton match : matches) {
                visibleButtons.add(match.button);
            }
        }

        updateContentHeight();
        // A new query jumps straight to the top with no easing. The same query gets its saved
        // scroll back, and clampScroll then limits it to the new content height.
        if (queryChanged) {
            targetScrollOffset = 0f;
            scrollOffset = 0f;
        } else {
            targetScrollOffset = savedTargetScrollOffset;
            scrollOffset = savedScrollOffset;
        }
        clampScroll();
        updateButtonPositions();
        updateSelectedState();
    }

    /**
     * Blank extra text leaves just the label. Otherwise the extra text is joined to the label with
     * one space.
     */
    private String buildSearchText(String label, String searchText) {
        if (searchText == null || searchText.isBlank()) {
            return label;
        }
        return label + " " + searchText;
    }

    /**
     * Hints are drawn only for rows laid out on screen, after the base widget's own overlay.
     */
    @Override
    public void renderHintOverlay(IDrawContext context) {
        if (!open || !visible) {
            return;
        }

        super.renderHintOverlay(context);

        for (AnimatedWidget button : positionedButtons) {
            if (button.isVisible()) {
                button.renderHintOverlay(context);
            }
        }
    }

    /**
     * Rows of the previously drawn label are unselected before rows of the current label are
     * selected, so changing the selection never leaves two labels marked.
     */
    private void updateSelectedState() {
        if (selectedStateLabel != null) {
            for (AnimatedWidget button : buttonsByLabel.getOrDefault(selectedStateLabel, List.of())) {
                button.setSelected(false);
            }
        }
        // Matching rows are made selectable first, so the selected state shows even on a row that
        // was not selectable.
        if (selectedItem != null) {
            for (AnimatedWidget button : buttonsByLabel.getOrDefault(selectedItem, List.of())) {
                button.selectable = true;
                button.setSelected(true);
            }
        }
        // Recorded even when selectedItem is null, so the next call knows there are no rows to
        // unselect.
        selectedStateLabel = selectedItem;
    }

    /**
     * Gets the height of the entry buttons.
     */
    protected int getButtonHeight() {
        // Always 14 px. Row spacing everywhere is this height plus BUTTON_GAP, so 15 px per row.
        return Math.max(14, 14);
    }

    /**
     * Hook that returns how many entries pass the current filter, section headers included when
     * the query is empty.
     */
    protected int visibleEntryCount() {
        return visibleButtons.size();
    }

    protected int selectorHeaderHeight() {
        return HEADER_HEIGHT;
    }

    /**
     * Every row laid out on the last pass is hidden first, so rows that leave the window don't
     * stay visible at old positions.
     */
    private void updateButtonPositions() {
        // Hide all previously positioned buttons
        for (AnimatedWidget button : positionedButtons) {
            button.setVisible(false);
        }
        positionedButtons.clear();

        if (visibleButtons.isEmpty())
            return;

        int contentY = getY() + HEADER_HEIGHT;
        int contentHeight = contentViewportHeight();
        int contentClipHeight = contentClipHeight();
        // A selector no taller than its header lays out no rows.
        if (contentHeight <= 0)
            return;

        boolean needsScrollbar = this.contentHeight > contentHeight;
        // When a scrollbar is shown, rows are narrowed so they end before it.
        int scrollbarInset = needsScrollbar ? SCROLLBAR_WIDTH + SCROLLBAR_GAP : 0;

        int buttonX = getX() + PADDING;
        int itemAreaRight = getX() + getWidth() - PADDING - scrollbarInset;
        // contentTop is where row 0 would sit after scrolling. It is above contentY once the list
        // is scrolled.
        int contentTop = contentY + PADDING - (int) scrollOffset;
        int buttonWidth = itemAreaRight - buttonX;
        int buttonHeight = getButtonHeight();
        int rowHeight = buttonHeight + BUTTON_GAP;

        // First row that can reach the viewport. Example: scrollOffset 50 gives (50 - 6 - 14) / 15
        // = 2.
        int firstIndex = Math.max(0, (int) ((scrollOffset - PADDING - buttonHeight) / rowHeight));
        // Last candidate row, with one row of margin. Example: scrollOffset 50 and a 180 px
        // viewport give 224 / 15 + 1 = 15, capped at the last index.
        int lastIndex = Math.min(visibleButtons.size() - 1,
                (int) ((scrollOffset + contentHeight - PADDING) / rowHeight) + 1);

        for (int i = firstIndex; i <= lastIndex; i++) {
            AnimatedWidget button = visibleButtons.get(i);
            int buttonY = contentTop + i * (buttonHeight + BUTTON_GAP);

            button.setPosition(buttonX, buttonY);
            button.setWidth(buttonWidth);
            button.setHeight(buttonHeight);

            // A row counts as in view if any part of it overlaps the viewport, so partly visible
            // rows at the top and bottom are drawn and clipped.
            boolean inView = buttonY + buttonHeight > contentY &&
                    buttonY < contentY + contentHeight;
            button.setVisible(inView);
            // The clip box spans the full width of the selector and the clip height, matching the
            // scissor used in drawContent.
            button.setScissorRegion(getX(), contentY, getX() + getWidth(), contentY + contentClipHeight);

            if (inView) {
                positionedButtons.add(button);
            }
        }
    }

    private void updateContentHeight() {
        int buttonHeight = getButtonHeight();
        // Example: 3 rows give 3 × 14 + 2 × 1 = 44 px, so contentHeight is 56. No rows give 12,
        // which is just the padding.
        int totalButtonHeight = visibleButtons.size() > 0 ? visibleButtons.size() * buttonHeight + (visibleButtons.size() - 1) * BUTTON_GAP : 0;
        contentHeight = totalButtonHeight + PADDING * 2;
    }

    /**
     * Hook whose default is the full height. contentViewportHeight subtracts the header from it.
     */
    protected int selectorViewportHeight() {
        return getHeight();
    }

    /**
     * Hook for the height used for clipping, which a subclass may set apart from the viewport
     * height.
     */
    protected int selectorClipHeight() {
        return getHeight();
    }

    /**
     * Never negative. Example: a height of 200 gives 180, and a height of 10 gives 0.
     */
    private int contentViewportHeight() {
        return Math.max(0, selectorViewportHeight() - HEADER_HEIGHT);
    }

    private int contentClipHeight() {
        return Math.max(0, selectorClipHeight() - HEADER_HEIGHT);
    }

    /**
     * Centers the header in its band. Example: a width of 150 gives a 138 px wide field at x + 6,
     * placed 3 px below the top, since (20 - 14) / 2 = 3.
     */
    private void updateLayout() {
        int searchHeight = Math.max(14, 14);
        // The header never gets narrower than 20 px, even when the selector is very small.
        int searchWidth = Math.max(20, getWidth() - PADDING * 2);
        int searchX = getX() + (getWidth() - searchWidth) / 2;
        int searchY = getY() + (HEADER_HEIGHT - searchHeight) / 2;

        AnimatedWidget header = headerWidget();
        if (header != null) {
            header.setPosition(searchX, searchY);
            header.setSize(searchWidth, searchHeight);
        }

        // Any change of size or position can change the viewport, so the scroll is clamped again
        // and the rows are placed again.
        clampScroll();
        updateButtonPositions();
    }

    private void clampScroll() {
        int contentHeight = contentViewportHeight();
        // maxScroll is zero when every row fits. Example: 56 px of content in a 180 px viewport
        // cannot scroll.
        int maxScroll = Math.max(0, this.contentHeight - contentHeight);
        targetScrollOffset = Math.max(0, Math.min(targetScrollOffset, maxScroll));
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
    }

    /**
     * Does nothing without a parent, since the screen bounds come from it.
     */
    private void clampToScreen() {
        if (parent == null)
            return;

        int newX = getX();
        int newY = getY();

        // Overhang on the right or bottom is pulled back first. Example: a parent 300 px wide, a
        // width of 150 and x = 200 give x = 150.
        if (newX + getWidth() > parent.getWidth()) {
            newX = parent.getWidth() - getWidth();
        }
        if (newY + getHeight() > parent.getHeight()) {
            newY = parent.getHeight() - getHeight();
        }

        // The left and top limits are applied last, so a selector larger than the screen stays
        // pinned at 0 and overflows to the right or bottom instead.
        newX = Math.max(0, newX);
        newY = Math.max(0, newY);

        // Uses the base setPosition on purpose, which skips the layout pass. show runs
        // updateLayout right after this call.
        super.setPosition(newX, newY);
    }
}
