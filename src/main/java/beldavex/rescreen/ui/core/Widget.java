/*
 * Defines a base UI element with integer bounds, visibility and active flags, an optional scissor
 * clip, a draw priority, and listener lists. Each frame render recomputes hover from the draw
 * context's scissor, the widget's bounds and its own scissor, reports the hover to MouseCursor,
 * fires hover listeners on a change, then calls renderWidget, which subclasses override. The input
 * methods consume nothing by default, except keyPressed, which consumes Enter and Escape while
 * focused. The scissor is either absolute corners or insets from the bounds, and every position or
 * size setter recomputes the inset form. Each listener call is wrapped so one that throws does not
 * stop the others.
 */
package beldavex.rescreen.ui.core;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.MouseCursor;

public class Widget {
    protected int x, y;
    protected int width, height;
    /**
     * A random id per instance unless replaced through setUuid.
     */
    public String uuid = String.valueOf(UUID.randomUUID());
    public boolean visible = true;
    public boolean active = true;
    public boolean ClickableWhenInactive = false;
    /**
     * When false, render always sets hovered to false.
     */
    public boolean autoSetHovered = true;
    protected boolean focused = false;
    protected boolean hovered = false;
    protected String message;
    protected boolean hasScissorRegion = false;
    /**
     * Clip corners; isMouseOver treats x2 and y2 as exclusive.
     */
    protected int scissorX1, scissorY1, scissorX2, scissorY2;
    protected boolean ignoreScissorRegion = false;
    /**
     * Screen sorts its widgets by this value in ascending order, so a larger value draws later and
     * is offered mouse input first.
     */
    protected int priority = 0;
    protected boolean cursorHoverReactive = false;
    public final List<BiConsumer<Widget, Boolean>> onFocusedChanged = new CopyOnWriteArrayList<>();
    public final List<BiConsumer<Widget, Boolean>> onHoveredChanged = new CopyOnWriteArrayList<>();
    public final List<Consumer<Widget>> onEnter = new CopyOnWriteArrayList<>();
    public final List<Consumer<Widget>> onEscape = new CopyOnWriteArrayList<>();

    /**
     * When true, the scissor corners are derived from the insets and the current bounds, not
     * stored directly.
     */
    protected boolean scissorIsRelative = false;
    protected int scissorInsetLeft = 0;
    protected int scissorInsetTop = 0;
    protected int scissorInsetRight = 0;
    protected int scissorInsetBottom = 0;

    public Widget(int x, int y, int width, int height, String message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setScissorRegion(int x1, int y1, int x2, int y2) {
        this.hasScissorRegion = true;
        this.scissorIsRelative = false;
        this.scissorX1 = x1;
        this.scissorY1 = y1;
        this.scissorX2 = x2;
        this.scissorY2 = y2;
    }

    /**
     * A widget at (10,20) sized 100x50 with insets 5,5,5,5 clips to (15,25)-(105,65).
     */
    public void setRelativeScissor(int insetLeft, int insetTop, int insetRight, int insetBottom) {
        this.hasScissorRegion = true;
        this.scissorIsRelative = true;
        this.scissorInsetLeft = insetLeft;
        this.scissorInsetTop = insetTop;
        this.scissorInsetRight = insetRight;
        this.scissorInsetBottom = insetBottom;
        recomputeRelativeScissor();
    }

    public void clearScissorRegion() {
        // Only the flags change; the stored corners and insets stay but are no longer used.
        this.hasScissorRegion = false;
        this.scissorIsRelative = false;
    }

    protected void recomputeRelativeScissor() {
        // Does nothing when there is no scissor or it is absolute.
        if (hasScissorRegion && scissorIsRelative) {
            this.scissorX1 = this.x + scissorInsetLeft;
            this.scissorY1 = this.y + scissorInsetTop;
            this.scissorX2 = this.x + this.width - scissorInsetRight;
            this.scissorY2 = this.y + this.height - scissorInsetBottom;
        }
    }

    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        if (visible) {
            boolean prevHovered = this.hovered;
            // Hover needs the point inside the context's scissor and inside this widget's bounds
            // and clip, and autoSetHovered must be true.
            this.hovered = context.scissorsContains(mouseX, mouseY) && isMouseOver(mouseX, mouseY) && autoSetHovered;
            if (this.hovered) {
                MouseCursor.reportInteractiveHover(this);
                MouseCursor.reportResizeMode(MouseCursor.ResizeMode.NONE, this.priority);
            }
            // Listeners fire only when hover changes, and each one's exception is swallowed.
            if (prevHovered != this.hovered && !onHoveredChanged.isEmpty()) {
                for (BiConsumer<Widget, Boolean> l : onHoveredChanged) {
                    try { l.accept(this, this.hovered); } catch (Exception ignored) {}
                }
            }
            // Nothing runs for an invisible widget, so its hovered flag keeps the last computed
            // value.
            renderWidget(context, mouseX, mouseY, delta);
        }
    }

    public void renderWidget(IDrawContext context, int mouseX, int mouseY, float delta) {
    }

    public boolean mouseClicked(double x, double y, int button) {
        return false;
    }

