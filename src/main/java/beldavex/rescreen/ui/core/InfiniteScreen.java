/*
 * Runs a zoomable, pannable canvas with two widget layers: a HUD layer drawn and hit-tested in
 * screen pixels, and a world layer drawn under a zoom and pan transform centred on the screen.
 * Each frame, renderHandler first eases zoom and pan toward targets that the input handlers set.
 * It then pushes the matrix transform, renders world widgets with world-space mouse coordinates
 * through a wrapping context that maps scissor, tooltip and native-texture coordinates to screen
 * space, pops the transform and draws the HUD layer. Input goes to notifications, then to HUD
 * widgets from last-added to first, then to world widgets, and drags or scrolls left unhandled
 * become panning and zooming. screenToWorld, worldToScreen, the matrix sequence in renderHandler
 * and the offset in createWorldDrawContext all encode the same transform, so a change to one needs
 * matching changes to the others.
 */
package beldavex.rescreen.ui.core;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.game.tooltip.MinecraftTooltip;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.IMatrixStack;
import beldavex.rescreen.platform.lwjgl.shader.ShaderEffect;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.Identifier;
import beldavex.rescreen.util.Notification;

/**
 * Infinite canvas screen with matrix-transformed zoom and pan.
 *
 * - Ctrl+Scroll zooms towards the mouse
 * - Smooth (trackpad) scroll pans, Shift turns vertical scroll into horizontal panning
 * - Plain wheel scroll zooms towards the mouse
 * - Widgets live either in the HUD layer (screen space) or the world layer (zoomed and panned)
 */
public class InfiniteScreen extends ReScreen {
    // Transform state
    protected float zoomLevel = 1.0f;
    /**
     * The start value differs from zoomLevel, so a freshly opened screen eases from zoom 1 toward
     * zoom 3 over its first frames.
     */
    protected float targetZoomLevel = 3.0f;

    /**
     * Pan is kept in world units: updateTransforms eases panX and panY toward targetPanX and
     * targetPanY, and the input handlers only write the targets.
     */
    protected float panX = 0;
    protected float panY = 0;
    protected float targetPanX = 0;
    protected float targetPanY = 0;

    // Animation speeds (higher = faster)
    protected float zoomSpeed = 10.0f;
    protected float panSpeed = 15.0f;
    protected float scrollPanSpeed = 36.0f; // Screen pixels per scroll unit, divided by the current zoom level.
    /**
     * Zoom factor per scroll unit for plain wheel zooming, raised to the power of the scroll
     * amount; for example two notches down give 1.10^-2, about 0.826.
     */
    protected float wheelZoomStep = 1.10f;
    /**
     * Smaller per-unit factor used when Control is held, so scrolling with Control changes zoom
     * more gently than the plain wheel.
     */
    protected float pinchZoomStep = 1.045f;

    // Widget management
    public final List<Widget> hudWidgets = new CopyOnWriteArrayList<>();
    /**
     * Both layers are copy-on-write lists, so for-each loops in rendering work on a snapshot, and
     * adding or removing a widget during a pass takes effect on the next frame.
     */
    public final List<Widget> worldWidgets = new CopyOnWriteArrayList<>();

    // Interaction state
    protected boolean isPanning = false;
    /**
     * Last undistorted screen position seen while panning; mouseDragged measures pan movement from
     * here instead of from the event's own delta.
     */
    protected double lastPanMouseX = 0;
    protected double lastPanMouseY = 0;

    /**
     * Set on a left click over a world widget and cleared on left release. The offset keeps the
     * grab point under the cursor during the drag.
     */
    protected Widget draggedWidget = null;
    protected double dragOffsetX = 0;
    protected double dragOffsetY = 0;

    // Configuration
    protected float minZoom = 0.1f;
    /**
     * Bounds applied to targetZoomLevel in zoomFromScroll and setZoomLevel; changing them does not
     * re-clamp a target that is already set.
     */
    protected float maxZoom = 5.0f;

