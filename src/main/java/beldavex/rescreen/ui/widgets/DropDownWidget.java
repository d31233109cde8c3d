/*
 * Holds the items plus two selection lists, selectedItems and negativeItems. Clicking the field
 * toggles expanded. tick eases animatedListHeight toward the open height (up to maxVisibleItems
 * rows) or toward zero, and drawContent draws the list below the field at that height, clipped by
 * a scissor and lifted in z. isMouseOver is widened to the open list so that clicks there reach
 * onClick, which turns the y into an index using scrollOffset. Single-select picks an item and
 * closes; multi-select cycles the item and stays open. Both call onSelectionChanged with the
 * clicked item.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/**
 * A field showing the selection; clicking it expands a list below it. In multi-select mode each click on an
 * item cycles it through selected, excluded (negative) and unselected, and the list stays open.
 */
public class DropDownWidget<T> extends AnimatedWidget {

    public static class Builder<T> extends AnimatedWidget.Builder<DropDownWidget<T>, Builder<T>> {
        public Builder(List<T> items) {
            super(new DropDownWidget<>(0, 0, 100, 20, items));
        }

        public Builder<T> selectedItem(T item) {
            widget.setSelectedItem(item);
            return this;
        }

        public Builder<T> onSelectionChanged(Consumer<T> listener) {
            widget.onSelectionChanged = listener;
            return this;
        }

        public Builder<T> displayFunction(Function<T, String> function) {
            // A null function is replaced by String::valueOf, so headerText and the rows always
            // have a function to call.
            widget.displayFunction = function != null ? function : String::valueOf;
            return this;
        }

        public Builder<T> multiSelect(boolean multi) {
            widget.multiSelect = multi;
            return this;
        }

        public Builder<T> maxVisibleItems(int count) {
            // At least one row is always visible.
            widget.maxVisibleItems = Math.max(1, count);
            return this;
        }

        @Override
        public DropDownWidget<T> build() {
            return widget;
        }

        @Override
        protected Builder<T> self() {
            return this;
        }
    }

    private final List<T> items = new ArrayList<>();
    /**
     * getSelectedItem reads the first element; setSelectedItem keeps it to at most one.
     */
    private final List<T> selectedItems = new ArrayList<>();
    /**
     * Items excluded in multi-select mode. They are drawn with a dash and dim text, and listed
     * with a "-" prefix in the header.
     */
    private final List<T> negativeItems = new ArrayList<>();
    private Function<T, String> displayFunction = String::valueOf;
    private Consumer<T> onSelectionChanged;
    private boolean multiSelect = false;
    private int maxVisibleItems = 8;
    private boolean expanded = false;
    /**
     * Eased by tick and used for drawing. Hit testing uses the target height instead.
     */
    private float animatedListHeight = 0f;
    /**
     * How far the list is scrolled in pixels, kept between 0 and maxScroll by mouseScrolled.
     */
    private float scrollOffset = 0f;

    private DropDownWidget(int x, int y, int width, int height, List<T> items) {
        super(x, y, width, height, "");
        setCursorHoverReactive(true);
        if (items != null) this.items.addAll(items);
        // When the list is not empty, the first item starts selected.
        if (!this.items.isEmpty()) selectedItems.add(this.items.getFirst());
    }

    // --- Selection ---

    public T getSelectedItem() {
        return selectedItems.isEmpty() ? null : selectedItems.getFirst();
    }

    public List<T> getSelectedItems() {
        // Returns a copy, so changes callers make do not reach the internal list.
        return new ArrayList<>(selectedItems);
    }

    public List<T> getNegativeSelectedItems() {
        return new ArrayList<>(negativeItems);
    }

