/*
 * Provides a pannable, zoomable canvas. World widgets are drawn through a scale-and-offset
 * transform centred on the widget, while HUD widgets are drawn on top in plain screen coordinates.
 * Input handlers set target zoom and pan values, and updateTransforms, run at the start of each
 * drawContent, eases the drawn values toward those targets every frame. Pointer events go first to
 * HUD widgets, then to world widgets with the pointer converted by screenToWorld, and only then to
 * panning, zooming or the superclass. Wheel zoom stores an anchor so the point under the cursor
 * stays fixed while the zoom animates. Subclasses draw the background content by overriding
 * renderWorld.
 */
package beldavex.rescreen.ui.widgets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Widget;

public class InfiniteSpaceWidget extends AnimatedWidget {

    /**
     * zoomLevel, panX and panY are what gets drawn. Input writes the target fields, and
     * updateTransforms moves the drawn values toward them.
     */
    protected float zoomLevel = 1.0f;
    protected float targetZoomLevel = 1.0f;
    protected float panX = 0.0f;
    protected float panY = 0.0f;
    protected float targetPanX = 0.0f;
    protected float targetPanY = 0.0f;
    /**
     * Easing rates multiplied by the frame delta. For example, zoom 1 moving toward target 2 with
     * delta 0.016 gains (2 - 1) * 10 * 0.016 = 0.16 and becomes 1.16.
     */
    protected float zoomSpeed = 10f;
    protected float panSpeed = 15f;
    /**
     * Screen pixels of pan per unit of scroll amount, which works out to 36.
     */
    protected float scrollPanSpeed = 18f * 2f;
    /**
     * Zoom ratio per unit of scroll: wheelZoomStep for plain scrolling, and the smaller
     * pinchZoomStep for scrolling with Control held.
     */
    protected float wheelZoomStep = 1.1f;
    protected float pinchZoomStep = 1.045f;

    /**
     * Copy-on-write lists let widgets be added or removed while a for-each render loop is running,
     * because each iterator works on a snapshot. Entries added later are drawn later and are
     * offered input first.
     */
    public final List<Widget> hudWidgets = new CopyOnWriteArrayList<>();
    public final List<Widget> worldWidgets = new CopyOnWriteArrayList<>();

    protected boolean isPanning = false;
    protected double lastPanMouseX = 0, lastPanMouseY = 0;
    /**
     * The distance in world units from the grabbed widget's origin to the pointer, so a drag keeps
     * the grab point under the cursor.
     */
    protected Widget draggedWidget = null;
    protected double dragOffsetX = 0, dragOffsetY = 0;

    protected float minZoom = 0.1f;
    protected float maxZoom = 10.0f;

    protected boolean allowZoom = true;
    protected boolean allowPan = true;
    protected boolean clampWidgets = false;

    /**
     * While this is set, pan is recomputed each frame from the anchor instead of eased, keeping
     * zoomAnchorWorld under zoomAnchorScreen.
     */
    protected boolean isZoomingToMouse = false;
    protected double zoomAnchorScreenX = 0, zoomAnchorScreenY = 0;
    protected double zoomAnchorWorldX = 0, zoomAnchorWorldY = 0;

