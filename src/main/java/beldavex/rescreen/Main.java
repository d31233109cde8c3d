/*
 * Boots the desktop GUI and runs it until the window closes. It first resolves the application
 * folder from the remotely.home property or a dot-folder under the user's home. It then constructs
 * the Rebase product, applies its config and opens a GLFW window with a GL 2.1 context. Mouse,
 * key, character, scroll and drop events go to the ScreenManager singleton. Each frame clamps the
 * delta time, runs queued tasks, steps the scale animation, renders, swaps and then polls events,
 * so callbacks run on the main thread between frames. Window position and size sit in static
 * fields that the callbacks update only while the window is restored, and they are written to the
 * config once, after the loop ends.
 */
package beldavex.rescreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

import beldavex.rebase.Rebase;
import beldavex.rebase.ui.screens.ServerManagerScreen;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.config.ConfigManager;
import beldavex.rescreen.platform.lwjgl.GlfwClipboardHandler;
import beldavex.rescreen.platform.lwjgl.LwjglDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.windows.WindowsUtils;

/**
 * The GUI host: starts the product (Remotely) on the app folder, then the GLFW window with its GL context,
 * input callbacks and the frame loop, with the server manager home as the first screen.
 */
public class Main {
    private static final String TITLE = "Remotely";
    /**
     * Caps one frame's delta at a tenth of a second, so after a long stall animations advance by
     * at most 0.1 s rather than by the whole gap.
     */
    private static final float MAX_DELTA_TIME = 0.1f;

    /**
     * GLFW window handle; it stays 0 until createWindow runs, and setTitle checks for that.
     */
    public static long window;

    /**
     * Set first thing in main; setTitle compares against it so that GLFW window calls are made
     * only from this thread.
     */
    private static Thread mainThread;
    /**
     * Button held since its press, or -1 when none; only the last pressed button is tracked, and
     * drags are reported only while this is 0 or more.
     */
    private static int activeButton = -1;
    /**
     * Previous cursor position, used for drag deltas; a press resets it so the first drag delta is
     * measured from the press point.
     */
    private static double lastCursorX;
    private static double lastCursorY;
    /**
     * Last position and size seen while the window was neither maximized nor iconified;
     * saveWindowGeometry writes them on exit.
     */
    private static int windowX;
    private static int windowY;
    private static int windowWidth;
    private static int windowHeight;

    /**
     * On the main thread the title changes at once; from any other thread the same call is queued
     * on the ScreenManager, and the frame loop runs it through processTasks at the start of the
     * next frame. Before the window exists, or for a null title, it does nothing.
     */
    public static void setTitle(String title) {
        if (window == 0 || title == null) return;
        if (Thread.currentThread() == mainThread) {
            GLFW.glfwSetWindowTitle(window, title);
        } else {
            ScreenManager.getInstance().execute(() -> setTitle(title));
        }
    }

