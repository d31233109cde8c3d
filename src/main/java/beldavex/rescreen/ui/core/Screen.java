/*
 * Provides the base screen that keeps a priority-sorted widget list, passes mouse, keyboard and
 * text input to it, and holds the GL handles used for full-screen effects. Each frame
 * renderHandler maps the mouse through unDistortMouse, paints the background, runs the tick and
 * render hooks, then draws widgets in list order, their hint overlays, and the loading animation
 * on top. Mouse events go to active notifications first, then to widgets from last to first, and
 * the first handler that returns true stops dispatch. Key and character input go only to the
 * focused widget, which mouseClicked picks and setFocusedWidget keeps in step with each widget's
 * own focused flag.
 */
package beldavex.rescreen.ui.core;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL30;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.debug.DebugManager;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.ITextRenderer;
import beldavex.rescreen.platform.lwjgl.shader.Framebuffer;
import beldavex.rescreen.platform.lwjgl.shader.ShaderEffect;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.LoadingAnimation;
import beldavex.rescreen.ui.desktop.DesktopAppScreen;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.ui.screens.NebulaAgarOverlay;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.Notification;

public class Screen implements DesktopAppScreen {
    public int width;
    public int height;
    public int mouseX;
    public int mouseY;
    /**
     * Volatile so a change made on another thread is seen by the next renderHandler call, which
     * reads it once per frame.
     */
    protected volatile boolean loading;
    protected ITextRenderer textRenderer = TextRenderer.getTr();
    /**
     * Copy-on-write, so the render and input loops iterate a snapshot and widgets can be added or
     * removed from inside a handler without a ConcurrentModificationException. sortWidgets keeps
     * it in ascending priority order, so higher priorities draw last and receive mouse events
     * first.
     */
    public final CopyOnWriteArrayList<Widget> widgets = new CopyOnWriteArrayList<>();

    private Widget focusedWidget;
    private final LoadingAnimation loadingWidget = new LoadingAnimation();
    public final ScreenManager client;

    /**
     * GL handles for effect rendering; zero means not created, and removed deletes each non-zero
     * handle and resets it to zero.
     */
    public Framebuffer framebuffer;
    public int crtShaderProgram;
    public int cctvShaderProgram;
    public int screenQuadVAO;
    public int screenQuadVBO;

    /**
     * Static, so the chosen effect is shared by every screen; loopShaders cycles it.
     */
    public static ShaderEffect currentEffect = ShaderEffect.NONE;

    public float crtCurvature = 0.1f;
    public float crtScanlineIntensity = 0.02f;
    public float crtVignetteIntensity = 0.8f;
    public float crtNoiseAmount = 0.015f;
    public float crtChromaticAberration = 0.0025f;

    public float cctvNoiseIntensity = 0.4f;
    public float cctvDesaturation = 0.5f;
    public float cctvScanlineStrength = 0.09f;
    public float cctvInterferenceStrength = 0.04f;
    public float cctvVignetteStrength = 0.9f;

    /**
     * Key sequence matched one key at a time by keyPressed; konamiCodePosition is the index of the
     * next key expected.
     */
    private final int[] konamiCode = new int[] {
            GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_UP,
            GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_DOWN,
            GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT,
            GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT,
            GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_A
    };

    private int konamiCodePosition = 0;



    public Screen() {
        // Width and height start as the manager's scaled size.
        this.client = ScreenManager.getInstance();
        updateDimensions();
    }

    @Override
    public String getDesktopAppId() {
        // Anonymous and local subclasses are skipped first, so an inline subclass of a known
        // screen maps to the same id as that screen.
        Class<?> c = getClass();
        while (c != null && (c.isAnonymousClass() || c.isLocalClass())) {
            c = c.getSuperclass();
        }
        Class<?> sc = c;
        // Walks the superclass chain and matches on the fully qualified name's suffix, so a
        // subclass of, for example, a SettingsScreen class in any package returns
        // "global-settings". The first match up the chain wins.
        while (sc != null) {
            String cn = sc.getName();
            if (cn.endsWith(".FileExplorerScreen")) {
                return "file-explorer";
            }
            if (cn.endsWith(".FileEditorScreen")) {
                return "file-editor";
            }
            if (cn.endsWith(".SettingsScreen")) {
                return "global-settings";
            }
            if (cn.endsWith(".ServerDetailsScreen")) {
                return "server-details";
            }
            if (cn.endsWith(".ServerManagerScreen")) {
                return "server-manager";
            }
            sc = sc.getSuperclass();
        }
        // With no match the id is the full name of the first named class, not the anonymous one.
        return c != null ? c.getName() : getClass().getName();
    }

