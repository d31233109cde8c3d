/*
 * Shows a popup grid of live window previews next to a taskbar button and lets a click restore one
 * of them. showFor copies the window list, sizes the grid to at most four columns, and places the
 * popup above the anchor, or below it when there is no room. tick closes the popup after a short
 * grace period once the mouse is over neither the popup nor the anchor. drawContent and
 * mouseClicked use the same cell geometry, so each drawn preview matches its click area.
 */
package beldavex.rescreen.ui.desktop;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

public class DesktopWindowThumbnailsWidget extends AnimatedWidget {

    /**
     * A cell is a THUMB_W by THUMB_H preview with a TITLE_H title strip below it; cells are GAP
     * apart inside a PAD border.
     */
    private static final int PAD = 6;
    private static final int GAP = 8;
    private static final int TITLE_H = 14;
    private static final int THUMB_W = 160;
    private static final int THUMB_H = 92; // 16:9-ish
    private static final int MAX_PER_ROW = 4;

    private final List<ScreenWindowWidget> windows = new ArrayList<>();
    private DesktopWindowsOverlay overlay;

    /**
     * Anchor rectangle of the button the popup was opened for; tick also treats it as hover area
     * that keeps the popup open.
     */
    private int anchorX, anchorY, anchorW, anchorH;

    /**
     * Time the mouse has spent away from both the popup and the anchor, accumulated from
     * Config.deltaTime.
     */
    private float closeTimer = 0f;

    /**
     * Starts hidden and inactive; only showFor makes it visible.
     */
    public DesktopWindowThumbnailsWidget() {
        super(0, 0, 10, 10, "");
        setCursorHoverReactive(true);
        setPriority(1000);
        setLayer(1800);
        enableHoverColors = false;
        animateElevation = false;
        entranceAnimationEnabled = false;
        visible = false;
        active = false;
    }

    /**
     * Both flags are set together by showFor and cleared together by hide.
     */
    public boolean isShowing() {
        return visible && active;
    }

    /**
     * Also drops the window list and overlay reference, so a hidden popup keeps no window
     * references.
     */
    public void hide() {
        windows.clear();
        overlay = null;
        visible = false;
        active = false;
        closeTimer = 0f;
    }

    /**
     * Example with five windows: cols 4 and rows 2, so the width is 6+640+24+6 = 676 and the
     * height is 6+212+8+6 = 232.
     */
    public void showFor(int anchorX, int anchorY, int anchorW, int anchorH, List<ScreenWindowWidget> windows, DesktopWindowsOverlay overlay) {
        this.overlay = overlay;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorW = anchorW;
        this.anchorH = anchorH;
        this.closeTimer = 0f;

        this.windows.clear();
        if (windows != null) this.windows.addAll(windows);

        // An empty or null list hides the popup instead of showing an empty frame.
        if (this.windows.isEmpty()) {
            hide();
            return;
        }

        int cols = Math.min(MAX_PER_ROW, this.windows.size());
        int rows = (int) Math.ceil(this.windows.size() / (double) cols);

        int w = PAD + cols * THUMB_W + (cols - 1) * GAP + PAD;
        int h = PAD + rows * (TITLE_H + THUMB_H) + (rows - 1) * GAP + PAD;

        int screenW = ScreenManager.getInstance().getScaledWidth();
        int screenH = ScreenManager.getInstance().getScaledHeight();

        int x = anchorX + anchorW / 2 - w / 2;
        // Centers on the anchor, then clamps between 4 and screenW - w - 4; when the popup is
        // wider than the screen it is pinned at 4.
        x = Math.max(4, Math.min(x, Math.max(4, screenW - w - 4)));

        int aboveY = anchorY - h - 6;
        int belowY = anchorY + anchorH + 6;
        // Above is preferred. For example, with anchorY 2 and height 232, aboveY is -236, so it
        // goes below at 2+18+6 = 26, limited to screenH - h - 4 but never under 4.
        int y = (aboveY >= 4) ? aboveY : Math.min(Math.max(4, belowY), Math.max(4, screenH - h - 4));

        setPosition(x, y);
        setSize(w, h);

        visible = true;
        active = true;
        resetEntranceAnimation();
    }

    @Override
    public void tick() {
        super.tick();
        if (!isShowing()) return;

        int mx = ScreenManager.getInstance().getMouseX();
        int my = ScreenManager.getInstance().getMouseY();
        boolean overPopup = isMouseOver(mx, my);
        // Half-open bounds, the same as a cell hit test.
        boolean overAnchor = mx >= anchorX && mx < anchorX + anchorW && my >= anchorY && my < anchorY + anchorH;
        if (overPopup || overAnchor) {
            closeTimer = 0f;
            return;
        }

        // The timer resets whenever the mouse returns, so only continuous time away counts toward
        // the 0.18 limit.
        closeTimer += Config.deltaTime;
        // Small grace period to allow diagonal mouse movement toward the taskbar button into the popup.
        if (closeTimer > 0.18f) {
            hide();
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int text = ThemeManager.getColor(ThemeColor.text);

        int cols = Math.min(MAX_PER_ROW, windows.size());
        int idx = 0;
        // The inner index check ends the loop when the windows run out; 100 only caps the row
        // count.
        for (int row = 0; row < 100 && idx < windows.size(); row++) {
            for (int col = 0; col < cols && idx < windows.size(); col++) {
                ScreenWindowWidget w = windows.get(idx++);

                int cellX = getX() + PAD + col * (THUMB_W + GAP);
                int cellY = getY() + PAD + row * (TITLE_H + THUMB_H + GAP);

                // The title sits 2 pixels under the preview, inside the TITLE_H strip.
                int titleY = cellY + THUMB_H + 2;

                // A null entry still takes up a cell, showing the title "Window" and no preview.
                String title = (w != null) ? w.getTitle() : "Window";
                ctx.drawText(title, cellX + 2, titleY, text, Config.shadow);

                if (w != null) {
                    w.renderPreview(ctx, cellX, cellY, THUMB_W, THUMB_H);
                }
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isShowing()) return false;
        // A click outside closes the popup and returns false, leaving the click unconsumed.
        if (!isMouseOver(mouseX, mouseY)) {
            hide();
            return false;
        }
        // Clicks with any button other than 0 inside the popup are consumed without action.
        if (button != 0) return true;

        int cols = Math.min(MAX_PER_ROW, windows.size());
        int idx = 0;
        for (int row = 0; row < 100 && idx < windows.size(); row++) {
            for (int col = 0; col < cols && idx < windows.size(); col++) {
                ScreenWindowWidget w = windows.get(idx++);

                int cellX = getX() + PAD + col * (THUMB_W + GAP);
                int cellY = getY() + PAD + row * (TITLE_H + THUMB_H + GAP);

                int cellW = THUMB_W;
                // The hit area covers the preview and its title strip, so clicking a title also
                // restores that window.
                int cellH = TITLE_H + THUMB_H;

                boolean inside = mouseX >= cellX && mouseX < cellX + cellW
                        && mouseY >= cellY && mouseY < cellY + cellH;

                if (inside && w != null) {
                    if (overlay != null) overlay.restoreWindow(w);
                    hide();
                    return true;
                }
            }
        }

        // Clicks on padding or gaps are consumed but change nothing.
        return true;
    }
}