    /** Replaces the items and selects {@code selected} (nothing when null); the listener is not called. */
    public void setItems(List<T> newItems, T selected) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        negativeItems.clear();
        selectedItems.clear();
        if (selected != null) selectedItems.add(selected);
        // The scroll is reset because the old offset may exceed the new list's maximum. An empty
        // list is closed so that it does not stay open.
        scrollOffset = 0f;
        if (items.isEmpty()) expanded = false;
    }

    public void setSelectedItem(T item) {
        selectedItems.clear();
        negativeItems.clear();
        if (item != null) selectedItems.add(item);
    }

    public void setSelectedItems(List<T> selected, List<T> negative) {
        selectedItems.clear();
        negativeItems.clear();
        if (selected != null) selectedItems.addAll(selected);
        if (negative != null) {
            for (T item : negative) {
                // An item that appears in both lists is kept only as selected.
                if (!selectedItems.contains(item)) negativeItems.add(item);
            }
        }
    }

    public void setOnSelectionChanged(Consumer<T> listener) {
        this.onSelectionChanged = listener;
    }

    /**
     * Multi-select cycles selected → negative → unselected → selected; remove reports whether the
     * item was present, which picks the branch.
     */
    private void clickItem(T item) {
        if (multiSelect) {
            if (selectedItems.remove(item)) {
                negativeItems.add(item);
            } else if (!negativeItems.remove(item)) {
                selectedItems.add(item);
            }
        } else {
            // Replaces the whole selection, clears the negatives and closes the list.
            setSelectedItem(item);
            expanded = false;
        }
        // Called with the clicked item even when that click just deselected it; listeners read
        // getSelectedItems to get the resulting state.
        if (onSelectionChanged != null) onSelectionChanged.accept(item);
    }

    // --- Expansion ---

    public boolean isExpanded() {
        return expanded;
    }

    public int getAnimatedHeight() {
        return Math.round(animatedListHeight);
    }

    private int itemHeight() {
        // The row height follows the field height, with a minimum of 12.
        return Math.max(12, getHeight());
    }

    private int targetListHeight() {
        // With 20 items, 8 visible rows and height 20, the list is 160 pixels tall, and maxScroll
        // is 400 − 160 = 240.
        return Math.min(items.size(), maxVisibleItems) * itemHeight();
    }

    private float maxScroll() {
        return Math.max(0, items.size() * itemHeight() - targetListHeight());
    }

    @Override
    public void tick() {
        super.tick();
        float target = expanded ? targetListHeight() : 0f;
        if (Config.animationsEnabled) {
            // Eases toward the target and snaps once within half a pixel, so the height settles
            // exactly.
            float t = Math.min(1f, Config.globalExpandSpeed * Config.deltaTime);
            animatedListHeight += (target - animatedListHeight) * t;
            if (Math.abs(target - animatedListHeight) < 0.5f) animatedListHeight = target;
        } else {
            animatedListHeight = target;
        }
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Header widgets drop focus as soon as they get it (HeaderBuilder), so only a focus loss elsewhere closes the list
        if (!focused && !hovered) expanded = false;
    }

    // --- Input ---

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Covers the field and, while the list is expanded, the list rectangle at its target
        // height.
        if (super.isMouseOver(mouseX, mouseY)) return true;
        if (!expanded) return false;
        int top = getY() + getHeight();
        return mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= top && mouseY < top + targetListHeight();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click outside collapses the list and passes the click on.
        if (!isMouseOver(mouseX, mouseY)) {
            expanded = false;
            return false;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button != 0) return;
        int top = getY() + getHeight();
        // With the list open, a click below the field picks a row at index (mouseY − top +
        // scrollOffset) / itemHeight. With top 120, rows of 20 and a scroll of 40, mouseY 135
        // gives (15+40)/20 = 2, the third item.
        if (expanded && mouseY >= top) {
            int index = (int) ((mouseY - top + scrollOffset) / itemHeight());
            if (index >= 0 && index < items.size()) clickItem(items.get(index));
            return;
        }
        // A click on the field toggles the list; an empty list never opens. Each toggle resets the
        // scroll.
        expanded = !expanded && !items.isEmpty();
        scrollOffset = 0f;
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        // Scrolling is handled only over the list area below the field.
        if (!expanded || !visible || !isMouseOver(mouseX, mouseY) || mouseY < getY() + getHeight()) return false;
        // Each unit of amount moves the list by one row (a positive amount scrolls up), clamped to
        // [0, maxScroll].
        scrollOffset = (float) Math.max(0, Math.min(maxScroll(), scrollOffset - amount * itemHeight()));
        return true;
    }

    // --- Rendering ---

    private String headerText() {
        // Single mode shows the first selected item, or an empty string. Multi mode joins every
        // item with negatives prefixed by "-", and shows "None" when both lists are empty.
        if (!multiSelect) {
            T selected = getSelectedItem();
            return selected != null ? displayFunction.apply(selected) : "";
        }
        List<String> parts = new ArrayList<>();
        for (T item : selectedItems) parts.add(displayFunction.apply(item));
        for (T item : negativeItems) parts.add("-" + displayFunction.apply(item));
        return parts.isEmpty() ? "None" : String.join(", ", parts);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int textY = getY() + (getHeight() - 9) / 2 + 1;
        String arrow = expanded ? "^" : "v";
        int arrowWidth = TextRenderer.getTr().getWidth(arrow);
        // Leaves 4 pixels at the left, 4 to the right of the arrow and 4 between the text and the
        // arrow.
        int textSpace = getWidth() - 12 - arrowWidth;
        ctx.drawText(TextRenderer.getTr().trimToWidth(headerText(), Math.max(0, textSpace)), getX() + 4, textY, textColor, Config.shadow);
        ctx.drawText(arrow, getX() + getWidth() - 4 - arrowWidth, textY, textColor, Config.shadow);

        int listHeight = getAnimatedHeight();
        if (listHeight <= 0) return;
        int top = getY() + getHeight();
        int left = getX(), right = getX() + getWidth();
        ctx.getMatrices().push();
        // Lifting the list in z draws it over the widgets beneath it. The scissor clips the rows
        // to the animated height, so the list appears to unroll.
        ctx.getMatrices().translate(0, 0, 200);
        ctx.pushScissorState();
        ctx.enableScissor(left, top, right, top + listHeight);
        // finally makes sure the scissor state and the matrix stack are popped even if drawing
        // throws.
        try {
            ctx.fill(left, top, right, top + listHeight, ThemeManager.getColor(ThemeColor.innerBackground));
            int ih = itemHeight();
            // Starts at the first row that can be visible and stops at the first row past the
            // visible bottom.
            int first = (int) (scrollOffset / ih);
            for (int i = first; i < items.size(); i++) {
                int iy = top + i * ih - Math.round(scrollOffset);
                if (iy >= top + listHeight) break;
                T item = items.get(i);
                boolean positive = selectedItems.contains(item);
                boolean negative = negativeItems.contains(item);
                boolean rowHovered = mouseX >= left && mouseX < right && mouseY >= iy && mouseY < iy + ih;
                // The hover fill wins over the selection fill. The selection fill appears only in
                // single mode, because multi mode shows checkboxes.
                if (rowHovered) {
                    ctx.fill(left, iy, right, iy + ih, ThemeManager.getColor(ThemeColor.elementHoverBackground));
                } else if (positive && !multiSelect) {
                    ctx.fill(left, iy, right, iy + ih, ThemeManager.getColor(ThemeColor.innerBackgroundSelected));
                }
                int tx = left + 4;
                int ty = iy + (ih - 9) / 2 + 1;
                if (multiSelect) {
                    int box = 7, bx = left + 4, by = iy + (ih - box) / 2;
                    int boxColor = ThemeManager.getColor(ThemeColor.elementBorder);
                    ctx.fillBorder(bx, by, bx + box, by + box, 1, boxColor);
                    // Selected items get a filled square inside the box; negative items get a
                    // horizontal bar across its middle.
                    if (positive) ctx.fill(bx + 2, by + 2, bx + box - 2, by + box - 2, ThemeManager.getColor(ThemeColor.text));
                    if (negative) ctx.fill(bx + 1, by + box / 2, bx + box - 1, by + box / 2 + 1, ThemeManager.getColor(ThemeColor.text));
                    tx = bx + box + 4;
                }
                int color = ThemeManager.getColor(negative ? ThemeColor.textDark : (rowHovered ? ThemeColor.textHover : ThemeColor.text));
                String label = TextRenderer.getTr().trimToWidth(displayFunction.apply(item), Math.max(0, right - tx - 4));
                ctx.drawText(label, tx, ty, color, Config.shadow);
            }
            if (items.size() > maxVisibleItems) {
                float contentHeight = items.size() * ih;
                // The thumb length is proportional to visible/content height, with a minimum of 6.
                // For example, 160·160/400 = 64, placed at (160−64)·scrollOffset/maxScroll.
                // Math.max(1f, …) avoids dividing by zero.
                int barHeight = Math.max(6, Math.round(listHeight * listHeight / contentHeight));
                int barY = top + Math.round((listHeight - barHeight) * (scrollOffset / Math.max(1f, maxScroll())));
                ctx.fill(right - 3, barY, right - 1, barY + barHeight, ThemeManager.getColor(ThemeColor.elementBorder));
            }
            ctx.fillBorder(left, top, right, top + listHeight, 1, ThemeManager.getColor(ThemeColor.innerBorder));
        } finally {
            ctx.popScissorState();
            ctx.getMatrices().pop();
        }
    }
}