    @Override
    public String getDesktopAppTitle() {
        // Uses the same class-chain lookup as getDesktopAppId, but falls back to the simple name
        // of the first named class.
        Class<?> c = getClass();
        while (c != null && (c.isAnonymousClass() || c.isLocalClass())) {
            c = c.getSuperclass();
        }
        Class<?> sc = c;
        while (sc != null) {
            String cn = sc.getName();
            if (cn.endsWith(".FileExplorerScreen")) {
                return "File Explorer";
            }
            if (cn.endsWith(".FileEditorScreen")) {
                return "File Editor";
            }
            if (cn.endsWith(".SettingsScreen")) {
                return "Settings";
            }
            if (cn.endsWith(".ServerDetailsScreen")) {
                return "Terminal";
            }
            if (cn.endsWith(".ServerManagerScreen")) {
                return "Server Manager";
            }
            sc = sc.getSuperclass();
        }
        return c != null ? c.getSimpleName() : "Window";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "change.png";
    }

    @Override
    public BufferedImage getDesktopAppIcon() {
        return null;
    }

    protected void log(String message) {
        DebugManager.getInstance().log(getClass().getSimpleName(), message);
    }

    public void updateDimensions() {
        ScreenManager manager = ScreenManager.getInstance();
        this.width = manager.getScaledWidth();
        this.height = manager.getScaledHeight();
    }

    /**
     * addIfAbsent ignores a widget already in the list. Each widget's relative scissor is
     * refreshed from its current bounds, and the list is sorted once after all are added. The
     * first argument is returned, so at least one widget must be passed.
     */
    public Widget addDrawableChild(Widget... widget) {
        for (Widget w : widget) {
            widgets.addIfAbsent(w);
            w.recomputeRelativeScissor();
        }
        sortWidgets();
        return widget[0];
    }

    public void remove(Widget widget) {
        // Focus is cleared first so the widget gets setFocused(false) and stops receiving key
        // input once removed.
        if (focusedWidget == widget) {
            setFocusedWidget(null);
        }
        widgets.remove(widget);
    }

    public void sortWidgets() {
        // List.sort is stable, so widgets with equal priority keep their insertion order.
        widgets.sort(Comparator.comparingInt(Widget::getPriority));
    }

    /**
     * Removing while iterating is fine here because the loop walks a snapshot of the copy-on-write
     * list.
     */
    public void init() {
        // Widgets whose message is "donotnuke" survive re-initialisation
        for (Widget widget : widgets) {
            if(!"donotnuke".equals(widget.message)){
                remove(widget);
            }
        }
    }

    /**
     * Identity mapping here. Every input handler and renderHandler pass coordinates through it, so
     * an override changes the coordinates that notifications and widgets see.
     */
    protected double[] unDistortMouse(double mouseX, double mouseY) {
        return new double[]{mouseX, mouseY};
    }

    public void renderHandler(IDrawContext context, int mouseX, int mouseY, float delta) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        int undistortedMouseX = (int) undistortedCoords[0];
        int undistortedMouseY = (int) undistortedCoords[1];

        this.mouseX = undistortedMouseX;
        this.mouseY = undistortedMouseY;

        // The background receives the raw coordinates, while render and the widgets below receive
        // the mapped ones.
        renderBackground(context, mouseX, mouseY, delta);
        tick();
        render(context, undistortedMouseX, undistortedMouseY, delta);