    public boolean mouseReleased(double x, double y, int button) {
        return false;
    }

    public void onRelease(double mouseX, double mouseY) {
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
    }

    public boolean mouseScrolled(int x, int y, double amount) {
        return false;
    }

    public boolean keyPressed(int key, int scancode, int mods) {
        boolean handled = false;
        // Enter and Escape are consumed while focused even when no listener is registered; any
        // other key returns false.
        if (key == GLFW.GLFW_KEY_ENTER && focused) {
            if (!onEnter.isEmpty()) {
                for (Consumer<Widget> l : onEnter) { try { l.accept(this); } catch (Exception ignored) {} }
            }
            handled = true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && focused) {
            if (!onEscape.isEmpty()) {
                for (Consumer<Widget> l : onEscape) { try { l.accept(this); } catch (Exception ignored) {} }
            }
            handled = true;
        }
        return handled;
    }

    public boolean keyReleased(int key, int scancode, int mods) {
        return false;
    }

    public boolean charTyped(char c, int mods) {
        return false;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // Bounds are half-open: with x=10 and width=100, 10 is inside and 110 is not.
        boolean inBounds = mouseX >= x && mouseX < x + width &&
                mouseY >= y && mouseY < y + height;

        if (!inBounds) {
            return false;
        }

        // The clip is checked only after the bounds, so a point must pass both unless
        // ignoreScissorRegion is set.
        if (hasScissorRegion && !ignoreScissorRegion) {
            return mouseX >= scissorX1 && mouseX < scissorX2 &&
                    mouseY >= scissorY1 && mouseY < scissorY2;
        }

        return true;
    }

    /**
     * Static helpers that read the manager's key state, so they work without a screen reference.
     */
    protected static boolean hasShiftDown() {
        return ScreenManager.getInstance().isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) ||
                ScreenManager.getInstance().isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    protected static boolean hasControlDown() {
        return ScreenManager.getInstance().isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) ||
                ScreenManager.getInstance().isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    protected static boolean hasAltDown() {
        return ScreenManager.getInstance().isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) ||
                ScreenManager.getInstance().isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMessage() {
        return message;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isHovered() {
        return hovered;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Each position and size setter recomputes the relative scissor so the clip follows the
     * widget.
     */
    public void setX(int x) {
        this.x = x;
        recomputeRelativeScissor();
    }

    public void setY(int y) {
        this.y = y;
        recomputeRelativeScissor();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        recomputeRelativeScissor();
    }

    public void setWidth(int width) {
        this.width = width;
        recomputeRelativeScissor();
    }

    public void setHeight(int height) {
        this.height = height;
        recomputeRelativeScissor();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        recomputeRelativeScissor();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFocused(boolean focused) {
        boolean prev = this.focused;
        this.focused = focused;
        // Listeners fire only when the flag actually changes.
        if (prev != this.focused && !onFocusedChanged.isEmpty()) {
            for (BiConsumer<Widget, Boolean> l : onFocusedChanged) {
                try { l.accept(this, this.focused); } catch (Exception ignored) {}
            }
        }
        // clearFocus runs on every call with false, even when the widget was already unfocused.
        if (!focused) {
            clearFocus();
        }
    }

    /**
     * Unlike render, no bounds or scissor check is done; for a visible widget, the next render
     * overwrites this value.
     */
    public void setHovered(boolean hovered) {
        boolean prev = this.hovered;
        this.hovered = hovered;
        if (prev != this.hovered && !onHoveredChanged.isEmpty()) {
            for (BiConsumer<Widget, Boolean> l : onHoveredChanged) {
                try { l.accept(this, this.hovered); } catch (Exception ignored) {}
            }
        }
    }

    public void addOnFocusedChanged(java.util.function.BiConsumer<Widget, Boolean> listener) {
        // Null listeners are dropped so the loops that call them never meet a null.
        if (listener == null) return;
        onFocusedChanged.add(listener);
    }

    public void addOnHoveredChanged(java.util.function.BiConsumer<Widget, Boolean> listener) {
        if (listener == null) return;
        onHoveredChanged.add(listener);
    }

    public void addOnEnter(java.util.function.Consumer<Widget> listener) {
        if (listener == null) return;
        onEnter.add(listener);
    }

    public void addOnEscape(java.util.function.Consumer<Widget> listener) {
        if (listener == null) return;
        onEscape.add(listener);
    }

    public void setIgnoreScissorRegion(boolean ignoreScissorRegion) {
        this.ignoreScissorRegion = ignoreScissorRegion;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setCursorHoverReactive(boolean cursorHoverReactive) {
        this.cursorHoverReactive = cursorHoverReactive;
    }

    public boolean isCursorHoverReactive() {
        return this.cursorHoverReactive;
    }

    /**
     * Hook run on every setFocused(false) call.
     */
    public void clearFocus() {
    }

    /**
     * Screen.mouseClicked gives focus only to a widget that returns true here.
     */
    public boolean canBeFocused() {
        return true;
    }

    public boolean hasScissorRegionSet() {
        return hasScissorRegion;
    }
}
