/*
 * Lays out a horizontal row of child widgets under an optional title line, and passes input,
 * focus, visibility and ticks on to those children. Builder calls and geometry setters all run
 * updateLayout, which shares the row width among the children, places them below the title block
 * and then lets syncHeightToChildren grow the row to the tallest child. Expanded dropdowns are
 * skipped in the normal draw pass. A later call to renderExpandedDropdowns draws them so they
 * overlay other widgets, and they also get clicks first.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;

public class TitledRowWidget extends AnimatedWidget {
    public static class Builder extends AnimatedWidget.Builder<TitledRowWidget, Builder> {
        /**
         * Every builder starts from a 200 by 34 row at the origin; later setters relayout against
         * that size.
         */
        public Builder() { super(new TitledRowWidget(0, 0, 200, 34)); }
        /**
         * A null title becomes empty, which removes the title block, so the layout is re-run
         * because the children's top edge moves by 16 pixels.
         */
        public Builder title(String title) { widget.title = title == null ? "" : title; widget.updateLayout(); return self(); }
        /**
         * The description only feeds the hover hint, so no relayout is needed.
         */
        public Builder description(String description) { widget.description = description == null ? "" : description; return self(); }
        public Builder addWidget(Widget... widgets) { widget.widgets.addAll(Arrays.asList(widgets)); widget.updateLayout(); return self(); }
        public Builder addWidget(Widget widget) { this.widget.widgets.add(widget); this.widget.updateLayout(); return self(); }
        public Builder padding(int padding) { widget.padding = padding; widget.updateLayout(); return self(); }
        @Override protected Builder self() { return this; }
    }

    /**
     * A non-blank title reserves LABEL_HEIGHT plus FIELD_SPACING, 12 + 4 = 16 pixels, above the
     * children.
     */
    private static final int LABEL_HEIGHT = 12, FIELD_SPACING = 4;
    private final List<Widget> widgets = new ArrayList<>();
    private String title = "";
    private String description = "";
    private int padding = 4;
    /**
     * The child that receives key and character events; clicks set it and losing focus clears it.
     */
    private Widget focusedWidget;
    /**
     * Eases between 0 and 1 in drawContent and drives the title colour blend.
     */
    private float titleHoverProgress;
    /**
     * True while the shown hint was set by this row from its description, so the row clears only a
     * hint it set itself.
     */
    private boolean titleHintOwned;
    // Height requested from outside; the row may grow beyond it to fit its children
    private int preferredHeight = 34;
    // Set while the row resizes itself, so that preferredHeight is not overwritten
    private boolean syncingHeight;

    public TitledRowWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.preferredHeight = height;
        this.animateElevation = false;
        this.enableHoverColors = false;
    }

    private int titleBlockHeight() {
        return title.isBlank() ? 0 : LABEL_HEIGHT + FIELD_SPACING;
    }

    private int fieldY() {
        return getY() + titleBlockHeight();
    }

    private int fieldHeight() {
        return getHeight() - titleBlockHeight();
    }

    /**
     * Example: width 200, padding 4, one ToggleWidget 30 wide and two other children gives 200 -
     * 30 - 2*4 = 162, so each stretchable child is 81 wide. With 163 the remainder 1 goes to the
     * first one, giving 82 and 81.
     */
    private void updateLayout() {
        // With no children the row keeps its size and the height sync is skipped.
        if (widgets.isEmpty()) return;
        int totalFixedWidth = 0;
        int stretchableCount = 0;
        // Square buttons and toggles keep their width; all other children share the rest
        for (Widget widget : widgets) {
            if (widget instanceof SquareButtonWidget || widget instanceof ToggleWidget)
                totalFixedWidth += widget.getWidth();
            else stretchableCount++;
        }
        int totalPadding = Math.max(0, widgets.size() - 1) * padding;
        int remainingWidth = getWidth() - totalFixedWidth - totalPadding;
        if (stretchableCount > 0) {
            // If fixed widths and padding already fill the row, stretchable children get width 0
            // instead of a negative width.
            int stretchWidth = remainingWidth > 0 ? remainingWidth / stretchableCount : 0;
            int remainder = remainingWidth > 0 ? remainingWidth % stretchableCount : 0;
            int index = 0;
            for (Widget widget : widgets) {
                if (widget instanceof SquareButtonWidget || widget instanceof ToggleWidget) continue;
                widget.setWidth(stretchWidth + (index < remainder ? 1 : 0));
                index++;
            }
        }
        int currentX = getX(), currentY = fieldY();
        // Clamped so a row shorter than its title block never passes a negative height to its
        // children.
        int currentHeight = Math.max(0, fieldHeight());
        int maxChildHeight = 0;
        for (Widget widget : widgets) {
            widget.setPosition(currentX, currentY);
            widget.setHeight(currentHeight);
            // Reads the height back after setting it, so a child that keeps a larger height than
            // requested still makes the row grow.
            maxChildHeight = Math.max(maxChildHeight, widget.getHeight());
            currentX += widget.getWidth() + padding;
        }
        syncHeightToChildren(maxChildHeight);
    }

    private void syncHeightToChildren(int maxChildHeight) {
        // Example: preferred 34, title block 16, tallest child 24 gives max(34, 40) = 40. The row
        // only grows past the requested height and never shrinks below it.
        int targetHeight = Math.max(this.preferredHeight, titleBlockHeight() + maxChildHeight);
        if (targetHeight == getHeight()) return;
        // The flag keeps preferredHeight at the caller's value while the row resizes itself, and
        // the finally clears it even if the resize throws.
        syncingHeight = true;
        try { super.setHeight(targetHeight); }
        finally { syncingHeight = false; }
        // The field height changed, so the children are placed again. Their heights are not read
        // back here, which keeps this from looping.
        int currentX = getX(), currentY = fieldY();
        int currentHeight = Math.max(0, fieldHeight());
        for (Widget widget : widgets) {
            widget.setPosition(currentX, currentY);
            widget.setHeight(currentHeight);
            currentX += widget.getWidth() + padding;
        }
    }

    @Override public void setWidth(int width) { super.setWidth(width); updateLayout(); }
    /**
     * Only outside calls update preferredHeight. Internal resizes made during syncing leave it
     * alone, so a later smaller child can shrink the row back.
     */
    @Override public void setHeight(int height) { if (!syncingHeight) this.preferredHeight = height; super.setHeight(height); updateLayout(); }
    @Override public void setPosition(int x, int y) { super.setPosition(x, y); updateLayout(); }

    @Override
    public void tick() {
        super.tick();
        // Relayout every tick follows children whose size changed on their own since the last
        // layout.
        updateLayout();
        for (Widget widget : widgets) if (widget instanceof AnimatedWidget animated) animated.tick();
    }

    private boolean isTitleHovered(int mouseX, int mouseY) {
        // The hover zone for the title is the top 12 pixels across the full row width, and only
        // when a title exists.
        return !title.isBlank() && mouseX >= getX() && mouseX <= getX() + getWidth() && mouseY >= getY() && mouseY <= getY() + LABEL_HEIGHT;
    }

    private int blendColor(int from, int to, float progress) {
        // Each ARGB channel is interpolated linearly. For example, alpha from 0x80 to 0xFF at
        // progress 0.5 gives 128 + 127 * 0.5 = 191.5, truncated to 191.
        float p = Math.clamp(progress, 0f, 1f);
        int a = (int)(((from >> 24) & 0xFF) + (((to >> 24) & 0xFF) - ((from >> 24) & 0xFF)) * p);
        int r = (int)(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * p);
        int g = (int)(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * p);
        int b = (int)((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * p);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (!title.isBlank()) {
            boolean titleHovered = isTitleHovered(mouseX, mouseY);
            // The description is shown as a hint only while the title is hovered, and only if that
            // hint is not already set.
            if (!description.isBlank() && titleHovered && !description.equals(hint)) { setHint(description); titleHintOwned = true; }
            else if (titleHintOwned && (!titleHovered || description.isBlank())) { setHint(""); titleHintOwned = false; }
            float target = titleHovered ? 1f : 0f;
            if (Config.animationsEnabled) {
                // Moves a fraction of the remaining gap each frame, scaled by speed and frame
                // time, so the colour eases in and out.
                titleHoverProgress += (target - titleHoverProgress) * Config.globalMovementSpeed * Config.deltaTime;
            } else {
                titleHoverProgress = target;
            }
            int base = ThemeManager.getColor(ThemeColor.textDark), hover = ThemeManager.getColor(ThemeColor.text);
            ctx.drawText(title, getX() + 1, getY() + 5, blendColor(base, hover, titleHoverProgress), true);
        }
        // Expanded dropdowns are drawn later by renderExpandedDropdowns so they appear on top
        for (Widget widget : widgets) {
            // Expanded dropdowns are left for renderExpandedDropdowns; drawing them here would let
            // later widgets cover their lists.
            if (widget instanceof DropDownWidget<?> dropdown && dropdown.isExpanded()) continue;
            widget.render(ctx, mouseX, mouseY, 0f);
        }
    }

    /**
     * Meant to run after every row has drawn its normal content, so open lists end up on top.
     */
    public void renderExpandedDropdowns(IDrawContext ctx, int mouseX, int mouseY) {
        for (Widget widget : widgets)
            if (widget instanceof DropDownWidget<?> dropdown && dropdown.isExpanded())
                dropdown.render(ctx, mouseX, mouseY, 0f);
    }

    @Override protected void drawBackground(IDrawContext ctx) {}
    @Override protected void drawBorder(IDrawContext ctx) {}

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (super.isMouseOver(mouseX, mouseY)) return true;
        // An open dropdown list can reach outside the row bounds, and that area still counts as
        // over the row.
        for (Widget widget : widgets) if (widget instanceof DropDownWidget<?> dropdown && dropdown.isExpanded() && dropdown.isMouseOver(mouseX, mouseY)) return true;
        return false;
    }

    @Override
    public void renderHintOverlay(IDrawContext context) {
        super.renderHintOverlay(context);
        for (Widget widget : widgets) if (widget instanceof AnimatedWidget animated && widget.isVisible()) animated.renderHintOverlay(context);
    }

    private void setFocusedChild(Widget widget) {
        // The previous child loses focus before the new one gains it, so at most one child is
        // focused.
        if (focusedWidget != null && focusedWidget != widget) focusedWidget.setFocused(false);
        focusedWidget = widget;
        if (focusedWidget != null) focusedWidget.setFocused(true);
    }

    /**
     * When the row loses focus, its focused child loses focus too.
     */
    @Override public void setFocused(boolean focused) { super.setFocused(focused); if (!focused) setFocusedChild(null); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active) return false;
        // Open dropdown lists overlay siblings, so they get the click before any other child.
        if (mouseClickedExpandedDropdown(mouseX, mouseY, button)) return true;
        // Walks the children last to first, the reverse of the order they are drawn in.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            if (widget.mouseClicked(mouseX, mouseY, button)) { if (widget.canBeFocused()) setFocusedChild(widget); return true; }
        }
        // A click on the row's own area that no child took clears child focus.
        if (isMouseOver(mouseX, mouseY)) { setFocusedChild(null); return super.mouseClicked(mouseX, mouseY, button); }
        return false;
    }

    public boolean mouseClickedExpandedDropdown(double mouseX, double mouseY, int button) {
        if (!visible || !active) return false;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            if (widget instanceof DropDownWidget<?> dropdown && dropdown.isExpanded() && dropdown.mouseClicked(mouseX, mouseY, button)) {
                if (dropdown.canBeFocused()) setFocusedChild(dropdown);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!visible || !active) return false;
        // The first child that consumes the release stops the loop, so later children and the row
        // itself do not get it.
        for (Widget widget : widgets) if (widget.mouseReleased(mouseX, mouseY, button)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        super.onRelease(mouseX, mouseY);
        // Unlike mouseReleased, every child is notified, so no child is left in a pressed state.
        for (Widget widget : widgets) widget.onRelease(mouseX, mouseY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!visible || !active) return false;
        // The drag goes to the first child that accepts it, in list order.
        for (Widget widget : widgets) if (widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(mouseX, mouseY);
        for (Widget widget : widgets) widget.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        if (!visible || !active) return false;
        for (Widget widget : widgets) if (widget.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        return super.mouseScrolled(mouseX, mouseY, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !active) return false;
        // Keys go only to the focused child, and the row handles them only if that child does not.
        if (focusedWidget != null && focusedWidget.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (!visible || !active) return false;
        if (focusedWidget != null && focusedWidget.keyReleased(keyCode, scanCode, modifiers)) return true;
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!visible || !active) return false;
        // Typed characters follow the same focused-child-first rule as key presses.
        if (focusedWidget != null && focusedWidget.charTyped(chr, modifiers)) return true;
        return super.charTyped(chr, modifiers);
    }

    /**
     * Visibility is pushed to every child so hidden rows do not leave their children interactive.
     */
    @Override public void setVisible(boolean visible) { super.setVisible(visible); for (Widget widget : widgets) widget.setVisible(visible); }
    /**
     * The active state is passed to every child in the same way as visibility.
     */
    @Override public void setActive(boolean active) { super.setActive(active); for (Widget widget : widgets) widget.setActive(active); }
}
