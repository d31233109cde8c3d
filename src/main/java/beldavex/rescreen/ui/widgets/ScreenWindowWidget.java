/*
 * Runs one Screen inside a desktop-style window with a title bar holding close, maximize and
 * minimize buttons, and passes rendering and input to that screen in content-local coordinates.
 * Every change of bounds goes through animateToBounds or animateFromBoundsTo, which set target
 * bounds on the AnimatedWidget base. tick then calls finishLayoutAnimation once the animated
 * values settle, and that call applies any pending minimize or close and resizes the hosted
 * screen. The mouse handlers and these transitions share the minimized, maximized,
 * snapped/snapState and fakeSuperScreen flags and the stored restore bounds. Each call into the
 * screen is wrapped so that ScreenManager.currentScreen points at the hosted screen while it runs.
 * The two nested draw contexts shift, and for previews also scale, scissor and tooltip coordinates
 * so the screen can draw as if it sat at the origin.
 */
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.game.tooltip.MinecraftTooltip;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.IMatrixStack;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.MouseCursor;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.desktop.DesktopTaskbarHelper;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.screens.PopupOverlay;
import beldavex.rescreen.util.Identifier;

public class ScreenWindowWidget extends AnimatedWidget {
    private static final int TITLE_HEIGHT = 16;
    private static final int TITLE_PADDING = 6;
    private static final int BUTTON_W = 12;
    private static final int BUTTON_H = 8;
    private static final int BUTTON_PAD = 2;
    /**
     * Edge handles lie outside the window: a band this many pixels wide beyond each side starts a
     * side resize.
     */
    private static final int RESIZE_HANDLE_SIZE = 7;
    /**
     * Corner handles use a wider band than the sides, and both axes must fall inside it, so a
     * diagonal grab gets 14 px of slack on each axis.
     */
    private static final int CORNER_RESIZE_HANDLE_SIZE = 14;
    /**
     * On drag release, a cursor within this many pixels of a work-area edge triggers a snap.
     */
    private static final int SNAP_MARGIN = 10;
    /**
     * Used as the lowest allowed top edge offset: the window top may go no lower than the
     * work-area bottom minus 26, so the 16 px title bar plus 10 px stay on screen.
     */
    private static final int MIN_VISIBLE_TITLE = TITLE_HEIGHT + 10;
    /**
     * Horizontal clamping keeps at least 40 px of the window inside the scaled screen width on
     * either side.
     */
    private static final int MIN_VISIBLE_SIDE = 40;
    /**
     * Drag and resize moves are ignored while the cursor is more than 80 px outside the scaled
     * screen, so the window stops following it.
     */
    private static final int INTERACTION_BOUNDS_MARGIN = 80;
    /**
     * Shift-drag and shift-resize round to multiples of 10; for example 234 becomes 230 and 235
     * becomes 240.
     */
    private static final int GRID_SIZE = 10;
    private static final int ANIMATION_TARGET_SIZE = TITLE_HEIGHT;
    /**
     * Floor for the stable content size used by previews, so a tiny or collapsed window still
     * previews at 40x40 or more.
     */
    private static final int PREVIEW_MIN_CONTENT = 40;
    /**
     * Minimize targets sit 40 px below their anchor, so the shrinking window keeps sliding down
     * past the taskbar slot.
     */
    private static final int MINIMIZE_OVERSHOOT = 40;
    /**
     * Two left clicks on the title bar within 320 ms and 4 px of each other count as a double
     * click and toggle maximize.
     */
    private static final int DOUBLE_CLICK_MS = 320;
    private static final int DOUBLE_CLICK_DISTANCE = 4;
    /**
     * A free window is at most the work-area width minus 20% on each side; a 1000 px work area
     * allows 600 px.
     */
    private static final float NORMAL_WINDOW_SIDE_MARGIN_RATIO = 0.2f;

    private Screen screen;
    private String title;
    private final String appId;

    private final AnimatedButton closeButton;
    private final AnimatedButton minimizeButton;
    private final AnimatedButton maximizeButton;

    private Runnable onClose;

    /**
     * isDragging is set on a left press in the title bar, but the window only moves once
     * dragPrepare has been cleared by at least 1 px of cursor travel from dragStart.
     */
    private boolean isDragging = false;
    /**
     * Offset from the window's top-left corner to the grab point, so the window keeps its position
     * relative to the cursor while it is dragged.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private boolean dragPrepare;
    private int dragStartX;
    private int dragStartY;

    private boolean isResizing = false;
    /**
     * Edge code from getResizeEdge: 1 left, 2 right, 3 top, 4 bottom, 5 bottom-right, 6
     * bottom-left, 7 top-right, 8 top-left, 0 none.
     */
    private int resizeEdge = 0;
    /**
     * Cursor and window bounds captured at press time; every drag step computes the new bounds
     * from these, not from the previous step.
     */
    private int resizeStartX;
    private int resizeStartY;
    private int resizeOriginX;
    private int resizeOriginY;
    private int resizeOriginW;
    private int resizeOriginH;

    private boolean minimized = false;
    private boolean maximized = false;
    /**
     * When set, the window covers the whole scaled screen with no title bar, and resizing,
     * snapping and title-bar clicks are disabled.
     */
    private boolean fakeSuperScreen = false;
    /**
     * Only toggled (by a middle click on the title bar) and shown as a " *" suffix on the title
     * within this class.
     */
    private boolean pinnedInGame = false;
    private boolean snapped = false;
    /**
     * Kept apart from snapped and maximized so that a minimized window remembers which layout to
     * return to when it is restored.
     */
    private SnapState snapState = SnapState.NONE;
    /**
     * True from animateToBounds until finishLayoutAnimation; while set, clampToScreen does nothing
     * and tryStartOpenAnimation waits.
     */
    private boolean layoutAnimating = false;
    /**
     * Set by a minimize animation; finishLayoutAnimation turns it into the hidden, inactive
     * minimized state.
     */
    private boolean pendingMinimize = false;
    private boolean minimizeAnimating = false;
    /**
     * Set by close; finishLayoutAnimation turns it into finalizeClose once the shrink toward the
     * close button ends.
     */
    private boolean pendingClose = false;
    private boolean closingAnimating = false;
    /**
     * Open animation requested but not started yet, because the window was busy animating,
     * minimized or hidden.
     */
    private boolean openAnimationPending = false;
    /**
     * Taskbar slot bounds used as the minimize target and as the start of an anchored open
     * animation; the size fields are always at least 1.
     */
    private boolean hasTaskbarAnchor = false;
    private int taskbarAnchorX;
    private int taskbarAnchorY;
    private int taskbarAnchorW;
    private int taskbarAnchorH;
    /**
     * Content size the screen was last laid out at, or -1 when unknown; previews draw at this
     * size, so they keep their shape while the window shrinks.
     */
    private int stableContentW = -1;
    private int stableContentH = -1;
    private boolean openingAnimating = false;
    /**
     * Width at the start and end of the current layout animation; drawContent uses them to fade
     * the title text as the width shrinks.
     */
    private int animationStartW, animationStartH;
    private int animationTargetW, animationTargetH;
    /**
     * A copy-on-write list, so iteration in setMinimized works on a snapshot and listeners may be
     * added meanwhile without a ConcurrentModificationException.
     */
    private final List<BiConsumer<ScreenWindowWidget, Boolean>> onMinimizedChanged = new CopyOnWriteArrayList<>();
    /**
     * Free-layout bounds saved before a maximize, snap or minimize, and used to return to that
     * layout.
     */
    private int restoreX;
    private int restoreY;
    private int restoreW;
    private int restoreH;
    /**
     * A separate snapshot for fake-super-screen mode, so entering and leaving it does not
     * overwrite the normal restore bounds.
     */
    private int fakeSuperRestoreX;
    private int fakeSuperRestoreY;
    private int fakeSuperRestoreW;
    private int fakeSuperRestoreH;
    private boolean fakeSuperRestoreMaximized;
    private boolean fakeSuperRestoreSnapped;
    private SnapState fakeSuperRestoreSnapState = SnapState.NONE;

    /**
     * Enforced only by edge resizing in mouseDragged; snapping, maximizing and desktop resizes may
     * produce smaller windows.
     */
    private int minWidth = 260;
    private int minHeight = 160;

    private Widget focusedWidget;
    /**
     * -1 forces the first updateChildSize after init to send a resize, because no real content
     * size equals -1.
     */
    private int lastContentW = -1;
    private int lastContentH = -1;
    private boolean initialized = false;

    /**
     * Tracks which button started an interaction and whether it began in the content area, so the
     * matching release and drags reach the same target even after the cursor leaves the window.
     */
    private boolean mouseCaptured = false;
    private int mouseCapturedButton = -1;
    private boolean mouseCapturedInContent = false;

    /**
     * Time and position of the last title-bar left click, used for double-click detection; a time
     * of 0 means none is pending.
     */
    private long lastTitleClickTime;
    private double lastTitleClickX;
    private double lastTitleClickY;

    /**
     * Window with no app id.
     */
    public ScreenWindowWidget(Screen screen) {
        this(screen, null);
    }