    protected boolean allowZoom = true;
    protected boolean allowPan = true;
    /**
     * When true, a dragged world widget is kept inside the world rectangle that is currently
     * visible on screen.
     */
    protected boolean clampWidgets = false;
    /**
     * True while a zoom is easing around a fixed cursor anchor; in that mode updateTransforms
     * computes pan directly from the anchor instead of easing it.
     */
    protected boolean isZoomingToMouse = false;
    /**
     * Screen point and world point captured when an anchored zoom starts. Pan is solved each frame
     * so the world point stays under the screen point.
     */
    protected double zoomAnchorScreenX = 0;
    protected double zoomAnchorScreenY = 0;
    protected double zoomAnchorWorldX = 0;
    protected double zoomAnchorWorldY = 0;

    /**
     * Adds one or more widgets to the HUD layer (rendered in screen space).
     * @param widget The widgets to add.
     */
    public void addHudWidget(Widget... widget) {
        // The contains check makes adding a widget that is already in the layer a no-op, so a
        // widget is never rendered or hit-tested twice within one layer.
        for (Widget w : widget) {
            if (!hudWidgets.contains(w)) {
                hudWidgets.add(w);
            }
        }
    }

    /**
     * Adds one or more widgets to the World layer (rendered in world space with zoom/pan).
     * @param widget The widgets to add.
     */
    public void addWorldWidget(Widget... widget) {
        for (Widget w : widget) {
            if (!worldWidgets.contains(w)) {
                worldWidgets.add(w);
            }
        }
    }

    /**
     * Removes the widget from this layer only; a widget also present in the world list stays
     * there.
     */
    public void removeHudWidget(Widget widget) {
        hudWidgets.remove(widget);
    }

    public void removeWorldWidget(Widget widget) {
        worldWidgets.remove(widget);
    }

    /**
     * Default adds to HUD layer.
     * @param widget The widget.
     * @return The widget.
     */
    @Override
    public Widget addDrawableChild(Widget... widget) {
        // Each widget goes through addHudWidget, so duplicates are skipped. At least one argument
        // is needed, because widget[0] throws on an empty array.
        for (Widget w : widget) {
            addHudWidget(w);
        }
        return widget[0];
    }

    @Override
    public void remove(Widget widget) {
        // Removing from both layer lists as well as from the superclass means a widget is fully
        // detached whichever layer it was added to.
        super.remove(widget);
        hudWidgets.remove(widget);
        worldWidgets.remove(widget);
    }

    /**
     * Moves zoom and pan towards their targets.
     * While zooming to the mouse, the pan is derived so the anchor stays under the cursor.
     */
    protected void updateTransforms(float delta) {
        // Exponential easing: each frame closes zoomSpeed * delta of the remaining gap. For
        // example, with speed 10 and delta 0.05, half the gap closes, so zoom moves from 1 toward
        // 3 and reaches 2.
        zoomLevel += (targetZoomLevel - zoomLevel) * zoomSpeed * delta;
        // Snaps to the target once within 0.0001 so easing ends, and ends anchored zooming, which
        // returns pan to normal easing.
        if (Math.abs(zoomLevel - targetZoomLevel) < 0.0001f) {
            zoomLevel = targetZoomLevel;
            isZoomingToMouse = false;
        }
        if (isZoomingToMouse) {
            // Solves screenToWorld(anchorScreen) = anchorWorld for pan. With width 800, anchor
            // screen x 600, anchor world x 500 and zoom 2, this gives (200 / 2) - 500 + 400 = 0,
            // so the anchor stays under the cursor.
            float calculatedPanX = (float)(((zoomAnchorScreenX - width / 2.0) / zoomLevel) - zoomAnchorWorldX + (width / 2.0));
            float calculatedPanY = (float)(((zoomAnchorScreenY - height / 2.0) / zoomLevel) - zoomAnchorWorldY + (height / 2.0));
            panX = calculatedPanX;
            panY = calculatedPanY;
            // Targets are overwritten too, so when anchored zooming stops, easing starts from the
            // current pan and causes no jump.
            targetPanX = calculatedPanX;
            targetPanY = calculatedPanY;
        }
        else {
            panX += (targetPanX - panX) * panSpeed * delta;
            panY += (targetPanY - panY) * panSpeed * delta;
        }
    }