        for (Widget widget : widgets) {
            // Each widget's exception is caught on its own so one failing widget does not stop the
            // rest from drawing.
            try {
                widget.render(context, undistortedMouseX, undistortedMouseY, delta);
            } catch (Exception e) {
                System.err.println("Exception rendering widget " + widget.getClass().getSimpleName() + ": " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Hint overlays are drawn in a second pass so they appear above every widget, not just the
        // ones before them.
        for (Widget widget : widgets) {
            if (widget instanceof AnimatedWidget aw) {
                aw.renderHintOverlay(context);
            }
        }

        if (loading) {
            // Initialised every frame with the current size, so the animation follows a resize
            // while loading.
            loadingWidget.initialize(width, height);
            loadingWidget.update(true);
            for (Widget widget : loadingWidget.getWidgets()) {
                widget.render(context, undistortedMouseX, undistortedMouseY, delta);
            }
        } else {
            loadingWidget.update(false);
        }
    }

    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
    }

    public void tick() {
    }

    public void renderBackground(IDrawContext context, int mouseX, int mouseY, float delta) {
        // Fills with the theme background only when Config.background is false.
        if(!Config.background) {
            context.fill(0, 0, width, height, ThemeManager.getColor(ThemeColor.background));
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];

        // If the clicked widget changes focus itself, focusedWidget no longer equals oldFocus and
        // the screen leaves that choice alone.
        Widget oldFocus = focusedWidget;

        // A click consumed by a notification returns before any widget sees it and leaves focus
        // unchanged.
        for (Notification notification : Notification.getActiveNotifications()) {
            if (notification.mouseClicked(undistortedMouseX, undistortedMouseY, button)) {
                return true;
            }
        }

        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            if (widget.mouseClicked(undistortedMouseX, undistortedMouseY, button)) {
                if (focusedWidget == oldFocus && widget.canBeFocused()) {
                    setFocusedWidget(widget);
                }
                return true;
            }
        }

        // A click that no widget consumes clears focus.
        setFocusedWidget(null);
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];