    public static void main(String[] args) throws IOException {
        mainThread = Thread.currentThread();
        // A blank property counts as unset, so -Dremotely.home= falls back to .remotely under the
        // user's home.
        String home = System.getProperty("remotely.home");
        Path appDir = home != null && !home.isBlank()
                ? Path.of(home)
                : Path.of(System.getProperty("user.home"), ".remotely");
        // A folder that cannot be created throws IOException out of main, before anything else
        // starts.
        Files.createDirectories(appDir);
        Config.applicationDir = appDir;
        // The product and its managers come before any screen or theme class loads
        Rebase rebase = new Rebase("Remotely", true, appDir);
        Config.configManager = rebase.getConfigManager();
        Config.configManager.apply();
        // A stored speed of zero or less is replaced by 10 before any screen reads it.
        if (Config.colorTransitionSpeed <= 0f) {
            Config.colorTransitionSpeed = 10f;
        }
        float scale = Config.configManager.getGuiScale();
        // Target, animated and global scale all start at the saved GUI scale.
        Config.targetScaleFactor = Config.animScaleFactor = Config.globalScaleFactor = scale;
        Config.lastRounding = false;

        createWindow();
        if (WindowsUtils.isWindows()) Config.configManager.apply(); // the window backdrop needs the window
        // Needs the context made current inside createWindow; no GL11 call works before the
        // capabilities exist.
        GL.createCapabilities();
        ThemeManager.init();

        ScreenManager screens = ScreenManager.getInstance();
        screens.setClipboardHandler(new GlfwClipboardHandler(window));
        screens.setWindowHandle(window);
        screens.setGuiScale(scale);
        // One-element arrays receive the framebuffer size in pixels, which can differ from the
        // window size on high-DPI screens; the resize callback reports the same unit.
        int[] fbWidth = new int[1];
        int[] fbHeight = new int[1];
        GLFW.glfwGetFramebufferSize(window, fbWidth, fbHeight);
        screens.updateDimensions(fbWidth[0], fbHeight[0]);
        registerCallbacks(screens);
        // In desktop mode the supplier shows the home at once, as the desktop; otherwise it is a plain screen
        screens.setDesktopSuperScreenSupplier(ServerManagerScreen::new);
        if (!Config.desktopMode) screens.setScreen(new ServerManagerScreen());

        LwjglDrawContext context = new LwjglDrawContext();
        long last = System.nanoTime();
        while (!GLFW.glfwWindowShouldClose(window)) {
            long now = System.nanoTime();
            // Seconds since the last frame: a 250 ms gap gives 0.25, clamped to 0.1; a 16.7 ms gap
            // gives about 0.0167.
            Config.deltaTime = Math.min((now - last) / 1_000_000_000f, MAX_DELTA_TIME);
            last = now;
            // Runs tasks queued from other threads, such as setTitle calls, before this frame is
            // drawn.
            screens.processTasks();
            Render.animatedScaling();
            GL11.glClearColor(0f, 0f, 0f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            context.beginFrame();
            screens.render(context, screens.getMouseX(), screens.getMouseY(), Config.deltaTime);
            // With a swap interval of 1 this paces the loop to the display; events polled after
            // the swap are seen by the next frame's render.
            GLFW.glfwSwapBuffers(window);
            GLFW.glfwPollEvents();
        }

        // Reads only the static fields, so it can run here, before the window is destroyed.
        saveWindowGeometry();
        Callbacks.glfwFreeCallbacks(window);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        // Setting null hands back the print callback installed in createWindow, so its native
        // memory can be freed.
        GLFWErrorCallback errorCallback = GLFW.glfwSetErrorCallback(null);
        if (errorCallback != null) errorCallback.free();
        // Ends the process even while other non-daemon threads are still running.
        System.exit(0);
    }

    /**
     * Must run after Config.configManager is set, because the size and position come from it. The
     * window is created hidden and is shown only after it has been moved to its final position.
     */
    private static void createWindow() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Unable to initialise GLFW");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        // Text and item rendering use immediate mode (glBegin): a 2.1 request yields a compatibility context.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 1);

        ConfigManager config = Config.configManager;
        // GLFW rejects sizes of zero or less, so a stored 0 becomes 1.
        windowWidth = Math.max(1, config.getWindowWidth());
        windowHeight = Math.max(1, config.getWindowHeight());
        window = GLFW.glfwCreateWindow(windowWidth, windowHeight, TITLE, MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == MemoryUtil.NULL) {
            throw new IllegalStateException("Unable to create the GLFW window");
        }
        windowX = config.getWindowX();
        windowY = config.getWindowY();
        // A negative x or y centres the window on the primary monitor: a 1280x720 window on a
        // 1920x1080 monitor goes to (320, 180). A window larger than the screen clamps to 0.
        if (windowX < 0 || windowY < 0) {
            GLFWVidMode mode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
            // Without a video mode the stored negative coordinates are used as they are.
            if (mode != null) {
                windowX = Math.max(0, (mode.width() - windowWidth) / 2);
                windowY = Math.max(0, (mode.height() - windowHeight) / 2);
            }
        }
        GLFW.glfwSetWindowPos(window, windowX, windowY);
        GLFW.glfwMakeContextCurrent(window);
        // Waits for one vertical refresh per swap, which paces the frame loop.
        GLFW.glfwSwapInterval(1);
        GLFW.glfwShowWindow(window);
    }

