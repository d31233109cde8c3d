/*
 * Builds a pop-up menu whose rows are added through the nested Builder, and each add runs measure
 * again so the size always fits the current entries. show clamps the requested point so the whole
 * menu stays inside the owner screen (or the scaled window when there is no owner), then adds the
 * menu to the owner and takes focus. headerAt, itemAt and drawContent all walk the same layout: a
 * PAD inset, a row of header buttons when there are any, then items stacked by ITEM_H or SEP_H. A
 * left click runs the entry under the pointer through run, which hides the menu first. A click
 * outside closes the menu and removes it from its owner in a later task.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.util.Identifier;

/**
 * A menu opened at a point: an optional row of icon buttons on top, then items (label, optional icon, shortcut
 * text) and separators. While open it sits in its owner screen above the other widgets; it closes on a click
 * outside, on Escape and after an item runs.
 */
public class ContextMenuWidget extends AnimatedWidget {
    /**
     * Passed to setPriority so the menu is ordered above the owner's other widgets.
     */
    private static final int MENU_LAYER = 1000;
    private static final int PAD = 3;
    private static final int ITEM_H = 14;
    private static final int SEP_H = 5;
    private static final int HEADER_BTN = 18;
    private static final int ICON = 10;
    private static final int SHORTCUT_GAP = 14;

    /**
     * One record serves items, separators and header buttons; for a header button, label is empty
     * and shortcut holds the hover hint. A null action marks an item as disabled: it is drawn
     * dimmed, gets no hover fill, and run ignores it.
     */
    private record Entry(String label, String icon, Runnable action, String shortcut, Accent accent, boolean separator) {
    }

    private final Screen owner;
    private final List<Entry> items = new ArrayList<>();
    private final List<Entry> headerButtons = new ArrayList<>();
    private boolean open;
    /**
     * Set on each frame by drawContent and read by renderHintOverlay, so the hint follows the
     * hover from the last frame drawn.
     */
    private Entry hoveredHeader;
    /**
     * The widget that had focus before show; hide gives focus back to it.
     */
    private Widget previousFocus;

    public ContextMenuWidget(Screen owner) {
        // The starting size is what measure gives an empty menu: the minimum width of 80 and a
        // height of two paddings.
        super(0, 0, 80, PAD * 2, "");
        this.owner = owner;
        this.visible = false;
        this.animateElevation = false;
        setPriority(MENU_LAYER);
    }

