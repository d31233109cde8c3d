/*
 * A collapsible panel docked to the left or right edge of a host screen. Its width eases toward a
 * target each frame, and it owns a Container for its widgets plus an optional header strip. Each
 * frame, update() advances the width animation, recomputes panel, header and container bounds from
 * the host size, then adds or removes the container from the host when the width crosses 1 pixel.
 * Input handlers forward to the container only while the panel is wider than 1 pixel. A
 * left-button press on the inner edge starts a resize, and mouseDragged turns that into a new
 * target width. onWidthChange runs whenever a frame moves the width by more than half a pixel.
 */
package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.UiHost;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.MouseCursor;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.HeaderBuilder;

public class SidePanel {
    private final UiHost host;
    private final String id;
    private final Container innerContainer;
    public enum Anchor { LEFT, RIGHT }

    private boolean visible = false;
    private int desiredWidth = 200;
    private float animatedWidth = 0;
    private boolean isResizing = false;
    private int minWidth = 80;
    /**
     * Cap on the panel width, as a percentage of the host width.
     */
    private final int maxWidthRatio = 70;
    private int yPos = 0;
    private int panelHeight;
    /**
     * Difference between the requested height and the host height, reapplied in
     * updateContainerBounds so the panel follows host resizes.
     */
    private int heightOffset;
    private boolean relativeToScreenHeight = false;
    private final Runnable onWidthChange;

    private HeaderBuilder header;
    private static final int HEADER_PADDING = 0;

    /**
     * Cached by updateContainerBounds and read by rendering, header layout and the hit tests, so
     * those see the bounds from the last update.
     */
    private int panelX, panelY, headerHeight;
    private Anchor anchor = Anchor.RIGHT;

    public SidePanel(UiHost host, String id, Runnable onWidthChange) {
        this.host = host;
        this.id = id;
        this.onWidthChange = onWidthChange != null ? onWidthChange : () -> {};
        // The host height can be 0 before layout, so the initial height is used instead.
        int baseHeight = host.getHeight() > 0 ? host.getHeight() : host.getInitialHeight();
        this.panelHeight = Math.max(0, baseHeight);
        this.innerContainer = new Container("SidePanel Container: " + id, 0, 0, 0, 0);
        innerContainer.visible = false;
        // With a known base height and heightOffset still 0, the panel tracks the full host
        // height.
        if (baseHeight > 0) this.relativeToScreenHeight = true;
    }

    public String id() {
        return id;
    }

    public SidePanel width(int width) {
        // Taking the larger of the current and initial width keeps the cap above zero before
        // layout. Example: host width 1000 gives a cap of 700, so width(900) yields 700, and
        // width(50) with minWidth 80 yields 80. minWidth wins if it exceeds the cap.
        int hostWidth = Math.max(host.getWidth(), host.getInitialWidth());
        desiredWidth = Math.max(minWidth, Math.min(width, hostWidth * maxWidthRatio / 100));
        return this;
    }

    public SidePanel minWidth(int minWidth) {
        this.minWidth = Math.max(0, minWidth);
        // Re-clamps the current target against the new minimum.
        return width(desiredWidth);
    }

    public SidePanel anchor(Anchor anchor) {
        this.anchor = anchor == null ? Anchor.RIGHT : anchor;
        return this;
    }

    public SidePanel left() {
        return anchor(Anchor.LEFT);
    }

    public SidePanel right() {
        return anchor(Anchor.RIGHT);
    }

    public SidePanel y(int y) {
        this.yPos = y;
        return this;
    }

    /**
     * Example: with host height 400, height(300) stores offset -100, so a later host height of 500
     * gives a panel height of 400.
     */
    public SidePanel height(int h) {
        this.panelHeight = Math.max(0, h);
        int baseHeight = host.getHeight() > 0 ? host.getHeight() : host.getInitialHeight();
        if (baseHeight > 0) {
            this.heightOffset = panelHeight - baseHeight;
            this.relativeToScreenHeight = true;
        } else {
            this.heightOffset = 0;
            this.relativeToScreenHeight = false;
        }
        return this;
    }

    public SidePanel show() {
        this.visible = true;
        return this;
    }

    public SidePanel hide() {
        this.visible = false;
        return this;
    }

