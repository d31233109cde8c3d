/*
 * Keeps the desktop's windows in the inherited widgets list, whose order is the z-order: the last
 * entry is the topmost window. Opening a screen either raises an existing window with the same app
 * id, as the screen's behaviour policy allows, or wraps the screen in a new, placed and activated
 * window. Three fields hold the active window, the window that captured a mouse press, and the
 * pinned window that gets in-game keys; close, minimize and clear paths reset them. Mouse input
 * goes to the topmost visible window under the cursor or to the captured one, keys go to the
 * active window, and listener callbacks are sent with their exceptions swallowed. A parallel set
 * of in-game methods renders and routes input only for pinned, visible, non-minimized windows.
 */
package beldavex.rescreen.ui.screens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rescreen.debug.DebugManager;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

/**
 * Desktop root screen that manages all window widgets like a desktop environment.
 * Each opened Screen becomes a window (ScreenWindowWidget).
 */
public class DesktopWindowsOverlay extends Screen {

    /**
     * Callbacks for window lifecycle events; every method has an empty default, so a listener
     * overrides only what it needs. Any exception a callback throws is caught and dropped by the
     * overlay, so one failing listener does not stop the rest.
     */
    public interface DesktopWindowListener {
        default void windowOpened(ScreenWindowWidget window) {}

        default void windowClosed(ScreenWindowWidget window) {}

        default void windowActivated(ScreenWindowWidget window) {}

        default void windowMinimized(ScreenWindowWidget window) {}

        default void windowRestored(ScreenWindowWidget window) {}
    }

    /**
     * Copy-on-write, so each notification loop walks a snapshot and a callback may add or remove
     * listeners without disturbing the loop in progress.
     */
    private final CopyOnWriteArrayList<DesktopWindowListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns an unmodifiable copy, so callers can neither change the registered set nor see later
     * changes through it.
     */
    public List<DesktopWindowListener> getListeners() {
        return List.copyOf(this.listeners);
    }

    /**
     * A null listener is ignored instead of being stored.
     */
    public void addListener(DesktopWindowListener listener) {
        if (listener == null) {
            return;
        }
        // addIfAbsent keeps one registration per listener, so a repeated add does not produce
        // duplicate callbacks.
        this.listeners.addIfAbsent(listener);
    }