    /**
     * Converts Screen Coordinates -> World Coordinates.
     */
    protected double[] screenToWorld(double screenX, double screenY) {
        // Logic matches MatrixStack.push() -> translate -> scale -> translate(-center + pan)
        double worldX = ((screenX - width / 2.0) / zoomLevel + width / 2.0) - panX;
        // Inverse of the render transform. For example, with width 800, zoom 2 and panX 0, screen
        // x 600 maps to (200 / 2 + 400) - 0 = 500.
        double worldY = ((screenY - height / 2.0) / zoomLevel + height / 2.0) - panY;
        return new double[]{worldX, worldY};
    }

    /**
     * Converts World Coordinates -> Screen Coordinates (inverse of screenToWorld).
     * Applies the same transformation as the matrix stack.
     */
    protected double[] worldToScreen(double worldX, double worldY) {
        // Inverse of: worldX = ((screenX - center) / zoom + center) - panX
        // screenX = (worldX + panX - center) * zoom + center
        double screenX = (worldX + panX - width / 2.0) * zoomLevel + width / 2.0;
        // With the same numbers, world x 500 maps to (500 + 0 - 400) * 2 + 400 = 600, matching the
        // screenToWorld example.
        double screenY = (worldY + panY - height / 2.0) * zoomLevel + height / 2.0;
        return new double[]{screenX, screenY};
    }

    @Override
    public boolean hasControlDown() {
        // Reports Control as held when either of two key codes is down in ScreenManager;
        // mouseScrolled uses it to choose the finer zoom step.
        return ScreenManager.getInstance().isKeyDown(341) || ScreenManager.getInstance().isKeyDown(345);
    }

    @Override
    public boolean hasShiftDown() {
        // Reports Shift the same way; panFromScroll uses it to turn vertical scrolling into
        // horizontal panning.
        return ScreenManager.getInstance().isKeyDown(340) || ScreenManager.getInstance().isKeyDown(344);
    }

    protected boolean isSmoothScroll(double horizontalAmount, double verticalAmount) {
        // Treats input as trackpad-style when there is any horizontal component or the vertical
        // amount is fractional; for example 1.0 counts as a wheel notch and 0.35 as smooth.
        return Math.abs(horizontalAmount) > 0.0 || Math.abs(verticalAmount) % 1.0 != 0.0;
    }

    protected boolean panFromScroll(double horizontalAmount, double verticalAmount) {
        if (!allowPan) {
            return false;
        }

        double panHorizontal = horizontalAmount;
        double panVertical = verticalAmount;
        // Swaps axes only when the device gave no horizontal amount of its own, so real horizontal
        // input wins over the Shift remap.
        if (hasShiftDown() && panHorizontal == 0.0) {
            panHorizontal = panVertical;
            panVertical = 0.0;
        }

        if (panHorizontal == 0.0 && panVertical == 0.0) {
            return false;
        }

        // Dividing by zoom keeps on-screen scroll distance constant: at zoom 2 one unit moves pan
        // by 36 / 2 = 18 world units, which is 36 screen pixels.
        targetPanX += (float) (panHorizontal * scrollPanSpeed / zoomLevel);
        targetPanY += (float) (panVertical * scrollPanSpeed / zoomLevel);
        // Ends any anchored zoom still running, otherwise updateTransforms would overwrite the new
        // pan target from the anchor.
        isZoomingToMouse = false;
        return true;
    }