    /**
     * Measures first, because the clamp needs the final size. With an owner 320 wide and a menu
     * 100 wide, x=300 gives maxX 220, so the menu sits at 220. If the menu is wider than the
     * owner, maxX is negative and Math.max pins the menu at 0.
     */
    public void show(int x, int y) {
        measure();
        int maxX = ownerWidth() - getWidth();
        int maxY = ownerHeight() - getHeight();
        setPosition(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
        open = true;
        visible = true;
        resetEntranceAnimation();
        if (owner != null) {
            owner.addDrawableChild(this);
            // Focused, the menu receives Escape; the previous focus comes back when it closes
            if (owner.getFocusedWidget() != this) previousFocus = owner.getFocusedWidget();
            owner.setFocusedWidget(this);
        }
    }

    public void hide() {
        close();
        if (owner != null) {
            // Focus is restored only while the menu still holds it, so focus that moved elsewhere
            // in the meantime is left alone.
            if (owner.getFocusedWidget() == this) owner.setFocusedWidget(previousFocus);
            owner.remove(this);
        }
        previousFocus = null;
    }

    /**
     * Only flips the state. Unlike hide, it leaves focus and owner membership as they are; the
     * outside-click path relies on this.
     */
    private void close() {
        open = false;
        visible = false;
        hoveredHeader = null;
    }

    public boolean isOpen() {
        return open;
    }

    private int ownerWidth() {
        return owner != null ? owner.width : ScreenManager.getInstance().getScaledWidth();
    }

    private int ownerHeight() {
        return owner != null ? owner.height : ScreenManager.getInstance().getScaledHeight();
    }

    /**
     * If any item has an icon, every label is shifted by ICON+4 so that all labels line up in one
     * column.
     */
    private boolean hasIcons() {
        for (Entry e : items) {
            if (e.icon() != null) return true;
        }
        return false;
    }

    /**
     * The header row takes HEADER_BTN plus a PAD gap beneath it, and nothing when there are no
     * header buttons.
     */
    private int headerHeight() {
        return headerButtons.isEmpty() ? 0 : HEADER_BTN + PAD;
    }

    /**
     * Width is the largest of 80, each item's icon offset + label + optional SHORTCUT_GAP and
     * shortcut + four PADs, and the span of the header row. For example, a 40-pixel label with a
     * 20-pixel shortcut and no icons gives 40+14+20+12=86. Height is two PADs plus the header plus
     * 14 per item and 5 per separator. Two items and one separator with no header give
     * 6+14+14+5=39.
     */
    private void measure() {
        int labelOffset = hasIcons() ? ICON + 4 : 0;
        int width = 80;
        for (Entry e : items) {
            if (e.separator()) continue;
            int w = labelOffset + TextRenderer.getTr().getWidth(e.label());
            if (e.shortcut() != null && !e.shortcut().isEmpty()) w += SHORTCUT_GAP + TextRenderer.getTr().getWidth(e.shortcut());
            width = Math.max(width, w + PAD * 4);
        }
        // Each header button takes HEADER_BTN plus a 2-pixel gap, the same x step that headerAt
        // and drawContent use.
        width = Math.max(width, headerButtons.size() * (HEADER_BTN + 2) + PAD * 2);
        int height = PAD * 2 + headerHeight();
        for (Entry e : items) {
            height += e.separator() ? SEP_H : ITEM_H;
        }
        setSize(width, height);
    }

    /**
     * Walks the same stacked offsets as drawContent. It returns null for separators, for points
     * beside the menu, and for points above the first item or below the last one (the header and
     * padding areas).
     */
    private Entry itemAt(double mouseX, double mouseY) {
        if (mouseX < getX() || mouseX >= getX() + getWidth()) return null;
        int iy = getY() + PAD + headerHeight();
        for (Entry e : items) {
            int h = e.separator() ? SEP_H : ITEM_H;
            if (mouseY >= iy && mouseY < iy + h) return e.separator() ? null : e;
            iy += h;
        }
        return null;
    }

    /**
     * Tests only the band of the header row. It returns null in the gaps between buttons and
     * always returns null when there are no header buttons.
     */
    private Entry headerAt(double mouseX, double mouseY) {
        int by = getY() + PAD;
        if (mouseY < by || mouseY >= by + HEADER_BTN) return null;
        for (int i = 0; i < headerButtons.size(); i++) {
            int bx = getX() + PAD + i * (HEADER_BTN + 2);
            if (mouseX >= bx && mouseX < bx + HEADER_BTN) return headerButtons.get(i);
        }
        return null;
    }

    /**
     * Null entries and disabled entries do nothing, and the menu stays open. Because hide runs
     * before the action, its focus restore cannot overwrite any focus that the action sets.
     */
    private void run(Entry entry) {
        if (entry == null || entry.action() == null) return;
        hide();
        entry.action().run();
    }

    // --- Rendering ---

    @Override
    protected void drawBackground(IDrawContext ctx) {
        int x = getX(), y = getY();
        // The outer colour fills a rectangle one pixel larger on each side, and the inner
        // background is filled over it, leaving a 1-pixel frame.
        ctx.fill(x - 1, y - 1, x + getWidth() + 1, y + getHeight() + 1, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.fill(x, y, x + getWidth(), y + getHeight(), ThemeManager.getColor(ThemeColor.innerBackground));
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
        ctx.fillBorder(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 1, ThemeManager.getColor(ThemeColor.innerBorder));
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int x = getX(), y = getY(), w = getWidth();
        int text = ThemeManager.getColor(ThemeColor.text);
        int dim = ThemeManager.getColor(ThemeColor.textDark);
        int hoverBg = ThemeManager.getColor(ThemeColor.elementHoverBackground);

        // Hover is tested only while the widget reports itself hovered, so header and item
        // highlights clear when the pointer leaves.
        hoveredHeader = hovered ? headerAt(mouseX, mouseY) : null;
        for (int i = 0; i < headerButtons.size(); i++) {
            Entry b = headerButtons.get(i);
            int bx = x + PAD + i * (HEADER_BTN + 2);
            int by = y + PAD;
            boolean over = b == hoveredHeader;
            // Accented buttons use the accent's dark colours and its border colour. Other buttons
            // use the theme's element colours, with the hover variants while the pointer is over
            // them.
            int bg = b.accent() != null ? (over ? b.accent().getAccentDarkHoverColor() : b.accent().getAccentDarkColor())
                    : ThemeManager.getColor(over ? ThemeColor.elementHoverBackground : ThemeColor.elementBackground);
            int border = b.accent() != null ? b.accent().getAccentColor()
                    : ThemeManager.getColor(over ? ThemeColor.elementHoverBorder : ThemeColor.elementBorder);
            ctx.fill(bx, by, bx + HEADER_BTN, by + HEADER_BTN, bg);
            ctx.fillBorder(bx, by, bx + HEADER_BTN, by + HEADER_BTN, 1, border);
            ctx.drawPixelArt(Identifier.icon(b.icon()), bx + 2, by + 2, HEADER_BTN - 4, HEADER_BTN - 4);
        }

        boolean icons = hasIcons();
        Entry hoveredItem = hovered ? itemAt(mouseX, mouseY) : null;
        // The cursor reacts only over header buttons and enabled items.
        setCursorHoverReactive(hoveredHeader != null || (hoveredItem != null && hoveredItem.action() != null));
        int iy = y + PAD + headerHeight();
        for (Entry e : items) {
            if (e.separator()) {
                // A separator is a 1-pixel line in the middle of its 5-pixel row, at an offset of
                // 2.
                ctx.fill(x + PAD, iy + SEP_H / 2, x + w - PAD, iy + SEP_H / 2 + 1, ThemeManager.getColor(ThemeColor.innerBorder));
                iy += SEP_H;
                continue;
            }
            boolean enabled = e.action() != null;
            if (e == hoveredItem && enabled) {
                // The hover fill stays inside the 1-pixel border.
                ctx.fill(x + 1, iy, x + w - 1, iy + ITEM_H, e.accent() != null ? e.accent().getAccentDarkColor() : hoverBg);
            }
            int tx = x + PAD * 2;
            if (e.icon() != null) {
                ctx.drawPixelArt(Identifier.icon(e.icon()), tx, iy + (ITEM_H - ICON) / 2, ICON, ICON);
            }
            // The offset applies even to items without an icon whenever any item has one, which
            // keeps the labels aligned.
            if (icons) tx += ICON + 4;
            // Disabled items are dim. Otherwise the accent colour is used unless the accent is
            // named "default", in which case the normal text colour is used.
            int color = !enabled ? dim : e.accent() != null && !"default".equals(e.accent().getName()) ? e.accent().getAccentColor() : text;
            // (ITEM_H - 8) / 2 = 3 centres 8-pixel text vertically in a 14-pixel row.
            ctx.drawText(e.label(), tx, iy + (ITEM_H - 8) / 2, color, Config.shadow);
            if (e.shortcut() != null && !e.shortcut().isEmpty()) {
                int sw = TextRenderer.getTr().getWidth(e.shortcut());
                // The shortcut is right-aligned, two PADs in from the right edge.
                ctx.drawText(e.shortcut(), x + w - PAD * 2 - sw, iy + (ITEM_H - 8) / 2, dim, Config.shadow);
            }
            iy += ITEM_H;
        }
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        // Draws the hovered header button's hint in a small framed box just above the menu. The z
        // translate of 400 puts it over other drawing, and the push/pop pair keeps that translate
        // from leaking.
        Entry b = hoveredHeader;
        if (!open || b == null || b.shortcut() == null || b.shortcut().isEmpty()) return;
        int i = headerButtons.indexOf(b);
        int hx = getX() + PAD + i * (HEADER_BTN + 2);
        // 14 above the menu top fits the 12-pixel box plus its 1-pixel frame.
        int hy = getY() - 14;
        int tw = TextRenderer.getTr().getWidth(b.shortcut());
        ctx.getMatrices().push();
        ctx.getMatrices().translate(0, 0, 400);
        ctx.fill(hx - 1, hy - 1, hx + tw + 7, hy + 13, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.fill(hx, hy, hx + tw + 6, hy + 12, ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.drawText(b.shortcut(), hx + 3, hy + 2, ThemeManager.getColor(ThemeColor.text), Config.shadow);
        ctx.getMatrices().pop();
    }

    // --- Input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A closed menu ignores clicks.
        if (!open) return false;
        if (!isMouseOver(mouseX, mouseY)) {
            // Close but stay focused, so the screen hands focus to whatever this click lands on;
            // the closed menu leaves its owner after the event
            close();
            previousFocus = null;
            ScreenManager.getInstance().execute(() -> {
                if (!open && owner != null) owner.remove(this);
            });
            return false;
        }
        // Only the left button runs entries, but any click inside the menu is consumed, including
        // clicks on separators and padding.
        if (button == 0) {
            Entry header = headerAt(mouseX, mouseY);
            run(header != null ? header : itemAt(mouseX, mouseY));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        // Escape is handled only while the menu is open; other keys pass through.
        if (open && key == GLFW.GLFW_KEY_ESCAPE) {
            hide();
            return true;
        }
        return false;
    }

    public static class Builder extends AnimatedWidget.Builder<ContextMenuWidget, Builder> {
        public Builder(Screen owner) {
            super(new ContextMenuWidget(owner));
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder addItem(String label, Runnable action, String shortcut) {
            return addItem(label, action, shortcut, null);
        }

        public Builder addItem(String label, Runnable action, String shortcut, Accent accent) {
            // A null label becomes an empty string, so measure and drawText always receive a
            // string.
            widget.items.add(new Entry(label == null ? "" : label, null, action, shortcut, accent, false));
            widget.measure();
            return this;
        }

        public Builder addIconItem(String label, String icon, Runnable action, String shortcut) {
            widget.items.add(new Entry(label == null ? "" : label, icon, action, shortcut, null, false));
            widget.measure();
            return this;
        }

        public Builder addHeaderButton(String icon, Runnable action, String hint) {
            return addHeaderButton(icon, action, hint, null);
        }

        public Builder addHeaderButton(String icon, Runnable action, String hint, Accent accent) {
            // The hint goes into the shortcut slot, where renderHintOverlay reads it.
            widget.headerButtons.add(new Entry("", icon, action, hint, accent, false));
            widget.measure();
            return this;
        }

        public Builder addSeparator() {
            // A separator has no action, and itemAt returns null for it in any case.
            widget.items.add(new Entry("", null, null, null, null, true));
            widget.measure();
            return this;
        }
    }
}
