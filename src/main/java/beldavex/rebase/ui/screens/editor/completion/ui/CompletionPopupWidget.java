/*
 * A popup list of completion items that draws above other widgets, keeps one selected row, scrolls
 * so the selection stays near the middle, and reports a clicked choice through a callback.
 * setItems replaces the list, resets the selection to the top and resizes the box to fit at most
 * maxRows rows; showAt places and reveals it, and hidePopup hides it again. The arrow and page
 * keys move the selection without firing the callback, while a left click on a row selects it and
 * calls onSelect. Drawing and click handling derive the same scroll window from selectedIndex, so
 * the row under the mouse is the row drawn there.
 */
package beldavex.rebase.ui.screens.editor.completion.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import beldavex.rebase.ui.screens.editor.completion.CompletionItem;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public class CompletionPopupWidget extends AnimatedWidget {

    /**
     * Private copy of the entries, refilled by setItems, so later changes to the caller's list do
     * not show through.
     */
    private final List<CompletionItem> items = new ArrayList<>();
    private int selectedIndex = 0;
    private boolean open = false;
    private int rowHeight = 16;
    private int maxRows = 9;

    private Consumer<CompletionItem> onSelect;

    public CompletionPopupWidget() {
        // Placeholder bounds; setItems sets the real size and showAt the real position.
        super(0, 0, 200, 100, "");
        setCursorHoverReactive(true);
        setPriority(1);
        this.flat = true;
    }

    public void setOnSelect(Consumer<CompletionItem> c) { this.onSelect = c; }

    public void setItems(List<CompletionItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        selectedIndex = 0;
        // Height is rows times rowHeight plus 2 px padding above and below; e.g. 12 items with
        // maxRows 9 gives 9 * 16 + 4 = 148.
        int visible = Math.min(items.size(), maxRows);
        int w = computeWidth();
        setWidth(w);
        setHeight(visible * rowHeight + 4);
    }

    public void showAt(int x, int y) {
        setX(x); setY(y);
        this.open = true;
        this.setVisible(true);
        this.setActive(true);
    }

    public void hidePopup() {
        this.open = false;
        this.setVisible(false);
        this.setActive(false);
    }

    public boolean isOpen() { return open; }

    public void moveSelection(int delta) {
        if (!open || items.isEmpty()) return;
        int n = items.size();
        // Clamps rather than wraps, so from index 1 a page-up of 9 lands on 0 and never goes past
        // either end.
        selectedIndex = Math.max(0, Math.min(n - 1, selectedIndex + delta));
    }

    public CompletionItem getSelected() {
        // Guards the empty case, where the reset index 0 does not exist.
        if (items.isEmpty()) return null;
        if (selectedIndex < 0 || selectedIndex >= items.size()) return null;
        return items.get(selectedIndex);
    }

    private int computeWidth() {
        // Width is at least 120 and otherwise fits the widest label plus its two-space-prefixed
        // detail plus 20 px of padding.
        int w = 120;
        for (CompletionItem it : items) {
            int lw = TextRenderer.tr.getWidth(it.getLabel());
            int dw = it.getDetail() != null ? TextRenderer.tr.getWidth("  " + it.getDetail()) : 0;
            w = Math.max(w, lw + dw + 20);
        }
        return w;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (!open || items.isEmpty()) return;
        int bg = ThemeManager.getColor(ThemeColor.innerBackground);
        int bd = ThemeManager.getColor(ThemeColor.innerBorder);
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), bg);
        // border
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + 1, bd);
        ctx.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), bd);
        ctx.fill(getX(), getY(), getX() + 1, getY() + getHeight(), bd);
        ctx.fill(getX() + getWidth() - 1, getY(), getX() + getWidth(), getY() + getHeight(), bd);

        int total = items.size();
        int visible = Math.min(total, maxRows);
        // Scroll window: with 20 items, 9 rows and selection 12, half is 4 and the start is min(8,
        // 11) = 8, showing rows 8 to 16 with 12 in the middle; at selection 18 the start stops at
        // 11 so the last row fills the bottom.
        int startIndex = 0;
        if (total > visible) {
            int half = visible / 2;
            startIndex = Math.max(0, Math.min(selectedIndex - half, total - visible));
        }
        int startY = getY() + 2;
        int txt = ThemeManager.getColor(ThemeColor.text);
        int txtDim = ThemeManager.getColor(ThemeColor.textDark);
        int selBg = ThemeManager.getColor(ThemeColor.inClickableBackground);
        for (int i = 0; i < visible; i++) {
            int actualIndex = startIndex + i;
            int rowY = startY + i * rowHeight;
            if (actualIndex == selectedIndex) {
                ctx.fill(getX() + 2, rowY, getX() + getWidth() - 2, rowY + rowHeight, selBg);
            }
            CompletionItem it = items.get(actualIndex);
            String label = it.getLabel();
            String detail = it.getDetail();
            int tx = getX() + 6;
            // Centres the 9 px text height in the row: (16 - 9) / 2 + 1 = 4 px below the row top.
            int ty = rowY + (rowHeight - 9) / 2 + 1;
            ctx.drawText(label, tx, ty, txt, Config.shadow);
            // The detail is right-aligned 6 px from the right edge, drawn dimmer and without
            // shadow, while the label is left-aligned 6 px in.
            int dx = getX() + getWidth() - TextRenderer.tr.getWidth(detail) - 6;
            ctx.drawText(detail, dx, ty, txtDim, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open || !visible || !active) return false;
        if (button != 0) return false;
        if (isMouseOver(mouseX, mouseY)) {
            // Repeats the window calculation from drawContent so a click maps onto the rows
            // actually shown.
            int visible = Math.min(items.size(), maxRows);
            int total = items.size();
            int startIndex = 0;
            if (total > visible) {
                int half = visible / 2;
                startIndex = Math.max(0, Math.min(selectedIndex - half, total - visible));
            }
            // Row under the mouse, measured below the 2 px top padding; e.g. a click 35 px below
            // the top gives (35 - 2) / 16 = 2, the third visible row.
            int index = (int) ((mouseY - (getY() + 2)) / rowHeight);
            int actualIndex = startIndex + index;
            if (index >= 0 && index < visible && actualIndex >= 0 && actualIndex < items.size()) {
                selectedIndex = actualIndex;
                if (onSelect != null) onSelect.accept(getSelected());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!open) return false;
        if (keyCode == GLFW.GLFW_KEY_UP) { moveSelection(-1); return true; }
        if (keyCode == GLFW.GLFW_KEY_DOWN) { moveSelection(+1); return true; }
        // A page step is maxRows rows, but never fewer than 3.
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) { moveSelection(-Math.max(3, maxRows)); return true; }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) { moveSelection(Math.max(3, maxRows)); return true; }
        // Any other key is left unhandled so the editor still receives it.
        return false;
    }
}