    protected boolean zoomFromScroll(double screenX, double screenY, double amount, float zoomStep) {
        if (!allowZoom || amount == 0.0) {
            return false;
        }

        // The anchor is taken with the current zoomLevel, not the target, because it must be the
        // world point under the cursor right now.
        double[] worldMouseBefore = screenToWorld(screenX, screenY);
        float zoomFactor = (float) Math.pow(zoomStep, amount);
        // Multiplies the target and not the current zoom, so fast repeated scrolls build on each
        // other before easing catches up.
        float newZoom = Math.clamp(targetZoomLevel * zoomFactor, minZoom, maxZoom);
        // Returns false when clamping leaves the target unchanged, for example at maxZoom, so
        // mouseScrolled can pass the scroll on to world widgets.
        if (newZoom == targetZoomLevel) {
            return false;
        }

        targetZoomLevel = newZoom;
        zoomAnchorScreenX = screenX;
        zoomAnchorScreenY = screenY;
        zoomAnchorWorldX = worldMouseBefore[0];
        zoomAnchorWorldY = worldMouseBefore[1];
        isZoomingToMouse = true;
        return true;
    }

    @Override
    public void renderHandler(IDrawContext context, int mouseX, int mouseY, float delta) {
        // Transforms are advanced before any drawing, so the matrix and every screenToWorld call
        // in this frame use the same zoom and pan.
        updateTransforms(delta);

        // Convert mouse coordinates for distortion effects
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        int undistortedMouseX = (int) undistortedCoords[0];
        int undistortedMouseY = (int) undistortedCoords[1];

        if (currentEffect != ShaderEffect.NONE) {
            // With a shader effect active, drawing goes into the screen's framebuffer; mouse
            // positions are undistorted so they line up with the drawn content.
            framebuffer.bind();
        }

        renderBackground(context, mouseX, mouseY, delta);
        // We use the undistorted mouse coordinates for the screen-space render.
        render(context, undistortedMouseX, undistortedMouseY, delta);

        // 1. WORLD LAYER (Zoomed & Panned)
        context.getMatrices().push();

        // Same order as the formula in worldToScreen: move the origin to the centre, scale, then
        // move back and apply pan, so zoom pivots on the screen centre.
        context.getMatrices().translate(width / 2.0f, height / 2.0f, 0);
        context.getMatrices().scale(zoomLevel, zoomLevel, 1.0f);
        context.getMatrices().translate(-width / 2.0f + panX, -height / 2.0f + panY, 0);

        // Calculate World Mouse for World Widgets
        double[] worldMouse = screenToWorld(undistortedMouseX, undistortedMouseY);
        // World widgets get the cursor in world units, truncated to int.
        int worldMouseX = (int) worldMouse[0];
        int worldMouseY = (int) worldMouse[1];

        IDrawContext worldContext = createWorldDrawContext(context);
        // Render all world widgets
        for (Widget widget : worldWidgets) {
            widget.render(worldContext, worldMouseX, worldMouseY, delta);
        }
        // World hint overlays are drawn inside the pushed transform, after all world widgets, so
        // they sit above those widgets and follow zoom and pan.
        renderWorldHintOverlays(worldContext);

        context.getMatrices().pop();

        // 2. HUD LAYER (Normal Scale)
        // Use raw mouseX/Y for HUD widgets
        for (Widget widget : hudWidgets) {
            // HUD widgets get the raw mouse position, while render() above receives the
            // undistorted one.
            widget.render(context, mouseX, mouseY, delta);
        }
        renderHudHintOverlays(context);
    }

    protected void renderHudHintOverlays(IDrawContext context) {
        // Only AnimatedWidget instances draw hint overlays; other widgets are skipped.
        for (Widget widget : hudWidgets) {
            if (widget instanceof AnimatedWidget animated) {
                animated.renderHintOverlay(context);
            }
        }
    }