    public void toggle() {
        this.visible = !visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getAnimatedWidth() {
        return animatedWidth;
    }

    public int getDesiredWidth() {
        // Reports 0 as soon as the panel is hidden, even while the closing animation still has
        // width, so callers see the target rather than the animated size.
        return visible ? desiredWidth : 0;
    }

    public boolean isLeftAnchored() {
        return anchor == Anchor.LEFT;
    }

    public Container container() {
        return innerContainer;
    }

    public SidePanel addWidget(AnimatedWidget... widget) {
        for (AnimatedWidget w : widget) innerContainer.addWidget(w);
        return this;
    }

    public SidePanel setHeader(HeaderBuilder header) {
        this.header = header;
        return this;
    }

    public void rebuildWidgets() {}

    public void renderHeader(IDrawContext context) {
        renderHeader(context, -1, -1);
    }

    public void renderHeader(IDrawContext context, int mouseX, int mouseY) {
        // Checked before the header early return, so the resize cursor shows even on panels
        // without a header.
        if (animatedWidth > 1 && (isResizing || isMouseOverResizeHandle(mouseX, mouseY))) {
            MouseCursor.reportResizeMode(MouseCursor.ResizeMode.HORIZONTAL, Integer.MAX_VALUE);
        }

        if (header == null || !header.visible || animatedWidth <= 1) return;
        int innerBackgroundColor = ThemeManager.getColor(ThemeColor.innerBackground);
        int innerBorderColor = ThemeManager.getColor(ThemeColor.innerBorder);

        // Header background, then one-pixel border lines on the top, bottom, left and right, all
        // at the bounds cached by the last updateContainerBounds.
        context.fill(panelX, panelY, panelX + (int) animatedWidth, panelY + headerHeight, innerBackgroundColor);
        context.fill(panelX, panelY, panelX + (int) animatedWidth, panelY + 1, innerBorderColor);
        context.fill(panelX, panelY + headerHeight - 1, panelX + (int) animatedWidth, panelY + headerHeight, innerBorderColor);
        context.fill(panelX, panelY, panelX + 1, panelY + headerHeight, innerBorderColor);
        context.fill(panelX + (int) animatedWidth - 1, panelY, panelX + (int) animatedWidth, panelY + headerHeight, innerBorderColor);
    }

    private void updateAnimation() {
        float targetWidth = visible ? desiredWidth : 0.0f;
        float previousWidth = animatedWidth;

        // Exponential easing: each frame closes a fraction speed × deltaTime of the remaining gap.
        // Example: from 0 toward 200 with a factor of 0.25 gives 50, then 87.5, then 115.6.
        animatedWidth = Config.animationsEnabled
                ? (animatedWidth + (targetWidth - animatedWidth) * Config.globalExpandSpeed * Config.deltaTime)
                : targetWidth;

        // Snapping within half a pixel lets the animation end exactly on the target instead of
        // approaching it forever.
        if (Math.abs(animatedWidth - targetWidth) < 0.5f) animatedWidth = targetWidth;
        // The callback fires only on visible movement, so settled frames do not trigger it.
        if (Math.abs(previousWidth - animatedWidth) > 0.5f) onWidthChange.run();
    }

    public void updateContainerBounds() {
        if (relativeToScreenHeight) {
            panelHeight = host.getHeight() + heightOffset;
        }
        // A right-anchored panel's left edge is the host width minus the current width, so it
        // slides in from the right edge as it grows.
        panelX = anchor == Anchor.LEFT ? 0 : (host.getWidth() - (int) animatedWidth);
        panelY = yPos;
        int maxVisibleHeight = Math.max(0, host.getHeight() - panelY);
        // Keeps the panel from extending below the host. Example: host height 400 with yPos 50
        // allows at most 350. Without relative height, the clamped value is kept and can only
        // shrink.
        panelHeight = Math.clamp(panelHeight, 0, maxVisibleHeight);
        headerHeight = (header != null && header.visible) ? header.headerSize : 0;
        int containerY = panelY + headerHeight + (header == null ? 0 : HEADER_PADDING);
        int containerHeight = Math.max(0, panelHeight - headerHeight - HEADER_PADDING);

        innerContainer.setPosition(panelX, containerY);
        innerContainer.size((int) animatedWidth, containerHeight);

        if (header != null && header.visible) {
            updateHeaderButtonPositions();
        }
    }

    /**
     * Left buttons are packed from the left edge and right buttons from the right edge inward,
     * with 5-pixel gaps. Hidden buttons are skipped, and each button is centred vertically in the
     * header.
     */
    private void updateHeaderButtonPositions() {
        int gap = 5;
        int leftX = panelX + gap;
        for (AnimatedWidget button : header.leftButtons) {
            if (!button.visible) continue;
            button.setPosition(leftX, panelY + (headerHeight - button.getHeight()) / 2);
            leftX += button.getWidth() + gap;
        }

        // Example: panelX 800, width 200, right buttons 16 and 20 wide: the first is placed at 979
        // and the second at 954.
        int rightX = panelX + (int) animatedWidth - gap;
        for (AnimatedWidget button : header.rightButtons) {
            if (!button.visible) continue;
            rightX -= button.getWidth();
            button.setPosition(rightX, panelY + (headerHeight - button.getHeight()) / 2);
            rightX -= gap;
        }
    }

    private boolean isMouseOverResizeHandle(double mouseX, double mouseY) {
        // The handle is the edge facing the screen: the right edge for a left anchor, one pixel
        // left of the panel for a right anchor. A hit is within 5 pixels horizontally, across the
        // panel's height.
        int resizeHandleX = anchor == Anchor.LEFT ? panelX + (int) animatedWidth : panelX - 1;
        return Math.abs(mouseX - resizeHandleX) < 5 && mouseY >= panelY && mouseY <= panelY + panelHeight;
    }

    public void update() {
        // Animation runs before bounds so the container is sized for this frame's width before it
        // is added to the host.
        updateAnimation();
        updateContainerBounds();

        // Three cases: the panel just opened (attach the container and build the header), just
        // closed (detach it and clear the header widgets), or stays open (only reposition header
        // buttons).
        if (animatedWidth > 1 && !innerContainer.visible) {
            host.addDrawableChild(innerContainer);
            innerContainer.visible = true;
            if (header != null && header.visible) header.build();
        } else if (animatedWidth <= 1 && innerContainer.visible) {
            host.remove(innerContainer);
            innerContainer.visible = false;
            if (header != null) header.clearHeaderWidgets();
        } else if (animatedWidth > 1 && header != null && header.visible) {
            header.updateButtonPositions();
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (animatedWidth > 1) {
            // An expanded dropdown gets the click before the resize handle and bounds checks, so
            // those cannot take a click meant for it.
            if (innerContainer.mouseClickedExpandedDropdown(mouseX, mouseY, button)) return true;

            if (isMouseOverResizeHandle(mouseX, mouseY) && button == 0) {
                isResizing = true;
                MouseCursor.reportResizeMode(MouseCursor.ResizeMode.HORIZONTAL, Integer.MAX_VALUE);
                return true;
            }

            if (isMouseOver(mouseX, mouseY)) return innerContainer.mouseClicked(mouseX, mouseY, button);
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ending a resize is consumed even if the panel has since collapsed.
        if (button == 0 && isResizing) {
            isResizing = false;
            return true;
        } else if (animatedWidth > 1) {
            return innerContainer.mouseReleased(mouseX, mouseY, button);
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isResizing && button == 0) {
            // Left anchor: distance from the panel's left edge to the pointer. Right anchor:
            // distance from the pointer to the host's right edge. Example: host width 1000 with
            // the mouse at 700 gives 300, within the 700 cap.
            int newWidth = anchor == Anchor.LEFT
                    ? (int) mouseX - panelX
                    : host.getWidth() - (int) mouseX;
            desiredWidth = Math.max(minWidth, Math.min(newWidth, host.getWidth() * maxWidthRatio / 100));
            return true;
        }
        if (animatedWidth > 1) return innerContainer.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        if (animatedWidth > 1 && isMouseOver(mouseX, mouseY))
            return innerContainer.mouseScrolled((int) mouseX, (int) mouseY, verticalAmount);
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (animatedWidth > 1) return innerContainer.keyPressed(keyCode, scanCode, modifiers);
        return false;
    }

    public boolean charTyped(char chr, int modifiers) {
        if (animatedWidth > 1) return innerContainer.charTyped(chr, modifiers);
        return false;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // Bounds are inclusive on all four sides, and a collapsed panel never reports a hit.
        return animatedWidth > 1 && mouseX >= panelX && mouseX <= panelX + (int) animatedWidth &&
                mouseY >= panelY && mouseY <= panelY + panelHeight;
    }
}