    private static void registerCallbacks(ScreenManager screens) {
        GLFW.glfwSetFramebufferSizeCallback(window, (handle, width, height) -> {
            // An iconified window reports a 0x0 framebuffer; that size is skipped so the layout
            // never gets a zero size.
            if (width > 0 && height > 0) screens.updateDimensions(width, height);
        });
        GLFW.glfwSetWindowSizeCallback(window, (handle, width, height) -> {
            // Only restored geometry is recorded, so exiting while maximized or iconified saves
            // the last normal size and position.
            if (width > 0 && height > 0 && isRestored()) {
                windowWidth = width;
                windowHeight = height;
            }
        });
        GLFW.glfwSetWindowPosCallback(window, (handle, x, y) -> {
            if (isRestored()) {
                windowX = x;
                windowY = y;
            }
        });
        GLFW.glfwSetMouseButtonCallback(window, (handle, button, action, mods) -> {
            // The button callback carries no position, so the cursor position is queried.
            double[] x = new double[1];
            double[] y = new double[1];
            GLFW.glfwGetCursorPos(handle, x, y);
            if (action == GLFW.GLFW_PRESS) {
                activeButton = button;
                lastCursorX = x[0];
                lastCursorY = y[0];
                screens.mouseClicked(x[0], y[0], button);
            } else if (action == GLFW.GLFW_RELEASE) {
                // Releasing a button other than the tracked one leaves the drag state as it is.
                if (button == activeButton) activeButton = -1;
                screens.mouseReleased(x[0], y[0], button);
            }
        });
        GLFW.glfwSetCursorPosCallback(window, (handle, x, y) -> {
            screens.mouseMoved(x, y);
            // Deltas are measured from the previous cursor event, or from the press point for the
            // first move.
            if (activeButton >= 0) {
                screens.mouseDragged(x, y, activeButton, x - lastCursorX, y - lastCursorY);
            }
            lastCursorX = x;
            lastCursorY = y;
        });
        GLFW.glfwSetScrollCallback(window, (handle, horizontal, vertical) -> {
            // Vertical scroll is first offered to Render.scaleScroll, and screens never see it
            // when that returns true; horizontal-only scroll always passes through.
            if (vertical != 0 && Render.scaleScroll(vertical)) return;
            double[] x = new double[1];
            double[] y = new double[1];
            GLFW.glfwGetCursorPos(handle, x, y);
            screens.mouseScrolled(x[0], y[0], horizontal, vertical);
        });
        GLFW.glfwSetKeyCallback(window, (handle, key, scancode, action, mods) -> {
            // Releases always reach the screens; presses and repeats are first offered to
            // Render.scaleScroll.
            if (action == GLFW.GLFW_RELEASE) {
                screens.keyReleased(key, scancode, mods);
            } else if (!Render.scaleScroll(key, mods)) {
                screens.keyPressed(key, scancode, mods);
            }
        });
        GLFW.glfwSetCharCallback(window, (handle, codepoint) -> {
            // The char callback carries no modifiers, so they are rebuilt from the current key
            // state.
            int mods = currentModifiers();
            // A supplementary codepoint such as U+1F600 becomes a surrogate pair, and each half is
            // passed on as its own char.
            for (char c : Character.toChars(codepoint)) {
                screens.charTyped(c, mods);
            }
        });
        GLFW.glfwSetDropCallback(window, (handle, count, names) -> {
            // Names are copied into Paths at once because the native name array is valid only
            // during the callback.
            List<Path> files = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                files.add(Path.of(GLFWDropCallback.getName(names, i)));
            }
            screens.filesDropped(files);
        });
    }

    private static boolean isRestored() {
        return GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_FALSE
                && GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_FALSE;
    }

    /**
     * Sets each GLFW modifier bit when either its left or its right key is down.
     */
    private static int currentModifiers() {
        int mods = 0;
        if (isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isDown(GLFW.GLFW_KEY_RIGHT_SHIFT)) mods |= GLFW.GLFW_MOD_SHIFT;
        if (isDown(GLFW.GLFW_KEY_LEFT_CONTROL) || isDown(GLFW.GLFW_KEY_RIGHT_CONTROL)) mods |= GLFW.GLFW_MOD_CONTROL;
        if (isDown(GLFW.GLFW_KEY_LEFT_ALT) || isDown(GLFW.GLFW_KEY_RIGHT_ALT)) mods |= GLFW.GLFW_MOD_ALT;
        if (isDown(GLFW.GLFW_KEY_LEFT_SUPER) || isDown(GLFW.GLFW_KEY_RIGHT_SUPER)) mods |= GLFW.GLFW_MOD_SUPER;
        return mods;
    }

    private static boolean isDown(int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /** Window moves and resizes are recorded by the callbacks and written once, on exit; x -2 is the fullscreen default, kept. */
    private static void saveWindowGeometry() {
        ConfigManager config = Config.configManager;
        if (config.getWindowX() != windowX && config.getWindowX() != -2) config.setWindowX(windowX);
        // Unlike x, y has no value that is kept: even when x stays at -2, the recorded y, width
        // and height are written whenever they differ.
        if (config.getWindowY() != windowY) config.setWindowY(windowY);
        if (config.getWindowWidth() != windowWidth) config.setWindowWidth(windowWidth);
        if (config.getWindowHeight() != windowHeight) config.setWindowHeight(windowHeight);
    }
}