    /**
     * The base widget starts at 520x300 at the origin and is then centered in the work area; the
     * base animation features are switched off, so bounds animate only through animateToBounds.
     */
    public ScreenWindowWidget(Screen screen, String appId) {
        super(0, 0, 520, 300, "");
        this.screen = screen;
        this.appId = appId;
        this.title = getDefaultTitle(screen);
        this.animateLayout = false;
        this.enableHoverColors = false;
        this.animateElevation = false;
        this.entranceAnimationEnabled = false;
        this.flat = false;
        this.roundedCorners = false;
        this.setLayer(500);
        this.setPriority(9);

        Accent danger = ThemeManager.getAccent("danger");
        Accent nice = ThemeManager.getAccent("nice");
        Accent calm = ThemeManager.getAccent("calm");

        // Each button calls straight into the window: close, toggle minimized, toggle maximize.
        this.closeButton = new AnimatedButton.Builder().onClick(this::close).accentType(danger).animateElevation(false).size(BUTTON_W, BUTTON_H).hint("Close").build();
        this.minimizeButton = new AnimatedButton.Builder().onClick(() -> setMinimized(!minimized)).accentType(calm).animateElevation(false).size(BUTTON_W, BUTTON_H).hint("Minimize").build();
        this.maximizeButton = new AnimatedButton.Builder().onClick(this::toggleMaximize).accentType(nice).animateElevation(false).size(BUTTON_W, BUTTON_H).hint("Maximize").build();

        // Centering uses the 520x300 size set above, so it must run after the super call.
        centerOnScreen();
    }

    public Screen getScreen() {
        return screen;
    }