    public InfiniteSpaceWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.animateElevation = false;
        this.enableHoverColors = false;
        this.entranceAnimationEnabled = false;
    }

    /**
     * Adds each widget only once; duplicates are ignored.
     */
    public void addHudWidget(Widget... widget) {
        for (Widget w : widget) {
            if (!hudWidgets.contains(w)) hudWidgets.add(w);
        }
    }

    public void addWorldWidget(Widget... widget) {
        for (Widget w : widget) {
            if (!worldWidgets.contains(w)) worldWidgets.add(w);
        }
    }

    public void removeHudWidget(Widget widget) {
        hudWidgets.remove(widget);
    }

    public void removeWorldWidget(Widget widget) {
        worldWidgets.remove(widget);
    }

    protected void updateTransforms(float delta) {
        zoomLevel += (targetZoomLevel - zoomLevel) * zoomSpeed * delta;

        // Snapping once the gap is tiny ends the easing and turns off anchor mode. Without it, the
        // anchor would keep overriding the pan until some other input cleared it.
        if (Math.abs(zoomLevel - targetZoomLevel) < 0.0001f) {
            zoomLevel = targetZoomLevel;
            isZoomingToMouse = false;
        }

        if (isZoomingToMouse) {
            double cx = getX() + getWidth() / 2.0;
            double cy = getY() + getHeight() / 2.0;

            // Solves worldToScreen(anchorWorld) = anchorScreen for the pan at the current zoom, so
            // the anchored world point stays under the cursor. The targets are synced so easing
            // does not pull the pan back once anchor mode ends.
            float calculatedPanX = (float) (((zoomAnchorScreenX - cx) / zoomLevel) - zoomAnchorWorldX + cx);
            float calculatedPanY = (float) (((zoomAnchorScreenY - cy) / zoomLevel) - zoomAnchorWorldY + cy);

            panX = calculatedPanX;
            panY = calculatedPanY;
            targetPanX = panX;
            targetPanY = panY;
        } else {
            panX += (targetPanX - panX) * panSpeed * delta;
            panY += (targetPanY - panY) * panSpeed * delta;
        }
    }

    protected double[] screenToWorld(double screenX, double screenY) {
        double cx = getX() + getWidth() / 2.0;
        double cy = getY() + getHeight() / 2.0;

        // The inverse of worldToScreen. With centre 100, zoom 2 and pan 0, screen 120 maps to (120
        // - 100) / 2 + 100 = 110.
        double worldX = ((screenX - cx) / zoomLevel) + cx - panX;
        double worldY = ((screenY - cy) / zoomLevel) + cy - panY;

        return new double[]{worldX, worldY};
    }

    public double[] screenToWorldPublic(double screenX, double screenY) {
        return screenToWorld(screenX, screenY);
    }

    protected double[] worldToScreen(double worldX, double worldY) {
        double cx = getX() + getWidth() / 2.0;
        double cy = getY() + getHeight() / 2.0;

        // Shifts by the pan, then scales about the widget centre. With centre 100, zoom 2 and pan
        // 0, world 110 lands at (110 - 100) * 2 + 100 = 120.
        double screenX = ((worldX + panX - cx) * zoomLevel) + cx;
        double screenY = ((worldY + panY - cy) * zoomLevel) + cy;

        return new double[]{screenX, screenY};
    }

    public double[] worldToScreenPublic(double worldX, double worldY) {
        return worldToScreen(worldX, worldY);
    }

    protected boolean isSmoothScroll(double amount) {
        // Fractional amounts count as smooth scrolling, so 0.5 is smooth while 1.0 and -2.0 are
        // not.
        return Math.abs(amount) % 1.0 != 0;
    }

    protected boolean panFromScroll(double amount) {
        if (!allowPan || amount == 0) return false;
        if (hasShiftDown()) {
            // Shift pans horizontally; otherwise the pan is vertical. Dividing by zoom keeps the
            // on-screen distance fixed: amount 1 at zoom 2 moves 36 / 2 = 18 world units, which is
            // 36 screen pixels.
            targetPanX += (float) (amount * scrollPanSpeed / zoomLevel);
        } else {
            targetPanY += (float) (amount * scrollPanSpeed / zoomLevel);
        }
        // Cancels any running anchored zoom, which would otherwise overwrite this pan on the next
        // frame.
        isZoomingToMouse = false;
        return true;
    }

    protected boolean zoomFromScroll(double screenX, double screenY, double amount, float zoomStep) {
        if (!allowZoom || amount == 0) return false;

        // The world point under the cursor is taken before the target changes, while zoomLevel
        // still holds the drawn value.
        double[] worldMouseBefore = screenToWorld(screenX, screenY);

        // The step is raised to the power of the scroll amount, so one wheel notch down gives
        // 1.1^-1 ≈ 0.909, and fractional amounts give partial steps. If clamping leaves the target
        // unchanged, for example when already at maxZoom, the method returns false so the caller
        // can pass the event on.
        float zoomFactor = (float) Math.pow(zoomStep, amount);
        float newZoom = Math.clamp(targetZoomLevel * zoomFactor, minZoom, maxZoom);

        if (newZoom == targetZoomLevel) return false;
        targetZoomLevel = newZoom;

        // Store anchor info
        zoomAnchorScreenX = screenX;
        zoomAnchorScreenY = screenY;
        zoomAnchorWorldX = worldMouseBefore[0];
        zoomAnchorWorldY = worldMouseBefore[1];
        isZoomingToMouse = true;

        return true;
    }

    @Override
    protected void drawContent(IDrawContext context, int mouseX, int mouseY) {
        // Eases the transforms before drawing. The matrix steps below apply the same mapping as
        // worldToScreen: translate to the centre, scale, then translate back including the pan.
        // The scissor clips both layers to the widget bounds.
        updateTransforms(Config.deltaTime);
        context.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        context.getMatrices().push();
        float cx = getX() + getWidth() / 2.0f;
        float cy = getY() + getHeight() / 2.0f;
        context.getMatrices().translate(cx, cy, 0);
        context.getMatrices().scale(zoomLevel, zoomLevel, 1.0f);
        context.getMatrices().translate(-cx + panX, -cy + panY, 0);
        // World widgets receive the pointer in world coordinates, truncated to ints, so their hit
        // tests match where they are drawn.
        double[] worldMouse = screenToWorld(mouseX, mouseY);
        int worldMouseX = (int) worldMouse[0];
        int worldMouseY = (int) worldMouse[1];

        renderWorld(context, worldMouseX, worldMouseY, Config.deltaTime);

        for (Widget widget : worldWidgets) {
            widget.render(context, worldMouseX, worldMouseY, Config.deltaTime);
        }

        // HUD widgets are drawn after the transform is popped, so they sit on top of the world and
        // are unaffected by zoom or pan.
        context.getMatrices().pop();

        for (Widget widget : hudWidgets) {
            widget.render(context, mouseX, mouseY, Config.deltaTime);
        }

        context.disableScissor();
    }

    @Override
    public void renderHintOverlay(IDrawContext context) {
        super.renderHintOverlay(context);

        // Saves the scissor state so the clip set for HUD hints is undone afterwards.
        context.pushScissorState();
        context.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());

        for (Widget widget : hudWidgets) {
            if (widget instanceof AnimatedWidget animated && widget.isVisible()) {
                animated.renderHintOverlay(context);
            }
        }

        context.disableScissor();
        context.popScissorState();
    }

    protected void renderWorld(IDrawContext context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;

        // The last-added widgets are checked first, matching the order in which they are drawn on
        // top.
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }

        double[] worldMouse = screenToWorld(mouseX, mouseY);
        int worldMouseX = (int) worldMouse[0];
        int worldMouseY = (int) worldMouse[1];

        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.isMouseOver(worldMouseX, worldMouseY)) {
                if (button == 0) {
                    // A left press over a world widget records it for dragging even if the widget
                    // does not take the click. In that case the left press also starts panning
                    // below, and mouseDragged handles panning before widget dragging.
                    draggedWidget = widget;
                    dragOffsetX = worldMouseX - widget.getX();
                    dragOffsetY = worldMouseY - widget.getY();
                }
                if (widget.mouseClicked(worldMouseX, worldMouseY, button)) {
                    return true;
                }
            }
        }

        // A middle or left press on empty space starts panning and stops any anchored zoom.
        if (allowPan && (button == 2 || button == 0)) {
            isPanning = true;
            isZoomingToMouse = false;
            lastPanMouseX = mouseX;
            lastPanMouseY = mouseY;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the panning button ends the pan. A left release also drops any widget recorded
        // as dragged.
        if (allowPan && isPanning && (button == 2 || button == 0)) {
            isPanning = false;
            if (button == 0) draggedWidget = null;
            return true;
        }
        if (button == 0 && draggedWidget != null) {
            draggedWidget = null;
            return true;
        }
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.mouseReleased(mouseX, mouseY, button)) {
                return true;
            }
        }
        double[] worldMouse = screenToWorld(mouseX, mouseY);
        int worldMouseX = (int) worldMouse[0];
        int worldMouseY = (int) worldMouse[1];
        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.mouseReleased(worldMouseX, worldMouseY, button)) {
                return true;
            }
        }

        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (allowPan && isPanning && (button == 2 || button == 0)) {
            double mouseDeltaX = mouseX - lastPanMouseX;
            double mouseDeltaY = mouseY - lastPanMouseY;
            // Screen movement divided by zoom gives world movement. For example, a 10-pixel drag
            // at zoom 2 adds 5 to the pan, which moves the content 10 pixels on screen.
            targetPanX += (float) (mouseDeltaX / zoomLevel);
            targetPanY += (float) (mouseDeltaY / zoomLevel);
            lastPanMouseX = mouseX;
            lastPanMouseY = mouseY;
            return true;
        }
        double[] worldMouse = screenToWorld(mouseX, mouseY);
        int worldMouseX = (int) worldMouse[0];
        int worldMouseY = (int) worldMouse[1];

        if (draggedWidget != null && button == 0) {
            // Subtracting the stored offset keeps the grabbed point under the cursor.
            int newX = (int) (worldMouseX - dragOffsetX);
            int newY = (int) (worldMouseY - dragOffsetY);
            draggedWidget.setX(newX);
            draggedWidget.setY(newY);
            return true;
        }
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
                return true;
            }
        }
        // World-space deltas are the difference between the current and previous pointer positions
        // mapped into the world. The current position uses the int-truncated coordinates.
        double[] prevWorldMouse = screenToWorld(mouseX - deltaX, mouseY - deltaY);
        double worldDeltaX = worldMouseX - prevWorldMouse[0];
        double worldDeltaY = worldMouseY - prevWorldMouse[1];
        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.mouseDragged(worldMouseX, worldMouseY, button, worldDeltaX, worldDeltaY)) {
                return true;
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!isMouseOver(mouseX, mouseY)) return false;

        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.mouseScrolled(mouseX, mouseY, amount)) {
                return true;
            }
        }

        // Control plus scroll zooms with the finer pinch step, fractional scroll without Control
        // pans, and anything else falls through to wheel zoom. If a branch does not consume the
        // event, the checks below still run.
        if (hasControlDown()) {
            if (zoomFromScroll(mouseX, mouseY, amount, pinchZoomStep)) {
                return true;
            }
        } else if (isSmoothScroll(amount)) {
            if (panFromScroll(amount)) {
                return true;
            }
        }

        // With zoom disabled, scroll only reaches world widgets and never the superclass.
        if (!allowZoom) {
            double[] worldMouse = screenToWorld(mouseX, mouseY);
            for (int i = worldWidgets.size() - 1; i >= 0; i--) {
                Widget widget = worldWidgets.get(i);
                if (widget.mouseScrolled((int) worldMouse[0], (int) worldMouse[1], amount)) {
                    return true;
                }
            }
            return false;
        }

        if (zoomFromScroll(mouseX, mouseY, amount, wheelZoomStep)) {
            return true;
        }

        // World widgets get scroll only when zoom did not take it, such as at a zoom limit or for
        // an amount of 0.
        double[] worldMouse = screenToWorld(mouseX, mouseY);
        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.mouseScrolled((int) worldMouse[0], (int) worldMouse[1], amount)) {
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, amount);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        // Keys go to every HUD widget and then every world widget, latest first, whatever the
        // pointer position.
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.keyPressed(key, scancode, mods)) {
                return true;
            }
        }

        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.keyPressed(key, scancode, mods)) {
                return true;
            }
        }

        return super.keyPressed(key, scancode, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.charTyped(c, mods)) {
                return true;
            }
        }

        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.charTyped(c, mods)) {
                return true;
            }
        }

        return super.charTyped(c, mods);
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoom) {
        // Clamps and sets only the target, so the zoom eases in about the widget centre unless an
        // anchored zoom is still running.
        this.targetZoomLevel = Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public void zoomBy(double dz) {
        // Adds to the target, not the drawn zoom, so repeated calls during an animation build on
        // each other; for example, target 2 with dz 0.5 becomes 2.5.
        setZoomLevel(targetZoomLevel + (float) dz);
    }

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public void setPan(float x, float y) {
        // Sets only the targets, so the view eases there. Clearing the anchor flag stops an
        // ongoing zoom from overriding the new pan.
        this.targetPanX = x;
        this.targetPanY = y;
        isZoomingToMouse = false;
    }
}