        for (Notification notification : Notification.getActiveNotifications()) {
            if (notification.mouseReleased(undistortedMouseX, undistortedMouseY, button)) {
                return true;
            }
        }

        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            // onRelease reaches each widget visited from the top down until one consumes the
            // release. With three widgets where the middle one consumes, the top and middle get
            // onRelease and the bottom does not.
            widget.onRelease(undistortedMouseX, undistortedMouseY);
            if (widget.mouseReleased(undistortedMouseX, undistortedMouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];

        // The previous position is mapped too, so the delta is measured in mapped space. With the
        // identity mapping, a mouse at (100,50) with delta (4,-2) maps (96,52) as the previous
        // point, and the delta stays (4,-2).
        double[] prevUndistortedCoords = unDistortMouse(mouseX - deltaX, mouseY - deltaY);
        double undistortedDeltaX = undistortedMouseX - prevUndistortedCoords[0];
        double undistortedDeltaY = undistortedMouseY - prevUndistortedCoords[1];
        for (Notification notification : Notification.getActiveNotifications()) {
            if (notification.mouseDragged(undistortedMouseX, undistortedMouseY, button, undistortedDeltaX, undistortedDeltaY)) {
                return true;
            }
        }

        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            if (widget.mouseDragged(undistortedMouseX, undistortedMouseY, button, undistortedDeltaX, undistortedDeltaY)) {
                return true;
            }
        }
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];

        // Every widget is told about the move; nothing stops the loop.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            widget.mouseMoved(undistortedMouseX, undistortedMouseY);
        }
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double[] undistortedCoords = unDistortMouse(mouseX, mouseY);
        double undistortedMouseX = undistortedCoords[0];
        double undistortedMouseY = undistortedCoords[1];

        for (Notification notification : Notification.getActiveNotifications()) {
            // Coordinates are truncated to int, and only the vertical amount is passed on, both
            // here and to widgets.
            if (notification.mouseScrolled((int) undistortedMouseX, (int) undistortedMouseY, verticalAmount)) {
                return true;
            }
        }

        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget widget = widgets.get(i);
            if (widget.mouseScrolled((int) undistortedMouseX, (int) undistortedMouseY, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A key consumed by the focused widget does not advance or reset the sequence.
        if (focusedWidget != null && focusedWidget.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }

        // A completed sequence opens the overlay and consumes the key; a partial match returns
        // false so the key is still passed on.
        if (keyCode == konamiCode[konamiCodePosition]) {
            konamiCodePosition++;
            if (konamiCodePosition == konamiCode.length) {
                konamiCodePosition = 0;
                ScreenManager.getInstance().addOverlay(new NebulaAgarOverlay());
                return true;
            }
        } else {
            // A wrong key resets the position, but a key that equals the first entry restarts at
            // 1. After UP then LEFT the position is 0; after UP, UP, B it drops to 0; a stray UP
            // there sets it to 1.
            konamiCodePosition = 0;
            if (keyCode == konamiCode[0]) {
                konamiCodePosition = 1;
            }
        }

        return false;
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return focusedWidget != null && focusedWidget.keyReleased(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        return focusedWidget != null && focusedWidget.charTyped(chr, modifiers);
    }

    public void filesDropped(List<Path> files) {

    }

    public void onDisplayed() {
    }

    public void removed() {
        // Each handle is deleted only when set and is then zeroed, so a second call deletes
        // nothing.
        if (framebuffer != null) {
            framebuffer.cleanup();
            framebuffer = null;
        }

        if (crtShaderProgram != 0) {
            GL30.glDeleteProgram(crtShaderProgram);
            crtShaderProgram = 0;
        }

        if (cctvShaderProgram != 0) {
            GL30.glDeleteProgram(cctvShaderProgram);
            cctvShaderProgram = 0;
        }

        if (screenQuadVAO != 0) {
            GL30.glDeleteVertexArrays(screenQuadVAO);
            screenQuadVAO = 0;
        }

        if (screenQuadVBO != 0) {
            GL30.glDeleteBuffers(screenQuadVBO);
            screenQuadVBO = 0;
        }
    }

    public void execute(Runnable action) {
        ScreenManager.getInstance().execute(action);
    }

    public void close() {
    }

    public void resize(int width, int height) {
        // Takes the given size directly rather than reading the manager as updateDimensions does,
        // then runs the layout hook.
        this.width = width;
        this.height = height;
        updatePositions();
    }

    public void updatePositions() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

    public float getScale() {
        return ScreenManager.getInstance().getGuiScale();
    }

    public boolean hasShiftDown() {
        return client.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || client.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public boolean hasControlDown() {
        return client.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || client.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public boolean hasAltDown() {
        return client.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || client.isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT);
    }

    public boolean shouldForceSuperScreen() {
        return false;
    }

    public boolean isDesktopWindow() {
        // A screen counts as a desktop window only in desktop mode and only when the overlay
        // reports that it holds this screen.
        if (!Config.desktopMode) {
            return false;
        }
        DesktopWindowsOverlay overlay = client.getDesktopWindowsOverlay();
        return overlay != null && overlay.isScreenInWindow(this);
    }

    protected void loopShaders() {
        // Cycles NONE to CRT to CCTV and back to NONE; any other value is left unchanged. The
        // field is static, so every screen switches.
        if (currentEffect == ShaderEffect.NONE) {
            currentEffect = ShaderEffect.CRT;
        } else if (currentEffect == ShaderEffect.CRT) {
            currentEffect = ShaderEffect.CCTV;
        } else if (currentEffect == ShaderEffect.CCTV) {
            currentEffect = ShaderEffect.NONE;
        }
    }

    public Widget getFocusedWidget() {
        return focusedWidget;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setFocusedWidget(Widget widget) {
        // Returning early for the same widget avoids firing focus listeners when nothing changed.
        // The old widget is unfocused before the new one is focused.
        if (focusedWidget == widget) return;

        if (focusedWidget != null) {
            focusedWidget.setFocused(false);
        }

        focusedWidget = widget;

        if (focusedWidget != null) {
            focusedWidget.setFocused(true);
        }
    }
}