    public String getAppId() {
        return appId;
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPinnedInGame() {
        return pinnedInGame;
    }

    public void setPinnedInGame(boolean pinnedInGame) {
        this.pinnedInGame = pinnedInGame;
    }

    public void togglePinnedInGame() {
        setPinnedInGame(!pinnedInGame);
    }

    /**
     * Swapping screens clears the popups owned by the old screen and calls its removed hook before
     * switching. Snap and maximize flags are cleared, but the current bounds are left unchanged.
     * initialized becomes false, so the new screen gets its init on the next draw or preview, and
     * the -1 sizes force a resize after that.
     */
    public void setScreen(Screen screen) {
        if (this.screen == screen) return;
        PopupOverlay popupOverlay = ScreenManager.getInstance().peekPopupOverlay();
        if (this.screen != null) {
            if (popupOverlay != null) {
                popupOverlay.clearOwnedPopups(this.screen);
            }
            this.screen.removed();
        }
        this.screen = screen;
        this.title = getDefaultTitle(screen);
        this.initialized = false;
        this.focusedWidget = null;
        this.snapState = SnapState.NONE;
        this.snapped = false;
        this.maximized = false;
        this.stableContentW = -1;
        this.stableContentH = -1;
        this.lastContentW = -1;
        this.lastContentH = -1;
        if (this.screen != null) {
            this.screen.setFocusedWidget(null);
        }
        updateChildSize();
    }

    public boolean isMinimized() {
        return minimized;
    }

    /**
     * Asks every DesktopTaskbarHelper registered on the desktop overlay to update the anchor for
     * this window; with no overlay nothing changes and any earlier anchor stays.
     */
    public void updateTaskbarAnchorFromOverlay() {
        DesktopWindowsOverlay overlay = ScreenManager.getInstance().getDesktopWindowsOverlay();
        if (overlay == null) {
            return;
        }
        for (DesktopWindowsOverlay.DesktopWindowListener listener : overlay.getListeners()) {
            if (listener instanceof DesktopTaskbarHelper helper) {
                helper.updateAnchorForWindow(this);
            }
        }
    }

    /**
     * Null listeners are dropped; each listener receives this window and the new minimized value.
     */
    public void addOnMinimizedChanged(BiConsumer<ScreenWindowWidget, Boolean> listener) {
        if (listener == null) return;
        onMinimizedChanged.add(listener);
    }

    /**
     * Restore bounds are saved only from free layout, so the half or full work-area bounds of a
     * snapped or maximized window never become the size to return to. Minimizing records the
     * stable content size first, before the shrink, then cancels drags and focus and animates
     * toward the taskbar; hiding happens when that animation finishes. Restoring uses snapState to
     * pick maximized, snapped or clamped free bounds.
     */
    public void setMinimized(boolean minimized) {
        if (this.minimized == minimized) return;
        if (!maximized && !snapped && !this.minimized) {
            storeRestoreBounds();
        }
        this.minimized = minimized;
        if (this.minimized) {
            updateTaskbarAnchorFromOverlay();
            // Taken before animating, while the window still has its full size, so previews of the
            // minimized window keep showing the last real layout.
            stableContentW = Math.max(PREVIEW_MIN_CONTENT, getContentWidth());
            stableContentH = Math.max(PREVIEW_MIN_CONTENT, getContentHeight());
            active = false;
            isDragging = false;
            isResizing = false;
            mouseCaptured = false;
            mouseCapturedButton = -1;
            mouseCapturedInContent = false;
            setFocusedWidget(null);
            if (screen != null) {
                // Focus is cleared inside the screen with it set as current, so the screen's own
                // focus handling sees the right current screen.
                withScreenAsCurrent(() -> screen.setFocusedWidget(null));
            }
            minimizeAnimating = true;
            animateToBounds(getMinimizeTargetBounds(), true);
        } else {
            // visible must be set again here, because a finished minimize animation hid the
            // window.
            visible = true;
            active = true;
            minimizeAnimating = false;
            pendingMinimize = false;
            if (snapState == SnapState.MAXIMIZED) {
                maximized = true;
                snapped = false;
                animateToBounds(getSnapBounds(ScreenManager.getInstance().getDesktopWorkArea(), snapState), false);
            } else if (snapState != SnapState.NONE) {
                maximized = false;
                snapped = true;
                animateToBounds(getSnapBounds(ScreenManager.getInstance().getDesktopWorkArea(), snapState), false);
            } else {
                maximized = false;
                snapped = false;
                // Clamped because the work area may have changed while the window was minimized;
                // for example the width is capped by getMaxNormalWidth.
                animateToBounds(clampBounds(restoreX, restoreY, restoreW, restoreH), false);
            }
        }
        // A failing listener is swallowed, so it cannot stop the others or undo the state change
        // already made.
        for (BiConsumer<ScreenWindowWidget, Boolean> listener : onMinimizedChanged) {
            try {
                listener.accept(this, this.minimized);
            } catch (Exception ignored) {
            }
        }
    }

    public void restore() {
        setMinimized(false);
    }

    /**
     * Fits the stable content size into the box, keeping its aspect ratio, and centers it. For
     * example, 400x200 content in a 100x100 box gives scale min(0.25, 0.5) = 0.25, a 100x50 image,
     * and oy = y + 25. The mouse is passed as -9999 so nothing in the preview shows hover.
     */
    public void renderPreview(IDrawContext ctx, int x, int y, int width, int height) {
        if (screen == null) return;
        // A preview can be the first thing drawn for this window, so init has to happen here too.
        ensureInitialized();
        int srcW = Math.max(PREVIEW_MIN_CONTENT, getStableContentWidth());
        int srcH = Math.max(PREVIEW_MIN_CONTENT, getStableContentHeight());
        float scale = Math.min((float) width / srcW, (float) height / srcH);
        // Returns when the box has zero or negative size.
        if (scale <= 0f) return;
        float renderW = srcW * scale;
        float renderH = srcH * scale;
        int ox = x + Math.round((width - renderW) / 2f);
        int oy = y + Math.round((height - renderH) / 2f);
        ctx.pushScissorState();
        ctx.enableScissor(x, y, x + width, y + height);
        ctx.getMatrices().push();
        ctx.getMatrices().translate(ox, oy, 0);
        ctx.getMatrices().scale(scale, scale, 1f);
        // The matrix stack already scales and translates drawing, but scissor coordinates are
        // absolute, so the wrapper maps them with the same scale and offset.
        IDrawContext wrapped = new ScaledScissorOffsetDrawContext(ctx, ox, oy, scale);
        withScreenAsCurrent(() -> screen.renderHandler(wrapped, -9999, -9999, Config.deltaTime));
        ctx.getMatrices().pop();
        ctx.disableScissor();
        ctx.popScissorState();
    }

    /**
     * A null or blank app title falls back to "Window" or to the screen's class simple name.
     */
    private String getDefaultTitle(Screen screen) {
        if (screen == null) return "Window";
        String t = screen.getDesktopAppTitle();
        if (t != null && !t.isBlank()) return t;
        return screen.getClass().getSimpleName();
    }

    /**
     * Centers the window horizontally and places it one fifth of the way down the free vertical
     * space; a 500 px tall area and a 300 px window give y = area.y + 40. The max with 0 keeps a
     * window larger than the area at its top-left corner.
     */
    private void centerOnScreen() {
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int x = area.x() + Math.max(0, (area.width() - getWidth()) / 2);
        int y = area.y() + Math.max(0, (area.height() - getHeight()) / 5);
        setPosition(x, y);
    }

    public void ensureInitialized() {
        if (initialized) return;
        // init lays the screen out for the content size; resize (and so updatePositions) comes only after it
        int cw = getLayoutContentWidth();
        int ch = getLayoutContentHeight();
        if (cw > 0 && ch > 0) {
            screen.width = cw;
            screen.height = ch;
        }
        withScreenAsCurrent(() -> {
            // onDisplayed runs before init, and both run with this screen as current.
            screen.onDisplayed();
            screen.init();
        });
        initialized = true;
        // lastContent is still -1, so this sends the first resize and relays out tabs for a
        // ReScreen.
        updateChildSize();
    }

    /**
     * Resizes the hosted screen to the current layout content size unless the window is settled as
     * minimized or is animating a minimize or close. In those cases the screen keeps its last
     * layout, so the shrinking window does not push it through tiny sizes.
     */
    private void updateChildSize() {
        if (!initialized) return; // until ensureInitialized the screen only takes the size (no resize before its init)
        int cw = getLayoutContentWidth();
        int ch = getLayoutContentHeight();
        if (cw <= 0 || ch <= 0) return;
        // A fully minimized window is hidden, so its layout is left as it was and restored on the
        // next visible size change.
        if (minimized && !minimizeAnimating) {
            return;
        }
        if (shouldFreezeContentLayout()) {
            // Fills in a stable size only when none is known, so previews still have a source
            // size.
            if (stableContentW <= 0 || stableContentH <= 0) {
                stableContentW = Math.max(PREVIEW_MIN_CONTENT, cw);
                stableContentH = Math.max(PREVIEW_MIN_CONTENT, ch);
            }
            return;
        }
        // Does the actual size update.
        updateChildSizeOnly();
        if (cw > 0 && ch > 0) {
            stableContentW = Math.max(PREVIEW_MIN_CONTENT, cw);
            stableContentH = Math.max(PREVIEW_MIN_CONTENT, ch);
        }
        if (cw != lastContentW || ch != lastContentH) {
            withScreenAsCurrent(() -> screen.resize(cw, ch));
            lastContentW = cw;
            lastContentH = ch;
            onContentResize();
        }
    }

    /**
     * Same resize as updateChildSize but without the minimize and close freeze, for callers that
     * have just set real bounds. The screen's resize is sent only when the size differs from the
     * last one sent, so repeated calls are cheap.
     */
    private void updateChildSizeOnly() {
        if (!initialized) return;
        int cw = getLayoutContentWidth();
        int ch = getLayoutContentHeight();
        if (cw <= 0 || ch <= 0) return;
        stableContentW = Math.max(PREVIEW_MIN_CONTENT, cw);
        stableContentH = Math.max(PREVIEW_MIN_CONTENT, ch);
        if (cw == lastContentW && ch == lastContentH) return;
        withScreenAsCurrent(() -> screen.resize(cw, ch));
        lastContentW = cw;
        lastContentH = ch;
        onContentResize();
    }

    /**
     * A ReScreen with tabs needs its tab layout redone after every content resize.
     */
    private void onContentResize() {
        if (screen instanceof ReScreen rs && rs.tabsManager != null) {
            rs.tabsManager.updateLayout();
        }
    }

    /**
     * True while the window shrinks toward the taskbar or the close button.
     */
    private boolean shouldFreezeContentLayout() {
        return minimizeAnimating || closingAnimating;
    }

    public int getContentX() {
        return getX();
    }

    /**
     * The content starts right below the title bar, which is 0 px tall in fake-super-screen mode,
     * and spans the full window width.
     */
    public int getContentY() {
        return getY() + getTitleBarHeight();
    }

    public int getContentWidth() {
        return getWidth();
    }

    public int getContentHeight() {
        // Floored at 0 for windows shorter than the title bar, such as the 16 to 18 px minimize
        // target.
        return Math.max(0, getHeight() - getTitleBarHeight());
    }

    /**
     * During a pending or running open animation the window's current width is the small animated
     * one, so the layout uses the rounded targetWidth, which finishLayoutAnimation will apply, and
     * never less than 1.
     */
    private int getLayoutContentWidth() {
        if (!openingAnimating && !openAnimationPending) {
            return getContentWidth();
        }
        return Math.max(1, Math.round(targetWidth));
    }

    private int getLayoutContentHeight() {
        if (!openingAnimating && !openAnimationPending) {
            return getContentHeight();
        }
        // Target height minus the title bar, floored at 0.
        return Math.max(0, Math.round(targetHeight) - getTitleBarHeight());
    }

    private int getTitleBarHeight() {
        return fakeSuperScreen ? 0 : TITLE_HEIGHT;
    }

    /**
     * Falls back to the live content size, floored at 40, while no stable size has been recorded.
     */
    private int getStableContentWidth() {
        if (stableContentW <= 0) {
            return Math.max(PREVIEW_MIN_CONTENT, getContentWidth());
        }
        return stableContentW;
    }

    private int getStableContentHeight() {
        if (stableContentH <= 0) {
            return Math.max(PREVIEW_MIN_CONTENT, getContentHeight());
        }
        return stableContentH;
    }

    /**
     * Edges are inclusive; always false in fake-super-screen mode because the bar has no height.
     */
    private boolean isInTitleBar(double mouseX, double mouseY) {
        int titleBarHeight = getTitleBarHeight();
        return titleBarHeight > 0 && mouseX >= getX() && mouseX <= getX() + getWidth() && mouseY >= getY() && mouseY <= getY() + titleBarHeight;
    }

    private void storeRestoreBounds() {
        restoreX = getX();
        restoreY = getY();
        restoreW = getWidth();
        restoreH = getHeight();
    }

    private void restoreBounds() {
        setPosition(restoreX, restoreY);
        setSize(restoreW, restoreH);
    }

    /**
     * Leaving fake-super-screen mode takes priority over maximize toggling. Un-maximizing animates
     * back to the stored restore bounds without clamping. Maximizing saves the current bounds
     * first and fills the work area.
     */
    private void toggleMaximize() {
        if (fakeSuperScreen) {
            setFakeSuperScreen(false);
            return;
        }
        if (maximized) {
            maximized = false;
            snapped = false;
            snapState = SnapState.NONE;
            // Clearing snapState as well keeps a later minimize and restore from returning to the
            // maximized layout.
            animateToBounds(restoreX, restoreY, restoreW, restoreH, false);
            return;
        }
        if (!maximized) {
            storeRestoreBounds();
        }
        maximized = true;
        minimized = false;
        snapped = false;
        snapState = SnapState.MAXIMIZED;
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        animateToBounds(area.x(), area.y(), area.width(), area.height(), false);
    }

    /**
     * A second close during the shrink is ignored. The behavior provider is notified before any
     * animation. A window that is hidden and not mid-minimize has nothing to animate, so it is
     * finalized at once. Otherwise it shrinks toward its close button and finishLayoutAnimation
     * finalizes it.
     */
    private void close() {
        if (closingAnimating) return;
        if (screen instanceof DesktopWindowBehaviorProvider provider) {
            provider.onDesktopWindowClosing();
        }
        if (!visible && !minimizeAnimating) {
            finalizeClose();
            return;
        }
        active = false;
        closingAnimating = true;
        pendingClose = true;
        animateToBounds(getCloseTargetBounds(), false);
    }

    /**
     * The screen's removed hook runs before onClose, with this screen as current.
     */
    private void finalizeClose() {
        visible = false;
        active = false;
        if (screen != null) {
            withScreenAsCurrent(screen::removed);
        }
        if (onClose != null) {
            onClose.run();
        }
    }

    /**
     * Clearing pendingClose first means a later finishLayoutAnimation will not run finalizeClose
     * again.
     */
    public void forceFinalizeClose() {
        closingAnimating = false;
        pendingClose = false;
        finalizeClose();
    }

    /**
     * Returns an edge code for the handle zones just outside the window, or 0 when resizing is
     * disabled. Corners are checked first with the wider 14 px band on both axes, then sides with
     * 7 px. For example, a cursor at (x-10, y-3) is in both corner bands and gives 8. A cursor at
     * (x-10, y+50) is outside the 7 px left band and in no corner, so it gives 0.
     */
    private int getResizeEdge(double mouseX, double mouseY) {
        if (fakeSuperScreen || maximized || minimized) {
            return 0;
        }
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        boolean onLeftCorner = mouseX >= x - CORNER_RESIZE_HANDLE_SIZE && mouseX < x;
        boolean onRightCorner = mouseX >= x + w && mouseX <= x + w + CORNER_RESIZE_HANDLE_SIZE;
        boolean onTopCorner = mouseY >= y - CORNER_RESIZE_HANDLE_SIZE && mouseY < y;
        boolean onBottomCorner = mouseY >= y + h && mouseY <= y + h + CORNER_RESIZE_HANDLE_SIZE;
        boolean onLeft = mouseX >= x - RESIZE_HANDLE_SIZE && mouseX < x;
        boolean onRight = mouseX >= x + w && mouseX <= x + w + RESIZE_HANDLE_SIZE;
        boolean onTop = mouseY >= y - RESIZE_HANDLE_SIZE && mouseY < y;
        boolean onBottom = mouseY >= y + h && mouseY <= y + h + RESIZE_HANDLE_SIZE;
        if (onLeftCorner && onTopCorner) return 8;
        if (onRightCorner && onTopCorner) return 7;
        if (onLeftCorner && onBottomCorner) return 6;
        if (onRightCorner && onBottomCorner) return 5;
        if (onLeft) return 1;
        if (onRight) return 2;
        if (onTop) return 3;
        if (onBottom) return 4;
        return 0;
    }

    /**
     * Edge code to cursor shape; top-left and bottom-right share one diagonal, top-right and
     * bottom-left the other.
     */
    private MouseCursor.ResizeMode getResizeMode(int edge) {
        return switch (edge) {
            case 1, 2 -> MouseCursor.ResizeMode.HORIZONTAL;
            case 3, 4 -> MouseCursor.ResizeMode.VERTICAL;
            case 5, 8 -> MouseCursor.ResizeMode.CORNER_DESCENDING;
            case 6, 7 -> MouseCursor.ResizeMode.CORNER_ASCENDING;
            default -> MouseCursor.ResizeMode.NONE;
        };
    }

    /**
     * Skipped while a layout animation runs so it does not pull the window off its animation
     * target. Horizontal limits use the full scaled width and keep 40 px visible. A 520 px window
     * on an 800 px screen may sit anywhere from x -480 to 760. Vertically the top may rise to 14
     * px above the work area, leaving 2 px of title bar, and drop to 26 px above its bottom.
     */
    private void clampToScreen() {
        if (layoutAnimating) return;
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int sw = ScreenManager.getInstance().getScaledWidth();
        int minX = -getWidth() + MIN_VISIBLE_SIDE;
        int maxX = sw - MIN_VISIBLE_SIDE;
        int minY = area.y() - TITLE_HEIGHT + 2;
        int maxY = area.y() + area.height() - MIN_VISIBLE_TITLE;
        int nx = Math.max(minX, Math.min(getX(), maxX));
        int ny = Math.max(minY, Math.min(getY(), maxY));
        setPosition(nx, ny);
    }

    /**
     * Rounds half up to the nearest multiple of 10.
     */
    private int snapToGrid(int value) {
        return (int) (Math.round(value / (double) GRID_SIZE) * GRID_SIZE);
    }

    /**
     * The scaled screen plus an 80 px margin on every side.
     */
    private boolean isMouseInInteractionBounds(double mouseX, double mouseY) {
        int sw = ScreenManager.getInstance().getScaledWidth();
        int sh = ScreenManager.getInstance().getScaledHeight();
        return mouseX >= -INTERACTION_BOUNDS_MARGIN && mouseY >= -INTERACTION_BOUNDS_MARGIN && mouseX <= sw + INTERACTION_BOUNDS_MARGIN && mouseY <= sh + INTERACTION_BOUNDS_MARGIN;
    }

    /**
     * Chooses a snap from the cursor position, not the window bounds. Corners win over edges. The
     * top edge alone maximizes through toggleMaximize, and the bottom edge alone does nothing.
     * Right and bottom halves get the extra pixel of an odd size: an 801 px area gives a 400 px
     * left half and a 401 px right half at ax + 400. Restore bounds are saved first so a later
     * drag can restore the size.
     */
    private void snapIfNeeded(double mouseX, double mouseY) {
        if (fakeSuperScreen || maximized || minimized) return;
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int ax = area.x();
        int ay = area.y();
        int aw = area.width();
        int ah = area.height();
        boolean nearLeft = mouseX <= ax + SNAP_MARGIN;
        boolean nearRight = mouseX >= ax + aw - SNAP_MARGIN;
        boolean nearTop = mouseY <= ay + SNAP_MARGIN;
        boolean nearBottom = mouseY >= ay + ah - SNAP_MARGIN;

        if (nearTop && nearLeft) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.TOP_LEFT;
            animateToBounds(ax, ay, aw / 2, ah / 2, false);
            return;
        }
        if (nearTop && nearRight) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.TOP_RIGHT;
            animateToBounds(ax + aw / 2, ay, aw - aw / 2, ah / 2, false);
            return;
        }
        if (nearBottom && nearLeft) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.BOTTOM_LEFT;
            animateToBounds(ax, ay + ah / 2, aw / 2, ah - ah / 2, false);
            return;
        }
        if (nearBottom && nearRight) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.BOTTOM_RIGHT;
            animateToBounds(ax + aw / 2, ay + ah / 2, aw - aw / 2, ah - ah / 2, false);
            return;
        }
        if (nearTop) {
            toggleMaximize();
            return;
        }
        if (nearLeft) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.LEFT;
            animateToBounds(ax, ay, aw / 2, ah, false);
            return;
        }
        if (nearRight) {
            storeRestoreBounds();
            maximized = false;
            minimized = false;
            snapped = true;
            snapState = SnapState.RIGHT;
            animateToBounds(ax + aw / 2, ay, aw - aw / 2, ah, false);
        }
    }

    /**
     * Moves focus among this window's own widgets, unfocusing the old one before focusing the new;
     * setting the same widget again does nothing.
     */
    private void setFocusedWidget(Widget widget) {
        if (focusedWidget == widget) return;
        if (focusedWidget != null) {
            focusedWidget.setFocused(false);
        }
        focusedWidget = widget;
        if (focusedWidget != null) {
            focusedWidget.setFocused(true);
        }
    }

    /**
     * Reapplies the layout right away, without animation, after the desktop size changes.
     * Minimized windows are skipped and get corrected when they are restored. Maximized and
     * snapped windows refill their share of the new work area. Free windows are narrowed to the
     * normal maximum and clamped back on screen. The hosted screen is resized after each change of
     * bounds.
     */
    public void onDesktopResize() {
        if (minimized) return;

        if (fakeSuperScreen) {
            applyFakeSuperScreenBounds();
            updateChildSizeOnly();
            return;
        }

        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        updateChildSizeOnly();
        // snapState MAXIMIZED alone is enough, so the maximized flag is brought back in line with
        // it.
        if (maximized || snapState == SnapState.MAXIMIZED) {
            maximized = true;
            snapped = false;
            snapState = SnapState.MAXIMIZED;
            setPosition(area.x(), area.y());
            setSize(area.width(), area.height());
            updateChildSizeOnly();
            return;
        }

        if (snapState != SnapState.NONE) {
            maximized = false;
            snapped = true;
            applySnap(area, snapState);
            updateChildSizeOnly();
            return;
        }

        clampSizeToWorkArea();
        clampToScreen();
        updateChildSizeOnly();
    }

    /**
     * Same geometry as getSnapBounds, applied at once; NONE leaves the bounds unchanged.
     */
    private void applySnap(ScreenManager.DesktopWorkArea area, SnapState state) {
        int ax = area.x();
        int ay = area.y();
        int aw = area.width();
        int ah = area.height();
        switch (state) {
            case LEFT -> {
                setPosition(ax, ay);
                setSize(aw / 2, ah);
            }
            case RIGHT -> {
                setPosition(ax + aw / 2, ay);
                setSize(aw - aw / 2, ah);
            }
            case TOP_LEFT -> {
                setPosition(ax, ay);
                setSize(aw / 2, ah / 2);
            }
            case TOP_RIGHT -> {
                setPosition(ax + aw / 2, ay);
                setSize(aw - aw / 2, ah / 2);
            }
            case BOTTOM_LEFT -> {
                setPosition(ax, ay + ah / 2);
                setSize(aw / 2, ah - ah / 2);
            }
            case BOTTOM_RIGHT -> {
                setPosition(ax + aw / 2, ay + ah / 2);
                setSize(aw - aw / 2, ah - ah / 2);
            }
            case MAXIMIZED -> {
                setPosition(ax, ay);
                setSize(aw, ah);
            }
            default -> {
            }
        }
    }

    /**
     * Layout a window returns to after being minimized; NONE means free bounds stored in the
     * restore fields.
     */
    private enum SnapState {
        NONE,
        LEFT,
        RIGHT,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        MAXIMIZED
    }

    private record SnapBounds(int x, int y, int width, int height) {
    }

    /**
     * Computes the bounds for a snap state within the work area; NONE returns the window's current
     * bounds.
     */
    private SnapBounds getSnapBounds(ScreenManager.DesktopWorkArea area, SnapState state) {
        int ax = area.x();
        int ay = area.y();
        int aw = area.width();
        int ah = area.height();
        return switch (state) {
            case LEFT -> new SnapBounds(ax, ay, aw / 2, ah);
            case RIGHT -> new SnapBounds(ax + aw / 2, ay, aw - aw / 2, ah);
            case TOP_LEFT -> new SnapBounds(ax, ay, aw / 2, ah / 2);
            case TOP_RIGHT -> new SnapBounds(ax + aw / 2, ay, aw - aw / 2, ah / 2);
            case BOTTOM_LEFT -> new SnapBounds(ax, ay + ah / 2, aw / 2, ah - ah / 2);
            case BOTTOM_RIGHT -> new SnapBounds(ax + aw / 2, ay + ah / 2, aw - aw / 2, ah - ah / 2);
            case MAXIMIZED -> new SnapBounds(ax, ay, aw, ah);
            default -> new SnapBounds(getX(), getY(), getWidth(), getHeight());
        };
    }

    /**
     * Width is capped by the normal maximum and height kept between 17 and the work-area height;
     * the position is then clamped like clampToScreen, but with the clamped width. With a 1000 px
     * work area, a restored 900 px window comes back 600 px wide.
     */
    private SnapBounds clampBounds(int x, int y, int width, int height) {
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        width = Math.max(1, Math.min(width, getMaxNormalWidth(area)));
        height = Math.max(TITLE_HEIGHT + 1, Math.min(height, area.height()));

        int sw = ScreenManager.getInstance().getScaledWidth();
        int minX = -width + MIN_VISIBLE_SIDE;
        int maxX = sw - MIN_VISIBLE_SIDE;
        int minY = area.y() - TITLE_HEIGHT + 2;
        int maxY = area.y() + area.height() - MIN_VISIBLE_TITLE;
        int nx = Math.max(minX, Math.min(x, maxX));
        int ny = Math.max(minY, Math.min(y, maxY));
        return new SnapBounds(nx, ny, width, height);
    }

    /**
     * Calls setSize only when the clamp actually changes the size.
     */
    private void clampSizeToWorkArea() {
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int targetWidth = Math.max(1, Math.min(getWidth(), getMaxNormalWidth(area)));
        int targetHeight = Math.max(TITLE_HEIGHT + 1, Math.min(getHeight(), area.height()));
        if (targetWidth != getWidth() || targetHeight != getHeight()) {
            setSize(targetWidth, targetHeight);
        }
    }

    /**
     * A 1000 px work area gives a 200 px margin per side and 600 px; a 3 px area gives round(0.6)
     * = 1 and 1 px; the result is never below 1.
     */
    private int getMaxNormalWidth(ScreenManager.DesktopWorkArea area) {
        int margin = Math.max(0, Math.round(area.width() * NORMAL_WINDOW_SIDE_MARGIN_RATIO));
        return Math.max(1, area.width() - margin * 2);
    }

    /**
     * With an anchor, the target takes the anchor size capped by the window size and floored at
     * 16, centered on the anchor and pushed 40 px down. An anchor at (100, 580) sized 30x20 and a
     * 520x300 window give (100, 620, 30, 20). Without an anchor, a square of at most 18 px is
     * centered horizontally at the bottom of the work area, again 40 px lower.
     */
    private SnapBounds getMinimizeTargetBounds() {
        if (hasTaskbarAnchor) {
            int targetW = Math.max(TITLE_HEIGHT, Math.min(taskbarAnchorW, getWidth()));
            int targetH = Math.max(TITLE_HEIGHT, Math.min(taskbarAnchorH, getHeight()));
            int targetX = taskbarAnchorX + (taskbarAnchorW - targetW) / 2;
            int targetY = taskbarAnchorY + (taskbarAnchorH - targetH) / 2 + MINIMIZE_OVERSHOOT;
            return new SnapBounds(targetX, targetY, targetW, targetH);
        }
        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
        int targetW = Math.max(TITLE_HEIGHT, Math.min(TITLE_HEIGHT + 2, getWidth()));
        int targetH = Math.max(TITLE_HEIGHT, Math.min(TITLE_HEIGHT + 2, getHeight()));
        int targetX = area.x() + (area.width() - targetW) / 2;
        int targetY = area.y() + area.height() - targetH + MINIMIZE_OVERSHOOT;
        return new SnapBounds(targetX, targetY, targetW, targetH);
    }

    /**
     * Targets a 23x17 box centered on the close button. The button's center is x + w - 12, y + 7,
     * so the target starts at (x + w - 23, y - 1).
     */
    private SnapBounds getCloseTargetBounds() {
        int closeX = getX() + getWidth() - TITLE_PADDING - BUTTON_W + BUTTON_W / 2;
        int closeY = getY() + 3 + BUTTON_H / 2;
        int targetW = 23;
        int targetH = TITLE_HEIGHT + 1;
        int targetX = closeX - targetW / 2;
        int targetY = closeY - targetH / 2;
        return new SnapBounds(targetX, targetY, targetW, targetH);
    }

    public boolean isFakeSuperScreen() {
        return fakeSuperScreen;
    }

    public void toggleFakeSuperScreen() {
        setFakeSuperScreen(!fakeSuperScreen);
    }

    /**
     * Any running layout animation is finished first, so the snapshot holds settled bounds. When
     * minimized, the saved pre-minimize bounds are taken instead of the shrunken taskbar bounds.
     * Entering shows and un-minimizes the window and animates it to the full scaled screen.
     * Leaving restores the saved flags and animates back to the saved layout; the minimized state
     * is not restored.
     */
    public void setFakeSuperScreen(boolean fakeSuperScreen) {
        if (this.fakeSuperScreen == fakeSuperScreen) return;
        if (layoutAnimating) {
            finishLayoutAnimation();
        }
        if (fakeSuperScreen) {
            if (!minimized) {
                fakeSuperRestoreX = getX();
                fakeSuperRestoreY = getY();
                fakeSuperRestoreW = getWidth();
                fakeSuperRestoreH = getHeight();
            } else {
                fakeSuperRestoreX = restoreX;
                fakeSuperRestoreY = restoreY;
                fakeSuperRestoreW = restoreW;
                fakeSuperRestoreH = restoreH;
            }
            fakeSuperRestoreMaximized = maximized;
            fakeSuperRestoreSnapped = snapped;
            fakeSuperRestoreSnapState = snapState;

            this.fakeSuperScreen = true;
            minimized = false;
            visible = true;
            active = true;
            maximized = false;
            snapped = false;
            snapState = SnapState.NONE;
            animateToBounds(getFakeSuperScreenBounds(), false);
            return;
        }

        this.fakeSuperScreen = false;
        maximized = fakeSuperRestoreMaximized;
        snapped = fakeSuperRestoreSnapped;
        snapState = fakeSuperRestoreSnapState;
        if (snapState == SnapState.MAXIMIZED) {
            ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
            animateToBounds(area.x(), area.y(), area.width(), area.height(), false);
        } else if (snapState != SnapState.NONE) {
            animateToBounds(getSnapBounds(ScreenManager.getInstance().getDesktopWorkArea(), snapState), false);
        } else {
            animateToBounds(clampBounds(fakeSuperRestoreX, fakeSuperRestoreY, fakeSuperRestoreW, fakeSuperRestoreH), false);
        }
    }

    /**
     * Applies the full-screen bounds at once, without animation.
     */
    private void applyFakeSuperScreenBounds() {
        SnapBounds bounds = getFakeSuperScreenBounds();
        setPosition(bounds.x, bounds.y);
        setSize(bounds.width, bounds.height);
    }

    /**
     * Starts at 0,0 rather than at the work area, and is at least 1x1.
     */
    private SnapBounds getFakeSuperScreenBounds() {
        ScreenManager manager = ScreenManager.getInstance();
        return new SnapBounds(0, 0, Math.max(1, manager.getScaledWidth()), Math.max(1, manager.getScaledHeight()));
    }

    private void animateToBounds(SnapBounds bounds, boolean minimizeAfter) {
        animateToBounds(bounds.x, bounds.y, bounds.width, bounds.height, minimizeAfter);
    }

    /**
     * With animations off, the targets and real bounds are set directly and finishLayoutAnimation
     * runs at once, so a pending minimize or close finishes in the same call. Otherwise the
     * animated values are seeded with the current bounds so motion starts from where the window
     * is. Start and target sizes are recorded for the text fade, and the new bounds are set; tick
     * ends the animation when all four values come within half a pixel.
     */
    private void animateToBounds(int x, int y, int width, int height, boolean minimizeAfter) {
        if (!Config.animationsEnabled) {
            pendingMinimize = minimizeAfter;
            animateLayout = false;
            layoutAnimating = true;
            targetX = x;
            targetY = y;
            targetWidth = width;
            targetHeight = height;
            super.setPosition(x, y);
            super.setWidth(width);
            super.setHeight(height);
            finishLayoutAnimation();
            return;
        }
        pendingMinimize = minimizeAfter;
        layoutAnimating = true;
        animateLayout = true;
        layoutInitialized = true;

        animatedX = getX();
        animatedY = getY();
        animatedWidth = getWidth();
        animatedHeight = getHeight();

        animationStartW = Math.max(1, getWidth());
        animationStartH = Math.max(1, getHeight());
        animationTargetW = Math.max(1, width);
        animationTargetH = Math.max(1, height);

        setPosition(x, y);
        setWidth(width);
        setHeight(height);

        if (minimizeAfter) {
            // Keeps the window drawn while it shrinks; finishLayoutAnimation hides it at the end.
            visible = true;
        }
    }

    /**
     * Used for the open animation. Any pending minimize or close is dropped. With animations off
     * the window jumps to the final bounds and every animation flag is cleared. Otherwise the from
     * bounds are set while animateLayout is false, the animated values are seeded with them, and
     * the to bounds are then set with animation on, so motion runs from the from bounds to the
     * final ones.
     */
    private void animateFromBoundsTo(int fromX, int fromY, int fromW, int fromH, int toX, int toY, int toW, int toH) {
        if (!Config.animationsEnabled) {
            pendingMinimize = false;
            pendingClose = false;
            minimizeAnimating = false;
            closingAnimating = false;
            openingAnimating = false;
            openAnimationPending = false;
            animateLayout = false;
            layoutAnimating = false;

            super.setPosition(toX, toY);
            super.setWidth(toW);
            super.setHeight(toH);

            targetX = animatedX = toX;
            targetY = animatedY = toY;
            targetWidth = animatedWidth = toW;
            targetHeight = animatedHeight = toH;
            return;
        }
        pendingMinimize = false;
        pendingClose = false;
        minimizeAnimating = false;
        closingAnimating = false;
        openingAnimating = true;
        animateLayout = false;

        setPosition(fromX, fromY);
        setWidth(fromW);
        setHeight(fromH);

        layoutAnimating = true;
        animateLayout = true;
        layoutInitialized = true;

        animatedX = fromX;
        animatedY = fromY;
        animatedWidth = fromW;
        animatedHeight = fromH;

        animationStartW = Math.max(1, fromW);
        animationStartH = Math.max(1, fromH);
        animationTargetW = Math.max(1, toW);
        animationTargetH = Math.max(1, toH);

        setPosition(toX, toY);
        setWidth(toW);
        setHeight(toH);
    }

    /**
     * Deferred until no layout animation runs and the window is visible and not minimized. The
     * window's current bounds are the end point. The start is the taskbar target when an anchor
     * exists, otherwise a 16x16 box whose corner sits at the window center; a window at (100,50)
     * sized 520x300 starts at (360,200).
     */
    private void tryStartOpenAnimation() {
        if (!openAnimationPending || layoutAnimating || minimized || !visible) return;
        openAnimationPending = false;

        int toX = getX();
        int toY = getY();
        int toW = getWidth();
        int toH = getHeight();

        SnapBounds from = hasTaskbarAnchor
                ? getMinimizeTargetBounds()
                : new SnapBounds(toX + toW / 2, toY + toH / 2, TITLE_HEIGHT, TITLE_HEIGHT);

        animateFromBoundsTo(from.x, from.y, from.width, from.height, toX, toY, toW, toH);
    }

    /**
     * Snaps the window to the rounded targets, then applies deferred state. A pending minimize
     * hides and deactivates the window. A pending close finalizes it and skips the screen resize.
     * Otherwise the opening flag is cleared, so layout sizes are the real ones again, and the
     * hosted screen gets its final size.
     */
    private void finishLayoutAnimation() {
        animateLayout = false;
        layoutAnimating = false;

        setPosition(Math.round(targetX), Math.round(targetY));
        setWidth(Math.round(targetWidth));
        setHeight(Math.round(targetHeight));

        if (pendingMinimize) {
            pendingMinimize = false;
            minimizeAnimating = false;
            minimized = true;
            active = false;
            visible = false;
        }
        if (pendingClose) {
            pendingClose = false;
            closingAnimating = false;
            finalizeClose();
            return;
        }

        openingAnimating = false;
        updateChildSize();
    }

    /**
     * Width and height are floored at 1 so centering math on the anchor never works with zero or
     * negative sizes.
     */
    public void setTaskbarAnchor(int x, int y, int width, int height) {
        taskbarAnchorX = x;
        taskbarAnchorY = y;
        taskbarAnchorW = Math.max(1, width);
        taskbarAnchorH = Math.max(1, height);
        hasTaskbarAnchor = true;
    }

    public void clearTaskbarAnchor() {
        hasTaskbarAnchor = false;
    }

    public void markOpenAnimationPending() {
        openAnimationPending = true;
        tryStartOpenAnimation();
    }

    /**
     * The anchor is always updated, but no new open animation starts while one is already running.
     */
    public void markOpenAnimationPendingWithAnchor(int x, int y, int width, int height) {
        setTaskbarAnchor(x, y, width, height);
        if (openingAnimating || layoutAnimating) return;
        openAnimationPending = true;
        tryStartOpenAnimation();
    }

    @Override
    public void tick() {
        super.tick();
        // Colors are re-read from the theme every tick, so a theme switch takes effect without
        // rebuilding the window.
        this.borderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        this.outerBorderColor = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        this.bgColor = ThemeManager.getColor(ThemeColor.innerBackground);
        closeButton.tick();
        minimizeButton.tick();
        maximizeButton.tick();
        // Runs every tick, so a pending open animation starts as soon as the window becomes free.
        tryStartOpenAnimation();

        // Covers animations being turned off mid-animation: the window jumps to its target at
        // once.
        if (!Config.animationsEnabled && layoutAnimating) {
            finishLayoutAnimation();
            return;
        }

        if (layoutAnimating && animateLayout) {
            // Done once all four animated values are within half a pixel of their targets.
            boolean done = Math.abs(animatedX - targetX) < 0.5f
                    && Math.abs(animatedY - targetY) < 0.5f
                    && Math.abs(animatedWidth - targetWidth) < 0.5f
                    && Math.abs(animatedHeight - targetHeight) < 0.5f;
            if (done) {
                finishLayoutAnimation();
            }
        }
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (!visible) return;
        int cursorResizeEdge = isResizing ? resizeEdge : getResizeEdge(mouseX, mouseY);
        MouseCursor.reportResizeMode(getResizeMode(cursorResizeEdge), getPriority());

        int headerBg = ThemeManager.getColor(ThemeColor.inClickableBackground);
        int border = ThemeManager.getColor(ThemeColor.innerBorder);
        int text = ThemeManager.getColor(ThemeColor.text);

        if (closingAnimating || pendingClose || minimizeAnimating || pendingMinimize) {
            float denom = Math.max(1f, animationStartW - animationTargetW);
            float t = Math.min(1f, Math.max(0f, (animationStartW - animatedWidth) / denom));
            float fade = 1f - t;
            text = applyAlpha(text, fade);
        }

        if (!fakeSuperScreen) {
            ctx.pushScissorState();
            // Scissor to the title bar, so the title text and buttons cannot draw past the bar on
            // a narrow or shrinking window.
            ctx.enableScissor(getX(), getY(), getX() + getWidth(), getY() + TITLE_HEIGHT);
            ctx.fill(getX(), getY(), getX() + getWidth(), getY() + TITLE_HEIGHT, headerBg);

            ctx.fill(getX(), getY(), getX() + getWidth(), getY() + 1, border);
            ctx.fill(getX(), getY(), getX() + 1, getY() + TITLE_HEIGHT, border);
            ctx.fill(getX() + getWidth() - 1, getY(), getX() + getWidth(), getY() + TITLE_HEIGHT, border);

            String renderedTitle = pinnedInGame ? title + " *" : title;
            ctx.drawText(renderedTitle, getX() + 4, getY() + 4, text, Config.shadow);

            // Buttons are placed right to left, 18 px apart: close at x + w - 18, maximize at x +
            // w - 36, minimize at x + w - 54. Positions are reset every frame so they follow moves
            // and animations.
            int nextButtonX = getX() + getWidth() - TITLE_PADDING - BUTTON_W;
            closeButton.setPosition(nextButtonX, getY() + 3);
            closeButton.render(ctx, mouseX, mouseY, 0f);
            nextButtonX -= BUTTON_W + TITLE_PADDING;
            maximizeButton.setPosition(nextButtonX, getY() + 3);
            maximizeButton.render(ctx, mouseX, mouseY, 0f);
            nextButtonX -= BUTTON_W + TITLE_PADDING;
            minimizeButton.setPosition(nextButtonX, getY() + 3);
            minimizeButton.render(ctx, mouseX, mouseY, 0f);
            ctx.disableScissor();
            ctx.popScissorState();
        }

        // A settled minimized window draws nothing more, and its screen is neither initialized nor
        // resized.
        if (minimized && !minimizeAnimating) return;

        boolean prevIgnoreScissor = ignoreScissorRegion;
        // ignoreScissorRegion is forced on while the content is drawn and restored to its previous
        // value afterwards; every input handler below does the same.
        ignoreScissorRegion = true;
        // The screen is initialized lazily on its first draw, then its size is synced before it
        // renders.
        ensureInitialized();
        updateChildSize();

        int clipX = getX();
        int clipY = getY();
        int clipW = Math.max(0, getWidth());
        int clipH = Math.max(0, getHeight());
        int cx = getContentX();
        int cy = getContentY();
        int cw = getContentWidth();
        int ch = getContentHeight();

        // Clip to the overlap of the window and the content area; an empty overlap, such as during
        // the smallest animation frames, skips rendering the screen.
        int scissorX1 = Math.max(clipX, cx);
        int scissorY1 = Math.max(clipY, cy);
        int scissorX2 = Math.min(clipX + clipW, cx + cw);
        int scissorY2 = Math.min(clipY + clipH, cy + ch);
        if (scissorX2 > scissorX1 && scissorY2 > scissorY1) {
            ctx.pushScissorState();
            ctx.enableScissor(scissorX1, scissorY1, scissorX2, scissorY2);
            ctx.getMatrices().push();
            ctx.getMatrices().translate(cx, cy, 0);
            IDrawContext wrapped = new ScissorOffsetDrawContext(ctx, cx, cy);
            // The mouse is converted to content-local coordinates, matching the translation on the
            // matrix stack.
            int lx = mouseX - cx;
            int ly = mouseY - cy;
            withScreenAsCurrent(() -> screen.renderHandler(wrapped, lx, ly, Config.deltaTime));
            ctx.getMatrices().pop();
            ctx.disableScissor();
            ctx.popScissorState();
        }

        ignoreScissorRegion = prevIgnoreScissor;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        boolean prevIgnoreScissor = ignoreScissorRegion;
        ignoreScissorRegion = true;
        if (!fakeSuperScreen && button == 0 && closeButton.isMouseOver(mouseX, mouseY)) {
            closeButton.mouseClicked(mouseX, mouseY, button);
            ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        if (!fakeSuperScreen && button == 0 && maximizeButton.isMouseOver(mouseX, mouseY)) {
            maximizeButton.mouseClicked(mouseX, mouseY, button);
            ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        if (!fakeSuperScreen && button == 0 && minimizeButton.isMouseOver(mouseX, mouseY)) {
            minimizeButton.mouseClicked(mouseX, mouseY, button);
            ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        if (isInTitleBar(mouseX, mouseY) && resizeEdge == 0) {
            // A middle click on the title bar toggles the pin marker and starts no capture.
            if (button == 2) {
                togglePinnedInGame();
                ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
            mouseCaptured = true;
            mouseCapturedButton = button;
            mouseCapturedInContent = false;
            if (button == 0) {
                // A running animation is finished first, so the drag offset is taken from the
                // settled position rather than a moving one.
                if (layoutAnimating) {
                    finishLayoutAnimation();
                }
                long now = System.currentTimeMillis();
                if (now - lastTitleClickTime <= DOUBLE_CLICK_MS
                        && Math.abs(mouseX - lastTitleClickX) <= DOUBLE_CLICK_DISTANCE
                        && Math.abs(mouseY - lastTitleClickY) <= DOUBLE_CLICK_DISTANCE) {
                    // Resetting the time makes a third quick click start a new pair instead of
                    // toggling again.
                    lastTitleClickTime = 0;
                    toggleMaximize();
                    ignoreScissorRegion = prevIgnoreScissor;
                    return true;
                }
                lastTitleClickTime = now;
                lastTitleClickX = mouseX;
                lastTitleClickY = mouseY;
                isDragging = true;
                // The drag starts in prepare mode; mouseDragged leaves maximized or snapped layout
                // only after the cursor really moves.
                dragPrepare = true;
                dragStartX = (int) mouseX;
                dragStartY = (int) mouseY;
                dragOffsetX = (int) (mouseX - getX());
                dragOffsetY = (int) (mouseY - getY());
            }
            ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        // Stored so drawContent and mouseDragged keep using this edge for the whole resize.
        resizeEdge = getResizeEdge(mouseX, mouseY);
        if (resizeEdge != 0 && button == 0) {
            mouseCaptured = true;
            mouseCapturedButton = button;
            mouseCapturedInContent = false;
            if (layoutAnimating) {
                finishLayoutAnimation();
            }
            isResizing = true;
            resizeStartX = (int) mouseX;
            resizeStartY = (int) mouseY;
            resizeOriginX = getX();
            resizeOriginY = getY();
            resizeOriginW = getWidth();
            resizeOriginH = getHeight();
            ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        // A minimized window swallows clicks over it without passing them to the screen.
        if (minimized) {
            if (isMouseOver(mouseX, mouseY)) {
                mouseCaptured = true;
                mouseCapturedButton = button;
                mouseCapturedInContent = false;
                ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
            ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        if (!isMouseOver(mouseX, mouseY)) {
            ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        mouseCaptured = true;
        mouseCapturedButton = button;
        mouseCapturedInContent = true;
        ensureInitialized();
        int cx = getContentX();
        int cy = getContentY();
        int lx = (int) mouseX - cx;
        int ly = (int) mouseY - cy;
        // The click is passed in content-local coordinates.
        withScreenAsCurrent(() -> screen.mouseClicked(lx, ly, button));
        ignoreScissorRegion = prevIgnoreScissor;
        return true;
    }

    @Override
    public void renderHintOverlay(IDrawContext context) {
        super.renderHintOverlay(context);
        if (!visible || minimized || fakeSuperScreen) return;
        closeButton.renderHintOverlay(context);
        minimizeButton.renderHintOverlay(context);
        maximizeButton.renderHintOverlay(context);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean prevIgnoreScissor = ignoreScissorRegion;
        ignoreScissorRegion = true;
        boolean wasDragging = isDragging;
        isDragging = false;
        dragPrepare = false;
        if (isResizing) {
            isResizing = false;
            resizeEdge = 0;
            clampToScreen();
            ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        if (wasDragging && button == 0) {
            clampToScreen();
            snapIfNeeded(mouseX, mouseY);
        }
        if (!visible) {
            ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        if (mouseCaptured && button == mouseCapturedButton) {
            mouseCaptured = false;
            mouseCapturedButton = -1;
            boolean capturedInContent = mouseCapturedInContent;
            mouseCapturedInContent = false;
            if (!capturedInContent) {
                ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
        } else if (!isMouseOver(mouseX, mouseY)) {
            ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        if (minimized) {
            boolean hit = isMouseOver(mouseX, mouseY);
            ignoreScissorRegion = prevIgnoreScissor;
            return hit;
        }
        int cx = getContentX();
        int cy = getContentY();
        int lx = (int) mouseX - cx;
        int ly = (int) mouseY - cy;
        withScreenAsCurrent(() -> screen.mouseReleased(lx, ly, button));
        ignoreScissorRegion = prevIgnoreScissor;
        return true;
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        super.onRelease(mouseX, mouseY);
        isDragging = false;
        dragPrepare = false;
        isResizing = false;
        resizeEdge = 0;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!visible) return false;
        boolean prevIgnoreScissor = ignoreScissorRegion;
        ignoreScissorRegion = true;
        if (isDragging && button == 0) {
            if (!isMouseInInteractionBounds(mouseX, mouseY)) {
                ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
            if (dragPrepare) {
                // The first move of at least 1 px ends prepare mode and leaves a maximized or
                // snapped layout. The restore size comes back with the window centered
                // horizontally under the cursor and kept inside the work area: area x 0 width
                // 1000, restoreW 520 and mouse x 900 give min(640, 480) = 480. The drag offset is
                // then recomputed for the new bounds.
                if (Math.abs(mouseX - dragStartX) >= 1 || Math.abs(mouseY - dragStartY) >= 1) {
                    dragPrepare = false;
                    if (maximized) {
                        maximized = false;
                        snapped = false;
                        snapState = SnapState.NONE;
                        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
                        int rx = Math.max(area.x(), Math.min((int) mouseX - restoreW / 2, area.x() + area.width() - restoreW));
                        int ry = area.y();
                        restoreBounds();
                        setPosition(rx, ry);
                        dragOffsetX = (int) (mouseX - getX());
                        dragOffsetY = (int) (mouseY - getY());
                    } else if (snapped) {
                        snapped = false;
                        snapState = SnapState.NONE;
                        ScreenManager.DesktopWorkArea area = ScreenManager.getInstance().getDesktopWorkArea();
                        int rx = Math.max(area.x(), Math.min((int) mouseX - restoreW / 2, area.x() + area.width() - restoreW));
                        // Snapped windows are also placed vertically so the cursor sits mid-title,
                        // kept inside the work area; maximized ones go to the work-area top.
                        int ry = Math.max(area.y(), Math.min((int) mouseY - TITLE_HEIGHT / 2, area.y() + area.height() - restoreH));
                        restoreBounds();
                        setPosition(rx, ry);
                        dragOffsetX = (int) (mouseX - getX());
                        dragOffsetY = (int) (mouseY - getY());
                    }
                } else {
                    ignoreScissorRegion = prevIgnoreScissor;
                    return true;
                }
            }
            int nx = (int) mouseX - dragOffsetX;
            int ny = (int) mouseY - dragOffsetY;
            // Holding shift rounds the new position to the 10 px grid.
            if (hasShiftDown()) {
                nx = snapToGrid(nx);
                ny = snapToGrid(ny);
            }
            setPosition(nx, ny);
            ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        if (isResizing && button == 0) {
            if (!isMouseInInteractionBounds(mouseX, mouseY)) {
                ignoreScissorRegion = prevIgnoreScissor;
                return true;
            }
            // Bounds come from the press-time snapshot plus the total cursor travel, so rounding
            // errors do not pile up across events.
            int dx = (int) mouseX - resizeStartX;
            int dy = (int) mouseY - resizeStartY;
            int newX = resizeOriginX;
            int newY = resizeOriginY;
            int newW = resizeOriginW;
            int newH = resizeOriginH;
            if (resizeEdge == 1 || resizeEdge == 6 || resizeEdge == 8) {
                newX = resizeOriginX + dx;
                newW = resizeOriginW - dx;
            }
            if (resizeEdge == 2 || resizeEdge == 5 || resizeEdge == 7) {
                newW = resizeOriginW + dx;
            }
            if (resizeEdge == 3 || resizeEdge == 7 || resizeEdge == 8) {
                newY = resizeOriginY + dy;
                newH = resizeOriginH - dy;
            }
            if (resizeEdge == 4 || resizeEdge == 5 || resizeEdge == 6) {
                newH = resizeOriginH + dy;
            }
            // Below the minimum, a left-side drag keeps the right edge fixed. Origin x 100, width
            // 300 and dx 80 give width 220, which becomes 260 at x 140, so the right edge stays at
            // 400. The top edge works the same way for height.
            if (newW < minWidth) {
                if (resizeEdge == 1 || resizeEdge == 6 || resizeEdge == 8) {
                    newX = resizeOriginX + (resizeOriginW - minWidth);
                }
                newW = minWidth;
            }
            if (newH < minHeight) {
                if (resizeEdge == 3 || resizeEdge == 7 || resizeEdge == 8) {
                    newY = resizeOriginY + (resizeOriginH - minHeight);
                }
                newH = minHeight;
            }
            setPosition(newX, newY);
            // Shift snaps the size to the grid without going under the minimum; the position has
            // already been set from the unsnapped values.
            if (hasShiftDown()) {
                newW = Math.max(minWidth, snapToGrid(newW));
                newH = Math.max(minHeight, snapToGrid(newH));
                setSize(newW, newH);
            } else {
                setSize(newW, newH);
            }
            // The hosted screen is resized live while the window is resized.
            updateChildSize();
            ignoreScissorRegion = prevIgnoreScissor;
            return true;
        }
        if (minimized) {
            boolean hit = isMouseOver(mouseX, mouseY);
            ignoreScissorRegion = prevIgnoreScissor;
            return hit;
        }
        // Content drags continue outside the window when the press started in the content with the
        // same button.
        boolean allowDrag = isMouseOver(mouseX, mouseY) || (mouseCaptured && mouseCapturedInContent && button == mouseCapturedButton);
        if (!allowDrag) {
            ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        int cx = getContentX();
        int cy = getContentY();
        // A one-element array carries the result out of the lambda, because lambdas cannot assign
        // local variables.
        boolean[] handled = new boolean[1];
        int lx = (int) mouseX - cx;
        int ly = (int) mouseY - cy;
        withScreenAsCurrent(() -> handled[0] = screen.mouseDragged(lx, ly, button, deltaX, deltaY));
        // Dragging over the window counts as handled even when the screen ignores it, so windows
        // underneath do not receive it.
        boolean result = handled[0] || isMouseOver(mouseX, mouseY);
        ignoreScissorRegion = prevIgnoreScissor;
        return result;
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!visible || minimized) return false;
        boolean prevIgnoreScissor = ignoreScissorRegion;
        ignoreScissorRegion = true;
        if (!isMouseOver(mouseX, mouseY)) {
            ignoreScissorRegion = prevIgnoreScissor;
            return false;
        }
        int cx = getContentX();
        int cy = getContentY();
        boolean[] handled = new boolean[1];
        int lx = mouseX - cx;
        int ly = mouseY - cy;
        // Only the vertical amount is passed; the horizontal amount is always 0.
        withScreenAsCurrent(() -> handled[0] = screen.mouseScrolled(lx, ly, 0.0, amount));
        boolean result = handled[0] || isMouseOver(mouseX, mouseY);
        ignoreScissorRegion = prevIgnoreScissor;
        return result;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible) return false;
        boolean[] handled = new boolean[1];
        withScreenAsCurrent(() -> handled[0] = screen.keyPressed(keyCode, scanCode, modifiers));
        return handled[0];
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (!visible) return false;
        boolean[] handled = new boolean[1];
        withScreenAsCurrent(() -> handled[0] = screen.keyReleased(keyCode, scanCode, modifiers));
        return handled[0];
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!visible) return false;
        boolean[] handled = new boolean[1];
        withScreenAsCurrent(() -> handled[0] = screen.charTyped(chr, modifiers));
        return handled[0];
    }

    /**
     * Drops are ignored while hidden or minimized and when the list is null or empty.
     */
    public void filesDropped(List<Path> files) {
        if (!visible || minimized || files == null || files.isEmpty()) return;
        withScreenAsCurrent(() -> screen.filesDropped(files));
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (!visible || minimized) return;
        if (!isMouseOver(mouseX, mouseY)) return;
        int cx = getContentX();
        int cy = getContentY();
        int lx = (int) mouseX - cx;
        int ly = (int) mouseY - cy;
        withScreenAsCurrent(() -> screen.mouseMoved(lx, ly));
    }

    /**
     * Sets the hosted screen as the current screen for the action and restores the previous one in
     * finally, even if the action throws. The previous screen is put back only if the action left
     * this screen as current, so a screen switch made inside the action is kept.
     */
    private void withScreenAsCurrent(Runnable action) {
        Screen prev = ScreenManager.currentScreen;
        ScreenManager.currentScreen = screen;
        try {
            action.run();
        } finally {
            if (ScreenManager.currentScreen == screen) {
                ScreenManager.currentScreen = prev;
            }
        }
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (!visible) return false;
        int left = getX() - RESIZE_HANDLE_SIZE;
        int top = getY() - RESIZE_HANDLE_SIZE;
        int right = getX() + getWidth() + RESIZE_HANDLE_SIZE;
        int bottom = getY() + getHeight() + RESIZE_HANDLE_SIZE;
        return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
    }

    /**
     * Passes through a context whose matrix stack already translates by the content origin.
     * Drawing calls go through unchanged, while scissor and tooltip coordinates, which the
     * delegate treats as absolute, are shifted by dx and dy.
     */
    private record ScissorOffsetDrawContext(IDrawContext delegate, int dx, int dy) implements IDrawContext {
        @Override
        public IMatrixStack getMatrices() {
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
            // Local scissor rectangles become absolute: with the content at (100, 40), local (0,
            // 0) to (50, 20) becomes (100, 40) to (150, 60).
            delegate.enableScissor(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        }

        @Override
        public boolean scissorsContains(int x, int y) {
            // The queried point is moved into absolute space like the scissor rectangle.
            return delegate.scissorsContains(x + dx, y + dy);
        }

        @Override
        public void disableScissor() {
            delegate.disableScissor();
        }

        @Override
        public void fill(int x1, int y1, int x2, int y2, int argb) {
            // No offset is needed, because the translated matrix stack moves the fill.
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
        public void drawItem(Object item, int x, int y, int z) {
            delegate.drawItem(item, x, y, z);
        }

        @Override
        public void drawMinecraftTooltip(MinecraftTooltip tooltip, int mouseX, int mouseY, int screenWidth, int screenHeight) {
            // Mouse position and screen size are shifted by the content origin, so a 400 px wide
            // content area at x 100 gives a horizontal limit of 500.
            delegate.drawMinecraftTooltip(tooltip, mouseX + dx, mouseY + dy, screenWidth + dx, screenHeight + dy);
        }

        @Override
        public void drawMinecraftItemTooltip(Object item, MinecraftTooltip fallback, int mouseX, int mouseY, int screenWidth, int screenHeight) {
            delegate.drawMinecraftItemTooltip(item, fallback, mouseX + dx, mouseY + dy, screenWidth + dx, screenHeight + dy);
        }

        @Override
        public void drawStyledText(Object text, int x, int y, int color, boolean shadow) {
            delegate.drawStyledText(text, x, y, color, shadow);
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
            return delegate.drawNativeTexture(texture, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight);
        }

        @Override
        public void drawInvertedRect(float x1, float y1, float x2, float y2) {
            delegate.drawInvertedRect(x1, y1, x2, y2);
        }

        @Override
        public void beginTextBatch() {
            delegate.beginTextBatch();
        }

        @Override
        public void endTextBatch() {
            delegate.endTextBatch();
        }
    }

    /**
     * Like ScissorOffsetDrawContext, but for the scaled preview: coordinates that bypass the
     * matrix stack are multiplied by scale and then offset by dx and dy.
     */
    private record ScaledScissorOffsetDrawContext(IDrawContext delegate, int dx, int dy, float scale) implements IDrawContext {
        @Override
        public IMatrixStack getMatrices() {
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
            // Local (10, 20) with scale 0.25 and offset (50, 60) becomes (52.5, 65).
            delegate.enableScissor(x1 * scale + dx, y1 * scale + dy, x2 * scale + dx, y2 * scale + dy);
        }

        @Override
        public boolean scissorsContains(int x, int y) {
            // Rounded to whole pixels after scaling and offsetting, since the delegate takes
            // integers.
            int sx = Math.round((x * scale) + dx);
            int sy = Math.round((y * scale) + dy);
            return delegate.scissorsContains(sx, sy);
        }

        @Override
        public void disableScissor() {
            delegate.disableScissor();
        }

        @Override
        public void fill(int x1, int y1, int x2, int y2, int argb) {
            // Drawing goes through unchanged, because the matrix stack already scales and
            // translates it.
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
        public void drawItem(Object item, int x, int y, int z) {
            delegate.drawItem(item, x, y, z);
        }

        @Override
        public void drawMinecraftTooltip(MinecraftTooltip tooltip, int mouseX, int mouseY, int screenWidth, int screenHeight) {
            // Each coordinate is scaled, offset and rounded.
            delegate.drawMinecraftTooltip(tooltip,
                    Math.round(mouseX * scale + dx),
                    Math.round(mouseY * scale + dy),
                    Math.round(screenWidth * scale + dx),
                    Math.round(screenHeight * scale + dy));
        }

        @Override
        public void drawMinecraftItemTooltip(Object item, MinecraftTooltip fallback, int mouseX, int mouseY, int screenWidth, int screenHeight) {
            delegate.drawMinecraftItemTooltip(item, fallback,
                    Math.round(mouseX * scale + dx),
                    Math.round(mouseY * scale + dy),
                    Math.round(screenWidth * scale + dx),
                    Math.round(screenHeight * scale + dy));
        }

        @Override
        public void drawStyledText(Object text, int x, int y, int color, boolean shadow) {
            delegate.drawStyledText(text, x, y, color, shadow);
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
            // Position and size are scaled, rounded and the position offset; the texture region
            // values go through unchanged.
            return delegate.drawNativeTexture(texture,
                    Math.round(x * scale + dx),
                    Math.round(y * scale + dy),
                    Math.round(width * scale),
                    Math.round(height * scale),
                    u, v, regionWidth, regionHeight, textureWidth, textureHeight);
        }

        @Override
        public void drawInvertedRect(float x1, float y1, float x2, float y2) {
            delegate.drawInvertedRect(x1, y1, x2, y2);
        }

        @Override
        public void beginTextBatch() {
            delegate.beginTextBatch();
        }

        @Override
        public void endTextBatch() {
            delegate.endTextBatch();
        }
    }
}
