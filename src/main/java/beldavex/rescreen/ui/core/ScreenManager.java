/*
 * Keeps one full-screen base screen plus an ordered list of overlay screens, and turns
 * window-pixel input into GUI-scaled coordinates before passing render and input events to them.
 * In desktop mode, setScreen sends most screens into windows managed by DesktopWindowsOverlay,
 * which sit above a desktop super screen built lazily from a supplier. setScreenRaw is the only
 * method that replaces currentScreen, and it tears down every overlay, so ensureDesktop and
 * ensureDesktopOverlay must re-add the desktop overlays afterwards. The popup overlay is kept last
 * in the list, so it draws last and is asked first. render and updateDimensions notice a change of
 * Config.desktopMode and rebuild the layout through switchDesktopMode.
 */
package beldavex.rescreen.ui.core;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.debug.DebugManager;
import beldavex.rescreen.debug.DebugOverlay;
import beldavex.rescreen.platform.ClipboardHandler;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.MouseCursor;
import beldavex.rescreen.ui.desktop.DesktopBounds;
import beldavex.rescreen.ui.desktop.DesktopMetrics;
import beldavex.rescreen.ui.desktop.DesktopShellScreen;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.screens.PopupOverlay;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;

public class ScreenManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ScreenManager instance;
    /**
     * Within this class it is assigned only by setScreenRaw. In desktop mode it is normally the
     * desktop super screen, or a screen that currently lives in a desktop window.
     */
    public static Screen currentScreen;
    /**
     * Drawn in list order after currentScreen, while input walks the list from the end, so the
     * last overlay draws on top and gets the first chance at events. The copy-on-write list lets
     * the for-each loops keep iterating a snapshot while overlays are added or removed during a
     * callback.
     */
    private final List<Screen> overlays = new CopyOnWriteArrayList<>();

    /**
     * Raw window size in pixels, as last passed to updateDimensions.
     */
    private int windowWidth;
    private int windowHeight;
    /**
     * Window size divided by guiScale and truncated, e.g. 1920x1080 at scale 2.0 gives 960x540,
     * and at 3.0 gives 640x360.
     */
    private int scaledWidth;
    private int scaledHeight;
    public static final float MIN_GUI_SCALE = 1.0f;
    public static final float MAX_GUI_SCALE = 4.0f;

    private float guiScale = 2.0f;
    /**
     * Scale seen at the end of the previous updateDimensions. It starts at 0, so the first resize
     * always counts as a desktop change.
     */
    private float lastGuiScale = 0.0f;

    /**
     * Zero means no handle was set, and getActiveWindowHandle then falls back to Main.window.
     */
    private long windowHandle;

    private ClipboardHandler clipboardHandler;

    /**
     * Concurrent queue, so any thread may post work while processTasks drains it on the thread
     * that calls it.
     */
    private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();

    /**
     * Builds the desktop super screen on demand in ensureDesktop when desktopSuperScreen is still
     * null.
     */
    private Supplier<? extends Screen> desktopSuperScreenSupplier;
    private Screen desktopSuperScreen;
    private DesktopWindowsOverlay desktopWindowsOverlay;
    private DesktopUiOverlay desktopUiOverlay;
    private PopupOverlay popupOverlay;

    /**
     * Copy of Config.desktopMode from the last layout switch. render and updateDimensions compare
     * it with the live flag to detect a toggle.
     */
    private boolean lastDesktopMode = Config.desktopMode;

    private ScreenManager() {
    }

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    /**
     * Routes a screen change. The desktop rules below apply only when desktop mode is on, a
     * desktop super screen or its supplier exists, and the screen is non-null. Any other call,
     * including every null screen, replaces currentScreen directly. In desktop mode a screen
     * becomes either the desktop itself, a full-screen window, a raised existing window or a new
     * window, depending on the checks in order.
     */
    public void setScreen(Screen screen) {
        if (Config.desktopMode && (desktopSuperScreenSupplier != null || desktopSuperScreen != null) && screen != null) {
            // Going back to the desktop from one of its windows closes that window
            if (desktopSuperScreen != null && isDesktopSuperScreen(screen) && isDesktopWindowScreen(currentScreen)) {
                ensureDesktopOverlay();
                // When the close request returns false, the active window is closed instead, so
                // the step back to the desktop still removes a window.
                if (!desktopWindowsOverlay.requestCloseWindowForScreen(currentScreen)) {
                    desktopWindowsOverlay.closeActiveWindow();
                }
                // The caller passed a different instance of the desktop class. The existing
                // desktop is kept, and the unused instance gets removed() so its teardown runs.
                if (screen != desktopSuperScreen) {
                    screen.removed();
                }
                return;
            }

            // A screen must sit at super-screen level when it refuses windowing through
            // DesktopWindowBehaviorProvider, or when it asks for this itself.
            boolean forceSuper = !allowDesktopWindow(screen) || screen.shouldForceSuperScreen();
            if (forceSuper) {
                ensureDesktopOverlay();
                // A screen that is not a desktop itself covers the desktop as a full-screen window, which keeps the other windows
                if (desktopSuperScreen != null && !(screen instanceof DesktopShellScreen)) {
                    desktopWindowsOverlay.openFullScreenWindow(screen, getDesktopAppId(screen));
                    return;
                }
                // Reached when no desktop exists yet or the screen is itself a DesktopShellScreen.
                // The window holding the current screen is closed before the screen becomes the
                // new desktop.
                if (desktopWindowsOverlay != null && isDesktopWindowScreen(currentScreen)) {
                    if (!desktopWindowsOverlay.requestCloseWindowForScreen(currentScreen)) {
                        desktopWindowsOverlay.closeActiveWindow();
                    }
                }
                // When the desktop actually changes, setDesktopSuperScreen also clears every
                // window and the desktop UI widgets.
                setDesktopSuperScreen(screen);
                if (currentScreen != screen) {
                    setScreenRaw(screen);
                }
                return;
            }

            // Builds the desktop from the supplier when needed, and once one exists, makes sure
            // the windows overlay is present for the steps below.
            ensureDesktop();
            // Another instance of the desktop's own class counts as going back to the desktop. The
            // active window closes and the new instance is discarded.
            if (desktopSuperScreen != null && screen.getClass() == desktopSuperScreen.getClass()) {
                ensureDesktopOverlay();
                if (desktopWindowsOverlay != null) {
                    desktopWindowsOverlay.closeActiveWindow();
                }
                if (screen != desktopSuperScreen) {
                    screen.removed();
                }
                return;
            }
            if (screen == desktopSuperScreen) {
                ensureDesktopOverlay();
                if (desktopWindowsOverlay != null) {
                    desktopWindowsOverlay.closeActiveWindow();
                }
                return;
            }
            // Going back to a screen that already has a window closes the caller's window and raises that one
            ScreenWindowWidget existing = desktopWindowsOverlay.getWindowForScreen(screen);
            if (existing != null) {
                // The caller's window is closed only when it holds a different screen, so raising
                // the window that is already current closes nothing.
                if (currentScreen != screen && isDesktopWindowScreen(currentScreen)) {
                    desktopWindowsOverlay.requestCloseWindowForScreen(currentScreen);
                }
                desktopWindowsOverlay.restoreWindow(existing);
                return;
            }
            // Holding shift opens the screen in a new window
            boolean forceNewWindow = isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
            // Blank app ids reach openWindow as null, through getDesktopAppId.
            desktopWindowsOverlay.openWindow(screen, getDesktopAppId(screen), forceNewWindow);
        } else {
            setScreenRaw(screen);
        }
    }

    public void clearDesktopWindows() {
        if (desktopWindowsOverlay != null) {
            desktopWindowsOverlay.clearAllWindows();
        }
    }

    /**
     * The desktop is built at once only when the window size is already known. Otherwise
     * updateDimensions builds it on its first call with the supplier set.
     */
    public void setDesktopSuperScreenSupplier(Supplier<? extends Screen> supplier) {
        desktopSuperScreenSupplier = supplier;
        if (Config.desktopMode && windowWidth > 0 && windowHeight > 0) {
            ensureDesktop();
        }
    }

    /**
     * Passing the current desktop again only re-checks the desktop setup. Swapping it in desktop
     * mode first drops all windows and desktop UI widgets, clearing focus before the widget list.
     * ensureDesktop then makes the new desktop current through setScreenRaw. Outside desktop mode
     * only the field changes, and switchDesktopMode uses it later.
     */
    public void setDesktopSuperScreen(Screen screen) {
        if (desktopSuperScreen == screen) {
            if (Config.desktopMode) {
                ensureDesktop();
            }
            return;
        }
        if (Config.desktopMode) {
            clearDesktopWindows();
            if (desktopUiOverlay != null) {
                desktopUiOverlay.setFocusedWidget(null);
                desktopUiOverlay.widgets.clear();
            }
        }
        desktopSuperScreen = screen;
        if (Config.desktopMode) {
            ensureDesktop();
        }
    }

    public Screen getDesktopSuperScreen() {
        return desktopSuperScreen;
    }

    /**
     * Opens a window directly, skipping setScreen's desktop and super-screen checks. Holding
     * either shift key asks for a new window, and nothing opens when no windows overlay exists.
     */
    public void openWindow(Screen screen) {
        ensureDesktop();
        if (desktopWindowsOverlay != null) {
            boolean forceNewWindow = isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
            desktopWindowsOverlay.openWindow(screen, getDesktopAppId(screen), forceNewWindow);
        }
    }

    /**
     * Outside desktop mode this returns null. Otherwise the call creates and attaches the desktop
     * overlays as a side effect.
     */
    public DesktopWindowsOverlay getDesktopWindowsOverlay() {
        if (!Config.desktopMode) {
            return null;
        }
        ensureDesktopOverlay();
        return desktopWindowsOverlay;
    }

    public Screen getDesktopUiOverlay() {
        if (!Config.desktopMode) {
            return null;
        }
        ensureDesktopOverlay();
        return desktopUiOverlay;
    }

    /**
     * Render-path coordinates pass through unchanged, unlike the event methods below.
     * Notifications are ticked and drawn even when desktop mode is off.
     */
    public void renderPinnedInGameWindows(IDrawContext context, int mouseX, int mouseY, float delta) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            desktopWindowsOverlay.renderPinnedInGame(context, mouseX, mouseY, delta);
        }
        Notification.tickAll(delta);
        Notification.renderAll(context, mouseX, mouseY, delta);
    }

    /**
     * The pinned in-game handlers divide pointer positions and drag deltas by guiScale, but pass
     * scroll amounts and keys through unchanged. They return false outside desktop mode, so the
     * caller can handle the event itself.
     */
    public boolean mouseClickedPinnedInGame(double mouseX, double mouseY, int button) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            return desktopWindowsOverlay.mouseClickedPinnedInGame(mouseX / guiScale, mouseY / guiScale, button);
        }
        return false;
    }

    public boolean mouseReleasedPinnedInGame(double mouseX, double mouseY, int button) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            return desktopWindowsOverlay.mouseReleasedPinnedInGame(mouseX / guiScale, mouseY / guiScale, button);
        }
        return false;
    }

    public boolean mouseDraggedPinnedInGame(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            return desktopWindowsOverlay.mouseDraggedPinnedInGame(mouseX / guiScale, mouseY / guiScale, button,
                    deltaX / guiScale, deltaY / guiScale);
        }
        return false;
    }

    public boolean mouseScrolledPinnedInGame(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            return desktopWindowsOverlay.mouseScrolledPinnedInGame(mouseX / guiScale, mouseY / guiScale,
                    horizontalAmount, verticalAmount);
        }
        return false;
    }

    public void mouseMovedPinnedInGame(double mouseX, double mouseY) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            desktopWindowsOverlay.mouseMovedPinnedInGame(mouseX / guiScale, mouseY / guiScale);
        }
    }

    public boolean keyPressedPinnedInGame(int keyCode, int scanCode, int modifiers) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            return desktopWindowsOverlay.keyPressedPinnedInGame(keyCode, scanCode, modifiers);
        }
        return false;
    }

    public boolean keyReleasedPinnedInGame(int keyCode, int scanCode, int modifiers) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            return desktopWindowsOverlay.keyReleasedPinnedInGame(keyCode, scanCode, modifiers);
        }
        return false;
    }

    public boolean charTypedPinnedInGame(char chr, int modifiers) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            return desktopWindowsOverlay.charTypedPinnedInGame(chr, modifiers);
        }
        return false;
    }

    /**
     * Creates the popup overlay if needed and moves it to the top of the overlays.
     * peekPopupOverlay returns the field as it is, possibly null, and changes nothing.
     */
    public PopupOverlay getPopupOverlay() {
        ensurePopupOverlay();
        return popupOverlay;
    }

    public PopupOverlay peekPopupOverlay() {
        return popupOverlay;
    }

    /**
     * Blank or missing ids become null, so callers see only a real id or null.
     */
    private String getDesktopAppId(Screen screen) {
        if (screen == null) {
            return null;
        }
        String id = screen.getDesktopAppId();
        return (id == null || id.isBlank()) ? null : id;
    }

    /**
     * The order matters. The desktop is built first, then made current unless the current screen
     * sits inside a window, and the overlays are attached last, because setScreenRaw empties the
     * overlay list.
     */
    private void ensureDesktop() {
        if (!Config.desktopMode) {
            return;
        }
        if (desktopSuperScreen == null && desktopSuperScreenSupplier != null) {
            desktopSuperScreen = desktopSuperScreenSupplier.get();
        }
        if (desktopSuperScreen == null) {
            return;
        }
        if (currentScreen != desktopSuperScreen && !isDesktopWindowScreen(currentScreen)) {
            setScreenRaw(desktopSuperScreen);
        }
        ensureDesktopOverlay();
    }

    /**
     * The windows overlay is added before the desktop UI overlay, so the UI chrome draws above the
     * windows and is asked first in the overlay loops.
     */
    private void ensureDesktopOverlay() {
        if (desktopWindowsOverlay == null) {
            desktopWindowsOverlay = new DesktopWindowsOverlay();
        }
        if (!overlays.contains(desktopWindowsOverlay)) {
            addOverlay(desktopWindowsOverlay);
        }
        ensureDesktopUiOverlay();
        // addOverlay moves the popup to the end only when it adds something. This call also keeps
        // the popup on top and re-sized when both overlays were already present.
        if (popupOverlay != null && overlays.contains(popupOverlay)) {
            ensurePopupOverlay();
        }
    }

    private void ensureDesktopUiOverlay() {
        if (desktopUiOverlay == null) {
            desktopUiOverlay = new DesktopUiOverlay();
        }
        if (!overlays.contains(desktopUiOverlay)) {
            addOverlay(desktopUiOverlay);
        }
    }

    /**
     * An already attached popup is moved to the end and re-sized without init. Only a popup that
     * is not yet attached goes through addOverlay's full updateDimensions, onDisplayed and init
     * sequence.
     */
    private void ensurePopupOverlay() {
        if (popupOverlay == null) {
            popupOverlay = new PopupOverlay();
        }
        if (overlays.contains(popupOverlay)) {
            overlays.remove(popupOverlay);
            overlays.add(popupOverlay);
            popupOverlay.updateDimensions();
            return;
        }
        addOverlay(popupOverlay);
    }

    /**
     * Tears down everything before showing the new screen: popups are cleared, the old screen is
     * removed, every overlay gets removed() and the list is emptied, and image caches are dropped.
     * The desktop overlays are therefore gone afterwards and must be re-added by the caller.
     * Passing the current screen is a no-op, and null is allowed.
     */
    private void setScreenRaw(Screen screen) {
        if (currentScreen == screen) {
            return;
        }
        if (popupOverlay != null) {
            popupOverlay.clearAllPopups();
        }
        if (currentScreen != null) {
            currentScreen.removed();
        }
        overlays.forEach(Screen::removed);
        overlays.clear();
        HttpUtils.clearImageCaches();
        currentScreen = screen;
        if (currentScreen != null) {
            // Size first, then onDisplayed, then init, the same order addOverlay uses.
            currentScreen.updateDimensions();
            currentScreen.onDisplayed();
            currentScreen.init();
            DebugManager.getInstance().setViewContext(getDesktopAppId(currentScreen));
        } else {
            DebugManager.getInstance().setViewContext(null);
        }
    }

    /**
     * Duplicates are ignored. The popup is kept last, e.g. [windows, popup] plus ui gives
     * [windows, popup, ui], then the popup is moved to give [windows, ui, popup].
     */
    public void addOverlay(Screen screen) {
        if (!overlays.contains(screen)) {
            overlays.add(screen);
            screen.updateDimensions();
            screen.onDisplayed();
            screen.init();
            if (popupOverlay != null && screen != popupOverlay && overlays.remove(popupOverlay)) {
                overlays.add(popupOverlay);
                popupOverlay.updateDimensions();
            }
        }
    }

    public List<Screen> getOverlays() {
        // Returns an immutable snapshot, so the caller cannot change the live list.
        return List.copyOf(overlays);
    }

    /**
     * Popups owned by the screen are cleared even when it is not an overlay. removed() runs only
     * if it really was in the list.
     */
    public void removeOverlay(Screen screen) {
        if (popupOverlay != null) {
            popupOverlay.clearOwnedPopups(screen);
        }
        if (overlays.remove(screen)) {
            screen.removed();
        }
    }

    public Screen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * A pending desktop-mode switch runs first, so the new sizes apply to the new layout. When the
     * current screen lives in a window, the desktop super screen is resized in its place.
     * onDesktopResize fires only when the scaled size or scale changed, e.g. going from scale 2 to
     * 3 at 1920x1080 turns 960x540 into 640x360.
     */
    public void updateDimensions(int windowWidth, int windowHeight) {
        if (lastDesktopMode != Config.desktopMode) {
            switchDesktopMode(Config.desktopMode);
        }
        int prevScaledWidth = scaledWidth;
        int prevScaledHeight = scaledHeight;
        float prevGuiScale = lastGuiScale;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.scaledWidth = (int) (windowWidth / guiScale);
        this.scaledHeight = (int) (windowHeight / guiScale);
        // Deferred build for a supplier that was set before the window size was known.
        if (Config.desktopMode && desktopSuperScreen == null && desktopSuperScreenSupplier != null) {
            ensureDesktop();
        }
        Screen targetScreen = currentScreen;
        if (Config.desktopMode && targetScreen != null && isDesktopWindowScreen(targetScreen) && desktopSuperScreen != null) {
            targetScreen = desktopSuperScreen;
        }
        if (targetScreen != null) {
            targetScreen.resize(scaledWidth, scaledHeight);
        }
        for (Screen overlay : overlays) {
            overlay.resize(scaledWidth, scaledHeight);
        }
        boolean desktopChanged = prevScaledWidth != scaledWidth || prevScaledHeight != scaledHeight || prevGuiScale != guiScale;
        if (Config.desktopMode && desktopWindowsOverlay != null && desktopChanged) {
            desktopWindowsOverlay.onDesktopResize();
        }
        lastGuiScale = guiScale;
    }

    /** Applies the scale (within {@link #MIN_GUI_SCALE}..{@link #MAX_GUI_SCALE}); Render.animatedScaling saves it once it settles. */
    public void setGuiScale(float scale) {
        // Out-of-range values are pinned, e.g. 5.0 becomes 4.0 and 0.5 becomes 1.0. The stored
        // window size is then rescaled at once.
        this.guiScale = Math.clamp(scale, MIN_GUI_SCALE, MAX_GUI_SCALE);
        updateDimensions(this.windowWidth, this.windowHeight);
    }

    /**
     * Desktop mode on: the full-screen screen becomes a window over the desktop super screen.
     * Off: the windows close and the active one's screen (else the desktop super screen) fills the window.
     */
    private void switchDesktopMode(boolean enabled) {
        // Recorded first, so the toggle checks in render and updateDimensions do not fire again
        // while the switch is running.
        lastDesktopMode = enabled;
        Screen next = currentScreen;
        if (!enabled && desktopWindowsOverlay != null) {
            ScreenWindowWidget active = desktopWindowsOverlay.getActiveWindow();
            if (active != null && active.isVisible()) next = active.getScreen();
            desktopWindowsOverlay.clearAllWindows();
        }
        if (desktopUiOverlay != null) {
            desktopUiOverlay.setFocusedWidget(null);
            desktopUiOverlay.widgets.clear();
        }
        // Clears the base screen and all overlays. The screen kept in next has removed() run here
        // and goes through init again when it is shown.
        setScreenRaw(null);
        if (enabled) {
            if (next instanceof DesktopShellScreen) desktopSuperScreen = next; // a full-screen desktop screen becomes the desktop
            ensureDesktop();
            // next can equal the desktop itself, which then must not also be opened as a window.
            if (next != null && next != desktopSuperScreen) {
                openWindow(next);
            }
        } else {
            // With no screen and no desktop, currentScreen stays null.
            setScreenRaw(next != null ? next : desktopSuperScreen);
        }
    }

    /**
     * A pending desktop-mode switch is applied before drawing. Depth testing is turned off for the
     * UI and turned back on only if it was on before. The cursor is drawn last, pushed 2000 units
     * forward in z so it lies above everything drawn in this frame.
     */
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        if (lastDesktopMode != Config.desktopMode) {
            switchDesktopMode(Config.desktopMode);
        }
        MouseCursor.beginFrame();
        boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        if (currentScreen != null) {
            // Under a window the desktop gets no pointer, so nothing below it shows hover
            boolean covered = Config.desktopMode && desktopWindowsOverlay != null && !isInDesktopUiArea(mouseX, mouseY)
                    && desktopWindowsOverlay.isMouseOverAnyWindow(mouseX, mouseY);
            // -9999 puts the pointer off-screen for the base screen, so it shows no hover under a
            // window. Chrome areas are excluded from this, so the header and status bar keep their
            // hover.
            currentScreen.renderHandler(context, covered ? -9999 : mouseX, covered ? -9999 : mouseY, delta);
        }
        for (Screen overlay : overlays) {
            // Only the desktop UI overlay can be skipped, and only while a fake super screen is
            // active.
            if (shouldSkipOverlayForFakeSuperScreen(overlay)) continue;
            overlay.renderHandler(context, mouseX, mouseY, delta);
        }
        Notification.tickAll(delta);
        Notification.renderAll(context, mouseX, mouseY, delta);
        DebugOverlay.render(context, scaledWidth, scaledHeight);
        if (depthEnabled) {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
        }
        context.getMatrices().push();
        context.getMatrices().translate(0, 0, 2000.0f);
        MouseCursor.updateAndRender(context, mouseX, mouseY);
        context.getMatrices().pop();
    }

    /**
     * Check if the mouse is in the desktop UI chrome area (header / status bar).
     * When true, events are prioritized to desktopUiOverlay and currentScreen
     * before checking windows on top, preserving the clickability of the interactive
     * chrome regardless of how many windows are open.
     */
    private boolean isInDesktopUiArea(double sx, double sy) {
        if (!Config.desktopMode) return false;
        // With a fake super screen active, the chrome gets no priority over windows.
        if (isFakeSuperScreenActive()) return false;
        if (desktopSuperScreen instanceof ReScreen rs) {
            return rs.isInHeaderArea(sx, sy) || rs.isInStatusBarArea(sx, sy);
        }
        return false;
    }

    /**
     * Input is ignored while the window lacks focus. Pixels are divided by guiScale, e.g. a click
     * at 800,400 with scale 2 lands at 400,200. The first handler to return true stops the
     * dispatch.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isWindowFocused()) return false;

        double sx = mouseX / guiScale;
        double sy = mouseY / guiScale;

        // When the mouse is over the desktop chrome, prioritise it before
        // windows so the header/status-bar remain clickable.
        boolean inUiArea = isInDesktopUiArea(sx, sy);

        // Notifications are the top-most interactive layer in desktop mode.
        if (Config.desktopMode) {
            for (Notification notification : Notification.getActiveNotifications()) {
                if (notification.mouseClicked(sx, sy, button)) return true;
            }
        }

        // Walk overlays top-to-bottom, except the desktop windows overlay
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Screen overlay = overlays.get(i);
            if (shouldSkipOverlayForFakeSuperScreen(overlay)) continue;
            // The windows overlay is skipped here because its turn depends on inUiArea below.
            if (overlay == desktopWindowsOverlay) continue;
            if (overlay.mouseClicked(sx, sy, button)) return true;
        }

        if (inUiArea) {
            // Pointer is in the chrome — route to UI layers first.
            if (desktopUiOverlay != null && desktopUiOverlay.mouseClicked(sx, sy, button)) return true;
            if (currentScreen != null && currentScreen.mouseClicked(sx, sy, button)) return true;
            return desktopWindowsOverlay != null && desktopWindowsOverlay.mouseClicked(sx, sy, button);
        }

        // Default: windows get first chance, then currentScreen.
        if (desktopWindowsOverlay != null && desktopWindowsOverlay.mouseClicked(sx, sy, button)) return true;
        return currentScreen != null && currentScreen.mouseClicked(sx, sy, button);
    }

    /**
     * Open popups are asked first. A window that is capturing then gets the release exclusively,
     * and its result is returned even when it reports false. The popup is skipped in the later
     * overlay loop because it was already asked.
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!isWindowFocused()) return false;

        double sx = mouseX / guiScale;
        double sy = mouseY / guiScale;
        boolean inUiArea = isInDesktopUiArea(sx, sy);

        if (Config.desktopMode) {
            for (Notification notification : Notification.getActiveNotifications()) {
                if (notification.mouseReleased(sx, sy, button)) return true;
            }
        }

        if (popupOverlay != null && popupOverlay.hasOpenPopups()) {
            if (popupOverlay.mouseReleased(sx, sy, button)) return true;
        }

        if (desktopWindowsOverlay != null && desktopWindowsOverlay.isCapturingWindow()) {
            return desktopWindowsOverlay.mouseReleased(sx, sy, button);
        }

        for (int i = overlays.size() - 1; i >= 0; i--) {
            Screen overlay = overlays.get(i);
            if (shouldSkipOverlayForFakeSuperScreen(overlay)) continue;
            if (overlay == desktopWindowsOverlay || overlay == popupOverlay) continue;
            if (overlay.mouseReleased(sx, sy, button)) return true;
        }

        if (inUiArea) {
            if (desktopUiOverlay != null && desktopUiOverlay.mouseReleased(sx, sy, button)) return true;
            if (currentScreen != null && currentScreen.mouseReleased(sx, sy, button)) return true;
            return desktopWindowsOverlay != null && desktopWindowsOverlay.mouseReleased(sx, sy, button);
        }

        if (desktopWindowsOverlay != null && desktopWindowsOverlay.mouseReleased(sx, sy, button)) return true;
        return currentScreen != null && currentScreen.mouseReleased(sx, sy, button);
    }

    /**
     * Uses the same order as mouseReleased. Drag deltas are scaled like positions, e.g. a 10-pixel
     * move at scale 2 gives 5.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!isWindowFocused()) return false;

        double sx = mouseX / guiScale;
        double sy = mouseY / guiScale;
        double sdx = deltaX / guiScale;
        double sdy = deltaY / guiScale;
        boolean inUiArea = isInDesktopUiArea(sx, sy);

        if (Config.desktopMode) {
            for (Notification notification : Notification.getActiveNotifications()) {
                if (notification.mouseDragged(sx, sy, button, sdx, sdy)) return true;
            }
        }

        if (popupOverlay != null && popupOverlay.hasOpenPopups()) {
            if (popupOverlay.mouseDragged(sx, sy, button, sdx, sdy)) return true;
        }

        if (desktopWindowsOverlay != null && desktopWindowsOverlay.isCapturingWindow()) {
            return desktopWindowsOverlay.mouseDragged(sx, sy, button, sdx, sdy);
        }

        for (int i = overlays.size() - 1; i >= 0; i--) {
            Screen overlay = overlays.get(i);
            if (shouldSkipOverlayForFakeSuperScreen(overlay)) continue;
            if (overlay == desktopWindowsOverlay) continue;
            if (overlay.mouseDragged(sx, sy, button, sdx, sdy)) return true;
        }

        if (inUiArea) {
            if (desktopUiOverlay != null && desktopUiOverlay.mouseDragged(sx, sy, button, sdx, sdy)) return true;
            if (currentScreen != null && currentScreen.mouseDragged(sx, sy, button, sdx, sdy)) return true;
            return desktopWindowsOverlay != null && desktopWindowsOverlay.mouseDragged(sx, sy, button, sdx, sdy);
        }

        if (desktopWindowsOverlay != null && desktopWindowsOverlay.mouseDragged(sx, sy, button, sdx, sdy)) return true;
        return currentScreen != null && currentScreen.mouseDragged(sx, sy, button, sdx, sdy);
    }

    /**
     * Unlike clicks, every overlay is told about the move, with no early stop. Notifications are
     * not told. Open popups that capture the pointer stop the move from reaching any other layer.
     */
    public void mouseMoved(double mouseX, double mouseY) {
        if (!isWindowFocused()) return;

        double sx = mouseX / guiScale;
        double sy = mouseY / guiScale;

        if (popupOverlay != null && popupOverlay.hasOpenPopups()) {
            popupOverlay.mouseMoved(sx, sy);
            if (popupOverlay.isCapturingPointer(sx, sy)) return;
        }

        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (shouldSkipOverlayForFakeSuperScreen(overlays.get(i))) continue;
            overlays.get(i).mouseMoved(sx, sy);
        }

        // Don't send to currentScreen if mouse is over a window on top.
        if (Config.desktopMode && desktopWindowsOverlay != null && desktopWindowsOverlay.isMouseOverAnyWindow(sx, sy)) {
            return;
        }

        if (currentScreen != null) {
            currentScreen.mouseMoved(sx, sy);
        }
    }

    /**
     * There is no focus check here, unlike the other pointer events. Notifications get truncated
     * int coordinates and only the vertical amount. MouseCursor is told about every scroll,
     * whether or not anything handled it.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        boolean handled = false;
        double sx = mouseX / guiScale;
        double sy = mouseY / guiScale;

        boolean inUiArea = isInDesktopUiArea(sx, sy);

        if (Config.desktopMode) {
            for (Notification notification : Notification.getActiveNotifications()) {
                if (notification.mouseScrolled((int) sx, (int) sy, verticalAmount)) {
                    handled = true;
                    break;
                }
            }
        }

        for (int i = overlays.size() - 1; i >= 0; i--) {
            Screen overlay = overlays.get(i);
            if (shouldSkipOverlayForFakeSuperScreen(overlay)) continue;
            if (overlay == desktopWindowsOverlay) continue;
            if (overlay.mouseScrolled(sx, sy, horizontalAmount, verticalAmount)) {
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (inUiArea) {
                if (desktopUiOverlay != null) handled = desktopUiOverlay.mouseScrolled(sx, sy, horizontalAmount, verticalAmount);
                if (!handled && currentScreen != null) handled = currentScreen.mouseScrolled(sx, sy, horizontalAmount, verticalAmount);
                if (!handled && desktopWindowsOverlay != null) {
                    handled = desktopWindowsOverlay.mouseScrolled(sx, sy, horizontalAmount, verticalAmount);
                }
            } else {
                if (desktopWindowsOverlay != null) handled = desktopWindowsOverlay.mouseScrolled(sx, sy, horizontalAmount, verticalAmount);
                if (!handled && currentScreen != null) handled = currentScreen.mouseScrolled(sx, sy, horizontalAmount, verticalAmount);
            }
        }
        MouseCursor.mouseScrolled(verticalAmount);
        return handled;
    }

    /**
     * In dev builds F3 toggles the debug view, and Alt with 1 to 9 toggles the debug source at
     * index 0 to 8, e.g. Alt+3 gives index 2, since the GLFW digit key codes are consecutive.
     * Other keys go to overlays from the top down, then to the base screen.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isWindowFocused()) return false;
        if (Config.isDev) {
            if (keyCode == GLFW.GLFW_KEY_F3) {
                DebugManager.getInstance().toggle();
                return true;
            }
            if (isAltDown(modifiers) && keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
                int index = keyCode - GLFW.GLFW_KEY_1;
                DebugManager.getInstance().toggleSource(index);
                return true;
            }
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (shouldSkipOverlayForFakeSuperScreen(overlays.get(i))) continue;
            if (overlays.get(i).keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return currentScreen != null && currentScreen.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (!isWindowFocused()) return false;
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (shouldSkipOverlayForFakeSuperScreen(overlays.get(i))) continue;
            if (overlays.get(i).keyReleased(keyCode, scanCode, modifiers)) return true;
        }
        return currentScreen != null && currentScreen.keyReleased(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        if (!isWindowFocused()) return false;
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (shouldSkipOverlayForFakeSuperScreen(overlays.get(i))) continue;
            if (overlays.get(i).charTyped(chr, modifiers)) return true;
        }
        return currentScreen != null && currentScreen.charTyped(chr, modifiers);
    }

    /**
     * In desktop mode the files go only to the top-most window under the live cursor, or else to
     * the active window. Without such a window, every overlay and then the base screen receive
     * them, with no early stop and no fake-super-screen skip.
     */
    public void filesDropped(List<Path> files) {
        if (Config.desktopMode && desktopWindowsOverlay != null) {
            ScreenWindowWidget targetWindow = null;
            long handle = getActiveWindowHandle();
            if (handle != 0) {
                double[] xpos = new double[1];
                double[] ypos = new double[1];
                GLFW.glfwGetCursorPos(handle, xpos, ypos);
                double sx = xpos[0] / guiScale;
                double sy = ypos[0] / guiScale;
                targetWindow = desktopWindowsOverlay.findTopMostWindowAt(sx, sy);
            }
            if (targetWindow == null) {
                targetWindow = desktopWindowsOverlay.getActiveWindow();
            }
            if (targetWindow != null) {
                targetWindow.filesDropped(files);
                return;
            }
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            overlays.get(i).filesDropped(files);
        }
        if (currentScreen != null) {
            currentScreen.filesDropped(files);
        }
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    public float getGuiScale() {
        return guiScale;
    }


    /**
     * Rectangle in scaled GUI coordinates.
     */
    public record DesktopWorkArea(int x, int y, int width, int height) {
    }

    /**
     * A ReScreen desktop in desktop mode supplies its window-safe bounds from DesktopMetrics. Any
     * other case uses the scaled screen size.
     */
    public DesktopWorkArea getDesktopWorkArea() {
        int sw = getScaledWidth();
        int sh = getScaledHeight();

        if (Config.desktopMode && desktopSuperScreen instanceof ReScreen rs) {
            DesktopBounds.Bounds bounds = DesktopMetrics.calculate(rs).windowSafeBounds();
            return new DesktopWorkArea(bounds.x(), bounds.y(), bounds.width(), bounds.height());
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        if (Config.desktopMode && desktopSuperScreen instanceof ReScreen rs) {
            left   = Math.max(0, rs.getDesktopReservedLeft());
            top    = Math.max(0, rs.getDesktopReservedTop());
            right  = Math.max(0, rs.getDesktopReservedRight());
            bottom = Math.max(0, rs.getDesktopReservedBottom());
        }

        int x = Math.min(sw, Math.max(0, left));
        int y = Math.min(sh, Math.max(0, top));
        // Width and height are at least 1, e.g. sw=960 with left=40 and right=1000 gives 1 rather
        // than a negative width.
        int w = Math.max(1, sw - left - right);
        int h = Math.max(1, sh - top - bottom);
        return new DesktopWorkArea(x, y, w, h);
    }

    /**
     * Reads the cursor straight from GLFW rather than from the last event, then scales and
     * truncates it, e.g. 1001 pixels at scale 2 gives 500. Returns 0 when there is no window
     * handle.
     */
    public int getMouseX() {
        long handle = getActiveWindowHandle();
        if (handle == 0) return 0;
        double[] x = new double[1], y = new double[1];
        GLFW.glfwGetCursorPos(handle, x, y);
        return (int) (x[0] / guiScale);
    }

    public int getMouseY() {
        long handle = getActiveWindowHandle();
        if (handle == 0) return 0;
        double[] x = new double[1], y = new double[1];
        GLFW.glfwGetCursorPos(handle, x, y);
        return (int) (y[0] / guiScale);
    }

    /**
     * Null actions are dropped. Posted actions run later, on the thread that calls processTasks.
     */
    public void execute(Runnable action) {
        if (action == null) return;
        taskQueue.add(action);
    }

    /**
     * Drains until the queue is empty, so a task queued by another task runs in the same call. An
     * Exception from one task is logged and does not stop the rest.
     */
    public void processTasks() {
        Runnable task;
        while ((task = taskQueue.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                System.err.println("Error executing task on main thread:");
                e.printStackTrace();
                DebugManager.getInstance().log("ScreenManager", "Task Error: " + e.getMessage());
            }
        }
    }

    public void setWindowHandle(long windowHandle) {
        this.windowHandle = windowHandle;
    }

    public void setClipboardHandler(ClipboardHandler clipboardHandler) {
        this.clipboardHandler = clipboardHandler;
    }

    public ClipboardHandler getClipboardHandler() {
        return clipboardHandler;
    }

    /**
     * The explicitly set handle wins, and Main.window is the fallback when none was set.
     */
    private long getActiveWindowHandle() {
        return windowHandle != 0 ? windowHandle : Main.window;
    }

    public boolean isKeyDown(int key) {
        long handle = getActiveWindowHandle();
        // Without a window handle every key counts as released.
        if (handle == 0) return false;
        return GLFW.glfwGetKey(handle, key) == GLFW.GLFW_PRESS;
    }

    /**
     * Clears focus on the base screen and on every overlay.
     */
    public void clearFocus() {
        if (currentScreen != null) {
            currentScreen.setFocusedWidget(null);
        }
        for (Screen overlay : overlays) {
            overlay.setFocusedWidget(null);
        }
    }

    /**
     * Without a window handle this is false, so all focus-gated input is dropped.
     */
    private boolean isWindowFocused() {
        long handle = getActiveWindowHandle();
        if (handle == 0) return false;
        return GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE;
    }

    private boolean isAltDown(int modifiers) {
        return (modifiers & GLFW.GLFW_MOD_ALT) != 0;
    }

    /**
     * Matches by identity or by the same concrete class, so a fresh instance of the desktop class
     * counts too. The screen must be non-null whenever a desktop exists.
     */
    public boolean isDesktopSuperScreen(Screen screen) {
        return desktopSuperScreen != null && (screen == desktopSuperScreen || screen.getClass() == desktopSuperScreen.getClass());
    }

    /**
     * Returns true if the desktop windows overlay reports an active fake
     * super screen. In that case the DesktopUiOverlay is skipped.
     */
    private boolean isFakeSuperScreenActive() {
        return Config.desktopMode
                && desktopWindowsOverlay != null
                && desktopWindowsOverlay.hasActiveFakeSuperScreen();
    }

    /**
     * Returns true if the given overlay should be skipped during rendering and
     * input dispatch because a fake super screen is active.
     */
    private boolean shouldSkipOverlayForFakeSuperScreen(Screen overlay) {
        return overlay == desktopUiOverlay && isFakeSuperScreenActive();
    }

    /**
     * False when no windows overlay exists yet.
     */
    private boolean isDesktopWindowScreen(Screen screen) {
        return desktopWindowsOverlay != null && desktopWindowsOverlay.isScreenInWindow(screen);
    }

    /**
     * Null screens and screens that do not implement DesktopWindowBehaviorProvider may always be
     * windowed.
     */
    private boolean allowDesktopWindow(Screen screen) {
        if (screen == null) return true;
        if (screen instanceof DesktopWindowBehaviorProvider provider) {
            return provider.allowDesktopWindow();
        }
        return true;
    }

    /**
     * Holds the desktop chrome widgets, which the manager clears whenever the desktop changes or
     * the mode toggles. Its background draws the desktop's chrome only when the desktop super
     * screen is a ReScreen.
     */
    private static final class DesktopUiOverlay extends Screen {
        @Override
        public void init() {
        }

        @Override
        public void renderBackground(IDrawContext context, int mouseX, int mouseY, float delta) {
            ScreenManager mgr = ScreenManager.getInstance();
            if (mgr.desktopSuperScreen instanceof ReScreen rs) {
                rs.renderDesktopChromeBackground(context, mouseX, mouseY, delta);
            }
        }
    }
}