    protected void renderWorldHintOverlays(IDrawContext context) {
        for (Widget widget : worldWidgets) {
            if (widget instanceof AnimatedWidget animated) {
                animated.renderHintOverlay(context);
            }
        }
    }


    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];

        // Notifications are always in HUD space (undistorted)
        for (Notification notification : Notification.getActiveNotifications()) {
            if (notification.mouseClicked(undistortedMouseX, undistortedMouseY, button)) return true;
        }

        // HUD Priority - use raw mouseX/Y
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            // Reverse order gives the last-added widget, which is drawn last and so on top, the
            // first chance to consume the click.
            Widget widget = hudWidgets.get(i);
            if (widget.mouseClicked((int)mouseX, (int)mouseY, button)) return true;
        }

        // World Widget Priority - use undistorted mouse coords converted to world space
        double[] worldMouse = screenToWorld(undistortedMouseX, undistortedMouseY);
        int worldMouseX = (int) worldMouse[0];
        int worldMouseY = (int) worldMouse[1];

        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);

            // Hover is checked in world coordinates, so hit areas follow the zoom and pan.
            if (widget.isMouseOver(worldMouseX, worldMouseY)) {
                if (button == 0) {
                    // Drag tracking is set before the widget is asked, so a hovered widget that
                    // does not consume the click still becomes draggedWidget; a later hovered
                    // widget in the loop replaces it.
                    draggedWidget = widget;
                    dragOffsetX = worldMouseX - widget.getX();
                    dragOffsetY = worldMouseY - widget.getY();
                }
                if (widget.mouseClicked(worldMouseX, worldMouseY, button)) return true;
            }
        }

        // A left or middle click that nothing consumed starts panning. Panning has priority in
        // mouseDragged, so a widget recorded above is not moved meanwhile.
        if (allowPan && (button == 2 || button == 0)) {
            isPanning = true;
            isZoomingToMouse = false;
            lastPanMouseX = undistortedMouseX;
            lastPanMouseY = undistortedMouseY;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];

        for (Notification notification : Notification.getActiveNotifications()) {
            if (notification.mouseReleased(undistortedMouseX, undistortedMouseY, button)) return true;
        }
        // Ending a pan takes priority; a left release also drops any draggedWidget recorded by the
        // same click.
        if (allowPan && isPanning && (button == 2 || button == 0)) {
            isPanning = false;
            if (button == 0) draggedWidget = null;
            return true;
        }
        if (button == 0 && draggedWidget != null) {
            draggedWidget = null; return true;
        }

        // HUD
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            // On release, HUD widgets get undistorted coordinates, while mouseClicked passes them
            // the raw ones.
            if (widget.mouseReleased((int)undistortedMouseX, (int)undistortedMouseY, button)) return true;
        }

        // World
        double[] worldMouse = screenToWorld(undistortedMouseX, undistortedMouseY);
        int worldMouseX = (int) worldMouse[0];
        int worldMouseY = (int) worldMouse[1];

        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);

            if (widget.mouseReleased(worldMouseX, worldMouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];
        // The previous position is undistorted separately, so the delta is measured in undistorted
        // space and not merely scaled.
        double[] prevUndistortedCoords = unDistortMouse(mouseX - deltaX, mouseY - deltaY);
        double undistortedDeltaX = undistortedMouseX - prevUndistortedCoords[0];
        double undistortedDeltaY = undistortedMouseY - prevUndistortedCoords[1];

        for (Notification notification : Notification.getActiveNotifications()) {
            if (notification.mouseDragged(undistortedMouseX, undistortedMouseY, button, undistortedDeltaX, undistortedDeltaY)) return true;
        }

        if (allowPan && isPanning && (button == 2 || button == 0)) {
            // Pan movement is measured from lastPanMouse and divided by zoom, so content follows
            // the cursor: at zoom 2 a 10-pixel move adds 5 world units, which shows as 10 pixels
            // again.
            double mouseDeltaX = undistortedMouseX - lastPanMouseX;
            double mouseDeltaY = undistortedMouseY - lastPanMouseY;
            targetPanX += (float)(mouseDeltaX / zoomLevel);
            targetPanY += (float)(mouseDeltaY / zoomLevel);
            lastPanMouseX = undistortedMouseX;
            lastPanMouseY = undistortedMouseY;
            return true;
        }

        if (draggedWidget != null && button == 0) {
            double[] worldMouse = screenToWorld(undistortedMouseX, undistortedMouseY);
            // Subtracting the offset from mouseClicked keeps the point where the widget was
            // grabbed under the cursor.
            int newX = (int) (worldMouse[0] - dragOffsetX);
            int newY = (int) (worldMouse[1] - dragOffsetY);

            if (clampWidgets) {
                double[] worldTopLeft = screenToWorld(0, 0);
                double[] worldBottomRight = screenToWorld(width, height);

                // Keeps the widget's top-left at or inside the visible world top-left, and its
                // right and bottom edges at or inside the visible bottom-right, by clamping
                // against screenToWorld of the screen corners.
                newX = (int) Math.max(worldTopLeft[0], Math.min(newX, worldBottomRight[0] - draggedWidget.getWidth()));
                newY = (int) Math.max(worldTopLeft[1], Math.min(newY, worldBottomRight[1] - draggedWidget.getHeight()));
            }
            draggedWidget.setX(newX);
            draggedWidget.setY(newY);
            return true;
        }

        // HUD
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            prevUndistortedCoords = unDistortMouse(mouseX - deltaX, mouseY - deltaY);
            undistortedDeltaX = undistortedMouseX - prevUndistortedCoords[0];
            undistortedDeltaY = undistortedMouseY - prevUndistortedCoords[1];
            if (widget.mouseDragged(undistortedMouseX, undistortedMouseY, button, undistortedDeltaX, undistortedDeltaY)) return true;
        }

        // World
        double[] worldMouse = screenToWorld(undistortedMouseX, undistortedMouseY);
        // The world delta comes from converting both endpoints, which with a fixed transform
        // equals the screen delta divided by zoom.
        double[] prevWorldMouse = screenToWorld(undistortedMouseX - deltaX, undistortedMouseY - deltaY);
        double worldDeltaX = worldMouse[0] - prevWorldMouse[0];
        double worldDeltaY = worldMouse[1] - prevWorldMouse[1];

        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);

            if (widget.mouseDragged(worldMouse[0], worldMouse[1], button, worldDeltaX, worldDeltaY)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];

        // Notifications are HUD (undistorted)
        for (Notification notification : Notification.getActiveNotifications()) {
            // Notifications and widgets receive only the vertical scroll amount; horizontal
            // scrolling is used only for panning.
            if (notification.mouseScrolled((int)undistortedMouseX, (int)undistortedMouseY, verticalAmount)) return true;
        }

        // HUD
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.mouseScrolled((int)undistortedMouseX, (int)undistortedMouseY, verticalAmount)) return true;
        }

        // Control-scroll zooms with the finer pinch step. When that changes nothing, it falls
        // through to the later checks, as a smooth scroll with no pan does.
        if (hasControlDown()) {
            if (zoomFromScroll(undistortedMouseX, undistortedMouseY, verticalAmount, pinchZoomStep)) {
                return true;
            }
        }
        else if (isSmoothScroll(horizontalAmount, verticalAmount)) {
            if (panFromScroll(horizontalAmount, verticalAmount)) {
                return true;
            }
        }

        // With zooming disabled, world widgets are the last consumers of an otherwise unhandled
        // scroll.
        if (!allowZoom) {
            // World (if zoom disabled, only pass if handled by widget)
            double[] worldMouse = screenToWorld(undistortedMouseX, undistortedMouseY);

            for (int i = worldWidgets.size() - 1; i >= 0; i--) {
                Widget widget = worldWidgets.get(i);

                if (widget.mouseScrolled((int)worldMouse[0], (int)worldMouse[1], verticalAmount)) return true;
            }

            return false;
        }

        // Plain wheel scrolling zooms first; world widgets see the scroll only if the zoom target
        // could not change, for example at a zoom limit or with a zero amount.
        if (zoomFromScroll(undistortedMouseX, undistortedMouseY, verticalAmount, wheelZoomStep)) {
            return true;
        }

        // World scroll
        double[] worldMouse = screenToWorld(undistortedMouseX, undistortedMouseY);
        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.mouseScrolled((int)worldMouse[0], (int)worldMouse[1], verticalAmount)) return true;
        }

        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key events have no focus tracking: HUD widgets and then world widgets are offered the
        // key from last-added to first until one consumes it.
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        // Typed characters use the same order as keyPressed: HUD layer first, then world layer,
        // each from last-added to first.
        for (int i = hudWidgets.size() - 1; i >= 0; i--) {
            Widget widget = hudWidgets.get(i);
            if (widget.charTyped(chr, modifiers)) return true;
        }
        for (int i = worldWidgets.size() - 1; i >= 0; i--) {
            Widget widget = worldWidgets.get(i);
            if (widget.charTyped(chr, modifiers)) return true;
        }
        return false;
    }

    // Getters/Setters
    public float getZoomLevel() { return zoomLevel; }
    /**
     * Sets only the target and clamps it, so the view eases there, and pan stays as it is unless
     * an anchored zoom is still running.
     */
    public void setZoomLevel(float zoom) { this.targetZoomLevel = Math.max(minZoom, Math.min(maxZoom, zoom)); }
    public float getPanX() { return panX; }
    public float getPanY() { return panY; }
    /**
     * Clears anchored zooming so the new pan target is eased to instead of being overwritten from
     * the anchor.
     */
    public void setPan(float x, float y) {
        targetPanX = x;
        targetPanY = y;
        isZoomingToMouse = false;
    }
    /**
     * Stores the bounds without checking their order and without re-clamping the current target.
     */
    public void setZoomConstraints(float minZoom, float maxZoom) {
        this.minZoom = minZoom; this.maxZoom = maxZoom;
    }

    /**
     * Creates a transformed DrawContext for widgets inside this world.
     * Wraps the context to transform scissor coordinates.
     */
    protected IDrawContext createWorldDrawContext(IDrawContext context) {
        // Transformation: ScreenX = (WorldX * zoom) + (width/2 * (1 - zoom)) + (panX * zoom)

        float centerX = width / 2.0f;
        // Expands the render transform into scale times world plus an offset. With width 800, panX
        // 0 and zoom 2, offset x is 400 + (0 - 400) * 2 = -400, so world x 300 lands on screen x
        // 200, matching worldToScreen.
        float centerY = height / 2.0f;

        float scissorOffsetX = centerX + (panX - centerX) * zoomLevel;
        float scissorOffsetY = centerY + (panY - centerY) * zoomLevel;

        return new TransformedScissorDrawContext(context, scissorOffsetX, scissorOffsetY, zoomLevel);
    }

    /**
     * Wraps the real context for world widgets. Calls that take screen-space input (scissor,
     * scissor test, tooltip position, native texture rectangle) get world coordinates mapped by
     * scale and offset; other draw calls get their coordinates unchanged.
     */
    private record TransformedScissorDrawContext(IDrawContext delegate, float dx, float dy,
                                                 float scale) implements IDrawContext {
        // Getter for matrices to satisfy IDrawContext

        @Override
        public IMatrixStack getMatrices() {
            // Returns the delegate's stack, which holds the pushed world transform, so transforms
            // a widget applies stack on top of it.
            return delegate.getMatrices();
        }

        @Override
        public void pushScissorState() {
            delegate.pushScissorState();
        }

        @Override
        public void popScissorState() {
            delegate.popScissorState();
        }

        @Override
        public void clearScissor() {
            delegate.clearScissor();
        }

        @Override
        public void enableScissor(float x1, float y1, float x2, float y2) {
            // Apply the same transform as the matrix stack (World -> Screen)
            delegate.enableScissor((x1 * scale) + dx, (y1 * scale) + dy, (x2 * scale) + dx, (y2 * scale) + dy);
        }

        @Override
        public boolean scissorsContains(int x, int y) {
            // Apply the same transform as the matrix stack (World -> Screen)
            int sx = Math.round((x * scale) + dx);
            // Rounds after mapping, so the hit test uses the nearest screen pixel to the world
            // point.
            int sy = Math.round((y * scale) + dy);
            return delegate.scissorsContains(sx, sy);
        }

        @Override
        public void disableScissor() {
            delegate.disableScissor();
        }

        // Standard delegations

        @Override
        public void fill(int x1, int y1, int x2, int y2, int argb) {
            // Fill coordinates stay in world units; unlike the scissor calls, they are not mapped
            // here.
            delegate.fill(x1, y1, x2, y2, argb);
        }

        @Override
        public void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2) {
            delegate.fillGradient(x1, y1, x2, y2, color1, color2);
        }

        @Override
        public void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2, boolean horizontal) {
            delegate.fillGradient(x1, y1, x2, y2, color1, color2, horizontal);
        }

        @Override
        public void fillRoundedRectWithBorders(int x, int y, int width, int height, float roundness, int bgColor, int borderColor, int currentOuterBorderColor) {
            delegate.fillRoundedRectWithBorders(x, y, width, height, roundness, bgColor, borderColor, currentOuterBorderColor);
        }

        @Override
        public void drawAnimatedCornerGradient(float x1, float y1, float x2, float y2, int color) {
            delegate.drawAnimatedCornerGradient(x1, y1, x2, y2, color);
        }

        @Override
        public void drawText(String text, int x, int y, int color, boolean shadow) {
            delegate.drawText(text, x, y, color, shadow);
        }

        @Override
        public void drawRichText(String text, int x, int y, int color, boolean shadow) {
            delegate.drawRichText(text, x, y, color, shadow);
        }

        @Override
        public void drawStyledText(Object text, int x, int y, int color, boolean shadow) {
            delegate.drawStyledText(text, x, y, color, shadow);
        }

        @Override
        public void drawItem(Object item, int x, int y, int z) {
            delegate.drawItem(item, x, y, z);
        }

        @Override
        public void drawMinecraftTooltip(MinecraftTooltip tooltip, int mouseX, int mouseY, int screenWidth, int screenHeight) {
            // The anchor position is mapped to screen space, while the screen dimensions pass
            // through unchanged for bounds fitting.
            delegate.drawMinecraftTooltip(
                    tooltip,
                    Math.round(mouseX * scale + dx),
                    Math.round(mouseY * scale + dy),
                    screenWidth,
                    screenHeight
            );
        }

        @Override
        public void drawMinecraftItemTooltip(Object item, MinecraftTooltip fallback, int mouseX, int mouseY, int screenWidth, int screenHeight) {
            delegate.drawMinecraftItemTooltip(
                    item,
                    fallback,
                    Math.round(mouseX * scale + dx),
                    Math.round(mouseY * scale + dy),
                    screenWidth,
                    screenHeight
            );
        }

        @Override
        public void drawBufferedImage(BufferedImage image, float x, float y, float width, float height) {
            delegate.drawBufferedImage(image, x, y, width, height);
        }

        @Override
        public void drawPixelArt(BufferedImage image, float x, float y, float width, float height) {
            delegate.drawPixelArt(image, x, y, width, height);
        }

        @Override
        public void drawBufferedImage(Identifier id, float x, float y, float width, float height) {
            delegate.drawBufferedImage(id, x, y, width, height);
        }

        @Override
        public void drawPixelArt(Identifier id, float x, float y, float width, float height) {
            delegate.drawPixelArt(id, x, y, width, height);
        }

        @Override
        public boolean drawNativeTexture(Object texture, float x, float y, float width, float height, float u, float v, float regionWidth, float regionHeight, float textureWidth, float textureHeight) {
            // Position and size are mapped to screen space and rounded, so the texture gets a
            // screen rectangle of the scaled size; the texture-region arguments pass through
            // unscaled.
            return delegate.drawNativeTexture(
                    texture,
                    Math.round(x * scale + dx),
                    Math.round(y * scale + dy),
                    Math.round(width * scale),
                    Math.round(height * scale),
                    u,
                    v,
                    regionWidth,
                    regionHeight,
                    textureWidth,
                    textureHeight
            );
        }

        @Override
        public void drawInvertedRect(float x1, float y1, float x2, float y2) {
            delegate.drawInvertedRect(x1, y1, x2, y2);
        }

        @Override
        public void beginTextBatch() {
            // Text batching passes straight through, so batches opened by world widgets are shared
            // with the delegate.
            delegate.beginTextBatch();
        }

        @Override
        public void endTextBatch() {
            delegate.endTextBatch();
        }
    }
}