    public void removeListener(DesktopWindowListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Target of keyboard input and of the debug view context; it is null when no window is left to
     * activate.
     */
    private ScreenWindowWidget activeWindow;
    /**
     * Set only when a window handles a mouse press; cleared on release, on minimize, on close and
     * when windows are cleared.
     */
    private ScreenWindowWidget capturedWindow; // window capturing mouse drag/resize
    /**
     * Cleared by a click that misses every pinned window and when that window is closed.
     */
    private ScreenWindowWidget focusedPinnedWindow; // last pinned window that received mouse focus
    /**
     * Only grows; positionNewWindow uses it modulo 10 to pick the cascade step.
     */
    private int spawnCounter = 0; // used to offset windows spawn

    /**
     * Opens a new window displaying the given screen.
     * The window is added to this desktop overlay.
     */
    public ScreenWindowWidget openWindow(Screen screen) {
        return openWindow(screen, null);
    }

    public ScreenWindowWidget openWindow(Screen screen, String appId) {
        return openWindow(screen, appId, false);
    }

    /**
     * forceNewWindow skips the app-id reuse search, so a new window is always created.
     */
    public ScreenWindowWidget openWindow(Screen screen, String appId, boolean forceNewWindow) {
        return openWindow(screen, appId, forceNewWindow, false);
    }

    /**
     * Opens the screen as a window covering the whole desktop and its taskbar (the F11 state) from its first
     * layout on, or raises the window that already shows it.
     */
    public ScreenWindowWidget openFullScreenWindow(Screen screen, String appId) {
        // Reuse is decided by screen identity here, because the call below forces a new window and
        // so bypasses the app-id search.
        ScreenWindowWidget existing = getWindowForScreen(screen);
        if (existing != null) {
            restoreWindow(existing);
            return existing;
        }
        return openWindow(screen, appId, true, true);
    }

    /**
     * Private core of every openWindow variant; fullScreen starts the window in FakeSuperScreen
     * mode before its first layout.
     */
    private ScreenWindowWidget openWindow(Screen screen, String appId, boolean forceNewWindow, boolean fullScreen) {
        if (appId != null) {
            // Scans from topmost to bottom, so a reuse policy meets the most recently raised
            // window with this app id first.
            for (int i = this.widgets.size() - 1; i >= 0; i--) {
                if (!(this.widgets.get(i) instanceof ScreenWindowWidget existing)) {
                    continue;
                }

                if (!appId.equals(existing.getAppId())) {
                    continue;
                }

                // The first matching window settles the forced case and the no-policy case: the
                // loop stops and a new window is created.
                if (forceNewWindow) {
                    break;
                }

                if (!(screen instanceof DesktopWindowBehaviorProvider policy)) {
                    break;
                }

                // SINGLETON reuses the matching window: it is restored and raised instead of a
                // second one being opened.
                if (policy.getDesktopWindowBehavior() == DesktopWindowBehaviorProvider.DesktopWindowBehavior.SINGLETON) {
                    existing.restore();
                    bringToFront(existing);
                    return existing;
                }

                // For MERGE_INTO_EXISTING the screen decides per window; if it declines, or the
                // behaviour is any other value, the loop continues to older windows with the same
                // app id.
                if (policy.getDesktopWindowBehavior() == DesktopWindowBehaviorProvider.DesktopWindowBehavior.MERGE_INTO_EXISTING
                        && policy.mergeIntoExistingDesktopWindow(existing.getScreen())) {
                    existing.restore();
                    bringToFront(existing);
                    return existing;
                }
            }
        }

        // Reached when no reuse applied; from here on the window is new and not yet in the widgets
        // list.
        ScreenWindowWidget window = new ScreenWindowWidget(screen, appId);

        // Auto-close window when its screen requests closing
        window.setOnClose(() -> closeWindow(window));

        // Manage active/minimized state like a desktop environment
        window.addOnMinimizedChanged((w, minimized) -> {
            // Listener run on each minimized change of this window; it keeps the overlay's focus
            // fields in step with the window's state.
            if (minimized) {
                // When a window is minimized, it should not receive focus or active state.
                if (this.capturedWindow == w) {
                    // A minimized window cannot keep capturing the mouse, or later drags and
                    // releases would be routed to a hidden window.
                    this.capturedWindow = null;
                }
                if (this.activeWindow == w) {
                    // Focus falls to the topmost visible, non-minimized window, or to null when
                    // none is left.
                    this.activeWindow = findTopMostVisibleWindow();
                    updateDebugContext();
                }

                for (DesktopWindowListener l : this.listeners) {
                    try {
                        l.windowMinimized(w);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // When restored, the window becomes active and gets focus.
                this.activeWindow = w;
                // A restored window becomes active here; restoreWindow and bringToFront also raise
                // it in the z-order.
                updateDebugContext();

                for (DesktopWindowListener l : this.listeners) {
                    try {
                        l.windowRestored(w);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // Position window inside the overlay bounds so desktop resize won't place
        // windows off-screen.
        positionNewWindow(window);
        // Size and position are set first, so FakeSuperScreen is switched on only after the normal
        // bounds are known.
        if (fullScreen) {
            window.setFakeSuperScreen(true);
        }

        // Initialization runs before the taskbar anchor and the open animation are set, and after
        // sizing, so the screen's init sees the clamped size.
        window.ensureInitialized();
        // Anchor taskbar thumbnails from the exact overlay position used for spawn.
        window.updateTaskbarAnchorFromOverlay();
        window.markOpenAnimationPending();

        // Appended at the end of the list, which makes it the topmost window before bringToFront
        // runs.
        this.widgets.add(window);
        // Ensure the new window is properly resized/positioned inside desktop bounds
        window.onDesktopResize();
        // The new window becomes the active one
        this.activeWindow = window;
        // The window is already in the list, so bringToFront's remove and re-add succeed and its
        // activation callbacks and windowActivated notifications are sent.
        bringToFront(window); // Bring to front using the unified z-order logic

        // Notify listeners that a window was opened (after it became active)
        for (DesktopWindowListener l : this.listeners) {
            // windowOpened comes after windowActivated, since bringToFront sends its notifications
            // first.
            try {
                l.windowOpened(window);
            } catch (Exception ignored) {
            }
        }

        return window;
    }

    /**
     * The overlay has no content of its own; only the window widgets it manages carry UI.
     */
    @Override
    public void init() {
        // DesktopWindowsOverlay is transparent and doesn't need initialization
    }

    @Override
    public void renderBackground(IDrawContext context, int mouseX, int mouseY, float delta) {
        // Transparent - no background is drawn here
    }

    /**
     * Layer given to the topmost window; windows below it get consecutively smaller layers.
     */
    private static final int WINDOW_BASE_LAYER = 500;
    // The same side margin ScreenWindowWidget keeps on desktop resize, so a new window is not shrunk after its screen's init
    private static final float NORMAL_WINDOW_SIDE_MARGIN_RATIO = 0.2f;
    /**
     * Vertical counterpart of the side margin: with a 600-high work area, 0.05 rounds to 30 per
     * edge, so a new window can be at most 540 high.
     */
    private static final float NORMAL_WINDOW_HEIGHT_MARGIN_RATIO = 0.05f;

    /**
     * Draws nothing itself; it refreshes the window layers every frame so the z-order of the list
     * is reflected.
     */
    @Override
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        updateWindowLayers();
    }

    /**
     * Maps list order to layers. With three windows, offsets are 2, 1, 0, giving layers 498, 499
     * and 500, so the last window in the list draws on top. Widgets that are not windows are
     * skipped and do not use up a layer.
     */
    private void updateWindowLayers() {
        int total = 0;
        for (Widget w : this.widgets) {
            if (w instanceof ScreenWindowWidget) {
                total++;
            }
        }
        // With no windows there is nothing to layer, and total stays 0.
        if (total == 0) {
            return;
        }

        int index = 0;
        for (Widget w : this.widgets) {
            if (!(w instanceof ScreenWindowWidget window)) {
                continue;
            }

            int offset = total - 1 - index;
            window.setLayer(WINDOW_BASE_LAYER - offset);
            index++;
        }
    }

    /**
     * Desktop shortcut/task-hover close request.
     */
    public boolean requestCloseWindowForScreen(Screen screen) {
        // Closes the topmost window showing this exact screen instance; false means no window
        // shows it or the screen refused.
        if (screen == null) {
            return false;
        }

        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (!(this.widgets.get(i) instanceof ScreenWindowWidget window)) {
                continue;
            }
            if (window.getScreen() != screen) {
                continue;
            }

            // A provider returning false from closeThroughDesktopOverlay vetoes the close, and the
            // window stays untouched.
            if (screen instanceof DesktopWindowBehaviorProvider provider && !provider.closeThroughDesktopOverlay()) {
                // App explicitly cancelled the default desktop closing.
                return false;
            }
            if (screen instanceof DesktopWindowBehaviorProvider provider) {
                provider.onDesktopWindowClosing();
            }
            // onDesktopWindowClosing has already run by this point; the window itself is not
            // removed from the list here.
            window.forceFinalizeClose();
            return true;
        }

        return false;
    }

    /**
     * Get all windows currently managed by this overlay.
     */
    public java.util.List<ScreenWindowWidget> getWindows() {
        // Returns a new list in bottom-to-top order; changing it does not affect the overlay.
        java.util.List<ScreenWindowWidget> result = new java.util.ArrayList<>();
        for (Widget w : this.widgets) {
            if (w instanceof ScreenWindowWidget window) {
                result.add(window);
            }
        }
        return result;
    }

    /**
     * Compares by reference, so a different but equal screen instance does not count.
     */
    public boolean isScreenInWindow(Screen screen) {
        if (screen == null) {
            return false;
        }

        for (Widget widget : this.widgets) {
            if (widget instanceof ScreenWindowWidget window && window.getScreen() == screen) {
                return true;
            }
        }
        return false;
    }

    public ScreenWindowWidget getWindowForScreen(Screen screen) {
        if (screen == null) {
            return null;
        }

        // Scans from the top, so if one screen instance sits in several windows, the topmost one
        // is returned.
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget window && window.getScreen() == screen) {
                return window;
            }
        }
        return null;
    }

    /**
     * Forwards a desktop size change to every window.
     */
    public void onDesktopResize() {
        // Each window fits itself to the new desktop size; the overlay does not move or reorder
        // them.
        for (Widget w : this.widgets) {
            if (w instanceof ScreenWindowWidget window) {
                window.onDesktopResize();
            }
        }
    }

    /**
     * Returns the currently active window, or null if there is none.
     */
    public ScreenWindowWidget getActiveWindow() {
        return activeWindow;
    }

    /**
     * Check if the active window is visible, not minimized and in FakeSuperScreen mode.
     */
    public boolean hasActiveFakeSuperScreen() {
        // The active window must also be visible and not minimized for its full-screen mode to
        // count.
        return activeWindow != null && activeWindow.isVisible() && !activeWindow.isMinimized()
                && activeWindow.isFakeSuperScreen();
    }

    /**
     * Check if a window is currently capturing mouse events (during drag).
     */
    public boolean isCapturingWindow() {
        // True from a handled mouse press until the matching release, on either the desktop or the
        // in-game path.
        return capturedWindow != null;
    }

    /**
     * True if any window would be drawn by renderPinnedInGame, which uses the same test.
     */
    public boolean hasPinnedInGameWindows() {
        for (Widget widget : this.widgets) {
            if (widget instanceof ScreenWindowWidget window && isRenderablePinnedWindow(window)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Limits the in-game input paths to a capture that began on a pinned window.
     */
    public boolean isCapturingPinnedInGameWindow() {
        return this.capturedWindow != null && this.capturedWindow.isPinnedInGame();
    }

    public void minimizeWindow(ScreenWindowWidget window) {
        if (window == null) {
            return;
        }
        // Only the window's state is set here; the minimized-changed listener added in openWindow
        // updates the overlay's fields and notifies listeners.
        window.setMinimized(true);
    }

    public void restoreWindow(ScreenWindowWidget window) {
        if (window == null) {
            return;
        }
        // Restoring alone does not change the z-order, so the window is also raised and made
        // active.
        window.restore();
        bringToFront(window);
    }

    /**
     * Position a newly created window. Puts it centered in the desktop area, with
     * small cascade offsets when multiple windows open consecutively.
     */
    private void positionNewWindow(ScreenWindowWidget window) {
        // All geometry is measured in the client's desktop work area, which may not start at 0,0.
        ScreenManager.DesktopWorkArea area = this.client.getDesktopWorkArea();

        // Example with a 1000x600 area: the margin is 200 per side, so a window 800 wide shrinks
        // to 600; a window 500 wide keeps its width.
        int horizontalMargin = Math.max(0, Math.round(area.width() * NORMAL_WINDOW_SIDE_MARGIN_RATIO));
        int maxWindowWidth = Math.max(1, area.width() - (horizontalMargin * 2));
        int targetW = Math.max(1, Math.min(window.getWidth(), maxWindowWidth));

        // With a 600-high area the margin is 30 and the maximum height 540; a 400-high window is
        // unchanged.
        int verticalMargin = Math.max(0, Math.round(area.height() * NORMAL_WINDOW_HEIGHT_MARGIN_RATIO));
        int maxWindowHeight = Math.max(1, area.height() - (verticalMargin * 2));
        int targetH = Math.max(1, Math.min(window.getHeight(), maxWindowHeight));
        if (targetW != window.getWidth() || targetH != window.getHeight()) {
            // setSize is called only when clamping changed a dimension; the max(1, ...) terms keep
            // both sizes at least 1 even in a tiny area.
            window.setSize(targetW, targetH);
        }

        // Centred horizontally but placed a fifth of the spare height from the top: for a 600x400
        // window in 1000x600, base is (200, 40).
        int baseX = area.x() + Math.max(0, (area.width() - window.getWidth()) / 2);
        int baseY = area.y() + Math.max(0, (area.height() - window.getHeight()) / 5);

        // Cascade offset (simple incremental cascade). Use modulo for predictable
        // layout.
        int step = 18;
        int maxSteps = 10;
        // The counter cycles through offsets 0, 18, ... 162, so every tenth window starts again at
        // the base; the fourth window gets off 54 and lands at (254, 94) in the example.
        int idx = (spawnCounter++) % maxSteps;
        int off = idx * step;

        int x = baseX + off;
        int y = baseY + off;

        // The allowed range keeps the whole window inside the area. In the example max is (400,
        // 200), so (254, 94) stays; when the window is as large as the area, max equals min and it
        // sits at the area origin.
        int minX = area.x();
        int minY = area.y();
        int maxX = area.x() + Math.max(0, area.width() - window.getWidth());
        int maxY = area.y() + Math.max(0, area.height() - window.getHeight());

        int clampX = Math.max(minX, Math.min(x, maxX));
        int clampY = Math.max(minY, Math.min(y, maxY));

        window.setPosition(clampX, clampY);
    }

    /**
     * Closes a specific window.
     */
    public void closeWindow(ScreenWindowWidget window) {
        // Popups owned by the window's screen are cleared before the window leaves the list;
        // peekPopupOverlay may return null, and then this step is skipped.
        PopupOverlay popupOverlay = ScreenManager.getInstance().peekPopupOverlay();
        
        if (popupOverlay != null && window != null && window.getScreen() != null) {
            popupOverlay.clearOwnedPopups(window.getScreen());
        }

        // Removal comes before the search for a new active window, so the closing window cannot be
        // chosen again.
        this.widgets.remove(window);

        // The replacement is the topmost visible, non-minimized window; if none is left, the
        // desktop screen is what gets onDesktopWindowActivated.
        if (this.activeWindow == window) {
            this.activeWindow = null;
            // Try to find new active window
            this.activeWindow = findTopMostVisibleWindow();
            updateDebugContext();
            // What is left in front (that window, else the desktop) is activated, as a window brought to front is
            Screen front = activeWindow != null ? activeWindow.getScreen() : ScreenManager.getInstance().getDesktopSuperScreen();
            // Runs only when the closed window was active; closing a background window leaves the
            // focus unchanged.
            if (front instanceof DesktopWindowBehaviorProvider provider) provider.onDesktopWindowActivated();
        }

        // Capture and pinned key focus are dropped so no further input reaches the closed window.
        if (this.capturedWindow == window) {
            this.capturedWindow = null;
        }

        if (this.focusedPinnedWindow == window) {
            this.focusedPinnedWindow = null;
        }

        // Listeners are told last, after every focus field points away from the closed window.
        for (DesktopWindowListener l : this.listeners) {
            try {
                l.windowClosed(window);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Brings a specific window to the front (topmost position in render order).
     * Handles minimized windows by restoring them first and manages z-order.
     *
     * @param window The window to bring to front
     */
    public void bringToFront(ScreenWindowWidget window) {
        // A minimized window is restored first and windowRestored is sent; this happens even when
        // the window is not in this overlay's list.
        if (window != null && window.isMinimized()) {
            window.restore();
            for (DesktopWindowListener l : this.listeners) {
                try {
                    l.windowRestored(window);
                } catch (Exception ignored) {
                }
            }
        }

        // Removing and re-adding moves the window to the end of the list, the topmost z-order
        // position. Activation, the provider callback and windowActivated happen only when the
        // window was in the list, so a window this overlay does not manage is not made active.
        if (this.widgets.remove(window)) {
            this.widgets.add(window);
            this.activeWindow = window;
            updateDebugContext();
            if (window.getScreen() instanceof DesktopWindowBehaviorProvider provider) {
                provider.onDesktopWindowActivated();
            }

            for (DesktopWindowListener l : this.listeners) {
                try {
                    l.windowActivated(window);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Closes the active window (e.g., via keyboard shortcut).
     */
    public void closeActiveWindow() {
        // With no active window the call does nothing; it does not fall back to another window.
        if (this.activeWindow != null) {
            Screen screen = this.activeWindow.getScreen();
            // Inform the screen first so it can veto closure.
            if (screen instanceof DesktopWindowBehaviorProvider provider && !provider.closeThroughDesktopOverlay()) {
                // App explicitly cancelled the default desktop closing.
                return;
            }
            // Same order as requestCloseWindowForScreen: the veto check first, then
            // onDesktopWindowClosing, then forceFinalizeClose.
            if (screen instanceof DesktopWindowBehaviorProvider provider) {
                provider.onDesktopWindowClosing();
            }
            this.activeWindow.forceFinalizeClose();
        }
    }

    /**
     * Closes every currently opened window.
     */
    public void closeAllWindows() {
        // Unlike closeActiveWindow, no veto is asked for; every screen is told it is closing and
        // every window is force-closed.
        PopupOverlay popupOverlay = ScreenManager.getInstance().peekPopupOverlay();
        // The loop walks a separate list, so it is not affected by any change to the widgets list
        // while a window closes.
        java.util.List<ScreenWindowWidget> windows = getWindows();
        for (ScreenWindowWidget w : windows) {
            if (popupOverlay != null && w.getScreen() != null) {
                popupOverlay.clearOwnedPopups(w.getScreen());
            }
            if (w.getScreen() instanceof DesktopWindowBehaviorProvider provider) {
                provider.onDesktopWindowClosing();
            }
            w.forceFinalizeClose();
        }
        // Clears the whole widgets list, including any non-window widgets, and then resets all
        // three focus fields.
        this.widgets.clear();
        this.activeWindow = null;
        this.capturedWindow = null;
        this.focusedPinnedWindow = null;
    }

    /**
     * Clears all managed windows without running their close callbacks; each screen
     * is only notified through removed() and listeners receive windowClosed.
     */
    public void clearAllWindows() {
        PopupOverlay popupOverlay = ScreenManager.getInstance().peekPopupOverlay();
        java.util.List<ScreenWindowWidget> closedWindows = new java.util.ArrayList<>();
        // Walks from topmost to bottom, so closedWindows, and the windowClosed calls made from it,
        // go from the top window downward.
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget w) {
                // Detaching the close callback first means nothing left from this window calls
                // closeWindow after the list is cleared.
                w.setOnClose(null);
                if (popupOverlay != null && w.getScreen() != null) {
                    popupOverlay.clearOwnedPopups(w.getScreen());
                }
                if (w.getScreen() != null) {
                    // removed() is the only lifecycle call a screen gets here;
                    // onDesktopWindowClosing and forceFinalizeClose are not used.
                    w.getScreen().removed();
                }
                closedWindows.add(w);
            }
        }
        // State is reset before any listener runs, so callbacks see an empty desktop with no
        // active, captured or focused window.
        this.widgets.clear();
        this.activeWindow = null;
        this.capturedWindow = null;
        this.focusedPinnedWindow = null;

        for (ScreenWindowWidget window : closedWindows) {
            for (DesktopWindowListener l : this.listeners) {
                try {
                    l.windowClosed(window);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * In-game path: layers are refreshed as in render, then only renderable pinned windows draw,
     * bottom to top in list order.
     */
    public void renderPinnedInGame(IDrawContext context, int mouseX, int mouseY, float delta) {
        updateWindowLayers();
        for (Widget widget : this.widgets) {
            if (widget instanceof ScreenWindowWidget window && isRenderablePinnedWindow(window)) {
                window.render(context, mouseX, mouseY, delta);
            }
        }
    }

    /**
     * Only renderable pinned windows take in-game clicks; a click that hits none of them clears
     * the pinned key focus and reports unhandled.
     */
    public boolean mouseClickedPinnedInGame(double mouseX, double mouseY, int button) {
        ScreenWindowWidget window = findTopMostPinnedWindowAt(mouseX, mouseY);
        if (window == null) {
            this.focusedPinnedWindow = null;
            return false;
        }

        // The window is raised and made active before the click is forwarded, even if it then does
        // not handle the click.
        bringToFront(window);
        boolean handled = window.mouseClicked(mouseX, mouseY, button);
        // Only a handled click captures the mouse and takes keyboard focus.
        if (handled) {
            this.capturedWindow = window;
            this.focusedPinnedWindow = window;
        }
        return handled;
    }

    /**
     * A captured pinned window gets the release wherever the cursor is, and the release always
     * counts as handled.
     */
    public boolean mouseReleasedPinnedInGame(double mouseX, double mouseY, int button) {
        if (isCapturingPinnedInGameWindow()) {
            this.capturedWindow.mouseReleased(mouseX, mouseY, button);
            this.capturedWindow = null;
            return true;
        }

        // Without a capture, the release goes to the topmost pinned window under the cursor and
        // its own result is returned.
        ScreenWindowWidget window = findTopMostPinnedWindowAt(mouseX, mouseY);
        return window != null && window.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Drags go only to a captured pinned window; a drag that started elsewhere is not handled.
     */
    public boolean mouseDraggedPinnedInGame(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isCapturingPinnedInGameWindow()) {
            return this.capturedWindow.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        return false;
    }

    public boolean mouseScrolledPinnedInGame(double mouseX, double mouseY, double horizontalAmount,
            double verticalAmount) {
        ScreenWindowWidget window = findTopMostPinnedWindowAt(mouseX, mouseY);
        // Only the vertical amount is forwarded, with coordinates truncated to int as the window's
        // scroll method takes them.
        return window != null && window.mouseScrolled((int) mouseX, (int) mouseY, verticalAmount);
    }

    /**
     * Movement follows the capture while dragging; otherwise it reaches only the topmost pinned
     * window under the cursor.
     */
    public void mouseMovedPinnedInGame(double mouseX, double mouseY) {
        if (isCapturingPinnedInGameWindow()) {
            this.capturedWindow.mouseMoved(mouseX, mouseY);
            return;
        }

        ScreenWindowWidget window = findTopMostPinnedWindowAt(mouseX, mouseY);
        if (window != null) {
            window.mouseMoved(mouseX, mouseY);
        }
    }

    /**
     * Keys go only to the pinned window that last took a handled click, and only while it is still
     * pinned, visible and not minimized.
     */
    public boolean keyPressedPinnedInGame(int keyCode, int scanCode, int modifiers) {
        return this.focusedPinnedWindow != null
                && isRenderablePinnedWindow(this.focusedPinnedWindow)
                && this.focusedPinnedWindow.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean keyReleasedPinnedInGame(int keyCode, int scanCode, int modifiers) {
        return this.focusedPinnedWindow != null
                && isRenderablePinnedWindow(this.focusedPinnedWindow)
                && this.focusedPinnedWindow.keyReleased(keyCode, scanCode, modifiers);
    }

    public boolean charTypedPinnedInGame(char chr, int modifiers) {
        return this.focusedPinnedWindow != null
                && isRenderablePinnedWindow(this.focusedPinnedWindow)
                && this.focusedPinnedWindow.charTyped(chr, modifiers);
    }

    /**
     * Shared test for in-game rendering, hit-testing and key routing, so a window drawn in game is
     * also the one that can take input.
     */
    private boolean isRenderablePinnedWindow(ScreenWindowWidget window) {
        return window.isPinnedInGame() && window.isVisible() && !window.isMinimized();
    }

    /**
     * Scans from the top so the window drawn above wins when pinned windows overlap.
     */
    private ScreenWindowWidget findTopMostPinnedWindowAt(double mouseX, double mouseY) {
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget window
                    && isRenderablePinnedWindow(window)
                    && window.isMouseOver(mouseX, mouseY)) {
                return window;
            }
        }
        return null;
    }

    /**
     * Covers all visible windows, pinned or not, and does not change focus or z-order.
     */
    public boolean isMouseOverAnyWindow(double mouseX, double mouseY) {
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget window
                    && window.isVisible()
                    && window.isMouseOver(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isMouseOverAnyWindow, but returns the topmost hit instead of a flag.
     */
    public ScreenWindowWidget findTopMostWindowAt(double mouseX, double mouseY) {
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget window
                    && window.isVisible()
                    && window.isMouseOver(mouseX, mouseY)) {
                return window;
            }
        }
        return null;
    }

    /**
     * Used to pick a new active window and as the fallback target for keys; a minimized window
     * never qualifies, even if it reports itself visible.
     */
    private ScreenWindowWidget findTopMostVisibleWindow() {
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget window
                    && window.isVisible()
                    && !window.isMinimized()) {
                return window;
            }
        }
        return null;
    }

    /**
     * The debug view follows the active window's app id, falls back to the desktop screen's id,
     * and is set to null when neither exists.
     */
    private void updateDebugContext() {
        if (this.activeWindow != null && this.activeWindow.getScreen() != null) {
            DebugManager.getInstance().setViewContext(this.activeWindow.getScreen().getDesktopAppId());
        } else {
            Screen superScreen = ScreenManager.getInstance().getDesktopSuperScreen();
            if (superScreen != null) {
                DebugManager.getInstance().setViewContext(superScreen.getDesktopAppId());
            } else {
                DebugManager.getInstance().setViewContext(null);
            }
        }
    }

    // ==================== Input Handling ====================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Find topmost visible window under cursor
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            // Only the topmost visible window under the cursor is tried; if it does not handle the
            // click, windows below never see it.
            if (this.widgets.get(i) instanceof ScreenWindowWidget window
                    && window.isVisible()
                    && window.isMouseOver(mouseX, mouseY)) {
                // Raised and activated before the click is forwarded, so the window is already
                // active while it handles the press.
                bringToFront(window);
                boolean handled = window.mouseClicked(mouseX, mouseY, button);
                // A handled click captures the mouse, so drags and the release go to this window
                // even after the cursor leaves it.
                if (handled) {
                    this.capturedWindow = window;
                }
                return handled;
            }
        }
        return false;
    }

    /**
     * A captured window gets the release wherever the cursor is and the event counts as handled;
     * without a capture, the topmost visible window under the cursor decides.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.capturedWindow != null) {
            this.capturedWindow.mouseReleased(mouseX, mouseY, button);
            this.capturedWindow = null;
            return true;
        }
        // Find the window that's under the mouse cursor
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget window
                    && window.isVisible()
                    && window.isMouseOver(mouseX, mouseY)) {
                return window.mouseReleased(mouseX, mouseY, button);
            }
        }
        return false;
    }

    /**
     * Drags are routed only through a capture; with none they report unhandled rather than being
     * hit-tested.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.capturedWindow != null) {
            return this.capturedWindow.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        return false;
    }

    /**
     * Forwards the vertical amount only, with coordinates truncated to int, to the topmost visible
     * window under the cursor.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Find the window that's scrolled.
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget window
                    && window.isVisible()
                    && window.isMouseOver(mouseX, mouseY)) {
                return window.mouseScrolled((int) mouseX, (int) mouseY, verticalAmount);
            }
        }
        return false;
    }

    /**
     * Unlike clicks, movement never changes z-order or focus; it only reaches the captured window
     * or the topmost one under the cursor.
     */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (this.capturedWindow != null) {
            // Keep routing movement to the captured window during resize/drag, regardless
            // of cursor position
            this.capturedWindow.mouseMoved(mouseX, mouseY);
            return;
        }
        // Forward mouse move to the window under cursor
        for (int i = this.widgets.size() - 1; i >= 0; i--) {
            if (this.widgets.get(i) instanceof ScreenWindowWidget window
                    && window.isVisible()
                    && window.isMouseOver(mouseX, mouseY)) {
                window.mouseMoved(mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * The F11 toggle applies only to a visible, non-minimized active window; otherwise the key is
     * routed like any other.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // F11: Toggle FakeSuperScreen for active window
        if (keyCode == 300 && activeWindow != null && activeWindow.isVisible() && !activeWindow.isMinimized()) {
            activeWindow.toggleFakeSuperScreen();
            return true;
        }

        // If there's an active visible window, send input only to it
        if (activeWindow != null && activeWindow.isVisible() && !activeWindow.isMinimized()) {
            // The event counts as handled whatever the window returns, so while any window can
            // take keys, none fall through to the caller.
            activeWindow.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }

        // Otherwise, send to the last non-minimized window to keep focus
        ScreenWindowWidget last = findTopMostVisibleWindow();
        // Reached when the active window is null, hidden or minimized; the topmost usable window
        // gets the key without becoming active.
        if (last != null) {
            last.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return false;
    }

    /**
     * Same routing as keyPressed without the F11 check: the active window first, then the topmost
     * visible window, and handled whenever a target exists.
     */
    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // If there's an active visible window, send input only to it
        if (activeWindow != null && activeWindow.isVisible() && !activeWindow.isMinimized()) {
            activeWindow.keyReleased(keyCode, scanCode, modifiers);
            return true;
        }

        ScreenWindowWidget last = findTopMostVisibleWindow();
        if (last != null) {
            last.keyReleased(keyCode, scanCode, modifiers);
            return true;
        }
        return false;
    }

    /**
     * Same routing as keyReleased; characters reach at most one window and are reported as handled
     * whenever a target exists.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        // If there's an active visible window, send input only to it
        if (activeWindow != null && activeWindow.isVisible() && !activeWindow.isMinimized()) {
            activeWindow.charTyped(chr, modifiers);
            return true;
        }

        ScreenWindowWidget last = findTopMostVisibleWindow();
        if (last != null) {
            last.charTyped(chr, modifiers);
            return true;
        }
        return false;
    }
}
