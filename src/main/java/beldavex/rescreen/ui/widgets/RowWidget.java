/*
 * Lays child widgets out side by side in one horizontal strip and passes input, focus, visibility
 * and drawing on to them. Adding a child, changing padding, width, height or position, and every
 * tick all rerun updateLayout. That method keeps square buttons and toggles at their own width and
 * splits what is left of the row evenly among the other children. It then places every child left
 * to right at the row's y and height. Mouse clicks go to children from last to first, and a
 * focusable child that takes the click becomes the one child that gets key and character events.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Widget;

public class RowWidget extends AnimatedWidget {

    /**
     * Starts from a 200 by 20 row; each child or padding change made through the builder relayouts
     * at once.
     */
    public static class Builder extends AnimatedWidget.Builder<RowWidget, Builder> {
        public Builder() {
            super(new RowWidget(0, 0, 200, 20));
        }

        /**
         * Adds every given child first and then runs one layout pass, instead of one pass per
         * child as the single-widget overload does.
         */
        public Builder addWidget(Widget... widget) {
            this.widget.widgets.addAll(Arrays.asList(widget));
            this.widget.updateLayout();
            return self();
        }

        public Builder addWidget(Widget widget) {
            this.widget.addWidget(widget);
            return self();
        }

        public Builder padding(int padding) {
            this.widget.setPadding(padding);
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Children in left-to-right order; the order also sets click priority, since mouseClicked
     * walks the list from the end.
     */
    private final List<Widget> widgets = new ArrayList<>();
    /**
     * Gap in pixels between neighbouring children, never before the first or after the last.
     */
    private int padding = 1;

    public RowWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        // The row itself does not lift or recolour on hover; only its children react.
        this.animateElevation = false;
        this.enableHoverColors = false;
    }

    public void addWidget(Widget widget) {
        widgets.add(widget);
        updateLayout();
    }

    /**
     * Returns the live list, so children added through it are not laid out until the next geometry
     * change or tick.
     */
    public List<Widget> getWidgets() {
        return widgets;
    }

    public void setPadding(int padding) {
        this.padding = padding;
        updateLayout();
    }

    /**
     * Last focusable child that took a click; it is cleared when the row loses focus or a click
     * lands on empty row space.
     */
    private Widget focusedWidget;

    /**
     * Two passes: first size the stretchable children from the space left after fixed widths and
     * gaps, then place every child in order.
     */
    private void updateLayout() {
        if (widgets.isEmpty()) return;
        int availableWidth = getWidth();
        int totalNonStretchableWidth = 0;
        int stretchableWidgetCount = 0;

        for (Widget w : widgets) {
            // Square buttons and toggles keep their own width; every other child type is
            // stretched.
            if (w instanceof SquareButtonWidget || w instanceof ToggleWidget) {
                totalNonStretchableWidth += w.getWidth();
            } else {
                stretchableWidgetCount++;
            }
        }

        // Three children with padding 1 need two gaps, so totalPadding is 2; one child needs none.
        int totalPadding = Math.max(0, widgets.size() - 1) * padding;
        int remainingWidth = availableWidth - totalNonStretchableWidth - totalPadding;

        if (stretchableWidgetCount > 0) {
            // Width 200 with one 18 wide square button, two other children and padding 1 leaves
            // 200 - 18 - 2 = 180, so each gets 90. If fixed widths and gaps use up the row,
            // stretchable children get width 0.
            int stretchableWidgetWidth = remainingWidth > 0 ? remainingWidth / stretchableWidgetCount : 0;
            int remainder = remainingWidth > 0 ? remainingWidth % stretchableWidgetCount : 0;
            int stretchableWidgetsProcessed = 0;

            for (Widget w : widgets) {
                if (!(w instanceof SquareButtonWidget || w instanceof ToggleWidget)) {
                    // The first `remainder` stretchable children get one extra pixel, so 181 over
                    // two gives 91 and 90 and the widths fill the row exactly.
                    int currentSegmentWidth = stretchableWidgetWidth + (stretchableWidgetsProcessed < remainder ? 1 : 0);
                    w.setWidth(currentSegmentWidth);
                    stretchableWidgetsProcessed++;
                }
            }
        }

        // Fixed children also take the row's height; x advances by each child's current width plus
        // padding.
        int currentX = getX();
        for (Widget widget : widgets) {
            widget.setPosition(currentX, getY());
            widget.setHeight(getHeight());
            currentX += widget.getWidth() + padding;
        }
    }

    /**
     * Each geometry override reruns the layout so children follow the row at once.
     */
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

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        updateLayout();
    }

    @Override
    public void tick() {
        super.tick();
        updateLayout(); // Update layout on tick
        // Only AnimatedWidget children are ticked; other children get no tick from the row.
        for (Widget widget : widgets) {
            if (widget instanceof AnimatedWidget) ((AnimatedWidget) widget).tick();
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        for (Widget widget : widgets) {
            // Children are drawn in list order, so later ones paint over earlier ones where they
            // overlap.
            widget.render(ctx, mouseX, mouseY, 0);
        }
    }

    /**
     * Empty background and border leave the row transparent behind its children.
     */
    @Override
    protected void drawBackground(IDrawContext ctx) {
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
    }

    @Override
    public void renderHintOverlay(IDrawContext context) {
        super.renderHintOverlay(context);
        for (Widget widget : widgets) {
            if (widget instanceof AnimatedWidget animated && widget.isVisible()) {
                animated.renderHintOverlay(context);
            }
        }
    }

    /**
     * Unfocuses the previous child before focusing the new one, so at most one child is focused.
     * Passing the current child keeps it focused, and null clears focus.
     */
    private void setFocusedChild(Widget widget) {
        if (focusedWidget != null && focusedWidget != widget) {
            focusedWidget.setFocused(false);
        }
        focusedWidget = widget;
        if (focusedWidget != null) {
            focusedWidget.setFocused(true);
        }
    }

    @Override
    public void setFocused(boolean focused) {
        // Losing focus also clears the child's focus; gaining it does not bring back the earlier
        // child.
        super.setFocused(focused);
        if (!focused) {
            setFocusedChild(null);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active) return false;
        // 逆序遍历以确定顶层组件
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                // A child that takes the click but cannot be focused leaves the current focused
                // child as it was.
                if (widget.canBeFocused()) {
                    setFocusedChild(widget);
                }
                return true;
            }
        }

        // A click inside the row but on no child clears child focus before the base class handles
        // it.
        if (this.isMouseOver(mouseX, mouseY)) {
            setFocusedChild(null);
            return super.mouseClicked(mouseX, mouseY, button);
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!visible || !active) return false;
        // Release goes to children in forward order, unlike clicks; the first child that consumes
        // it stops the loop.
        for (Widget widget : widgets) {
            if (widget.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        // Every child gets onRelease whatever the mouse position, so a slider drag ends even when
        // the button is released outside it.
        super.onRelease(mouseX, mouseY);
        for (Widget widget : widgets) {
            widget.onRelease(mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!visible || !active) return false;
        // The first child that consumes the drag stops it from reaching later children or the row
        // itself.
        for (Widget widget : widgets) {
            if (widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(mouseX, mouseY);
        // Movement reaches every child, so each can update its own hover state.
        for (Widget widget : widgets) {
            widget.mouseMoved(mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        if (!visible || !active) return false;
        for (Widget widget : widgets) {
            if (widget.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        }
        return super.mouseScrolled(mouseX, mouseY, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !active) return false;
        // Key events go only to the focused child and fall back to the base class when there is
        // none or it does not consume them.
        if (focusedWidget != null && focusedWidget.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (!visible || !active) return false;
        if (focusedWidget != null && focusedWidget.keyReleased(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!visible || !active) return false;
        if (focusedWidget != null && focusedWidget.charTyped(chr, modifiers)) {
            return true;
        }
        return super.charTyped(chr, modifiers);
    }

    @Override
    public void setVisible(boolean visible) {
        // Visibility and active state pass down to every child and overwrite any setting a child
        // had.
        super.setVisible(visible);
        for (Widget widget : widgets) {
            widget.setVisible(visible);
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        for (Widget widget : widgets) {
            widget.setActive(active);
        }
    }
}
