/*
 * Keeps the cursor state for one frame in static fields. beginFrame must clear the reports before
 * widgets render, and updateAndRender must run after them to act on what they reported. The chosen
 * shape is turned into a GLFW cursor, and each shape's cursor is cached after its first use. The
 * window's input mode is only changed when the custom-cursor setting or the window changes. When
 * the custom cursor is on, the system cursor is hidden and a square head is drawn. Eight tail
 * points follow it, each easing toward the point ahead of it, and resize modes add arms to the
 * head.
 */
package beldavex.rescreen.ui;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;

/**
 * Chooses the cursor shape once per frame from what widgets report while they render: the highest-priority
 * resize report wins (later reports win ties), otherwise the last hovered widget decides between hand and arrow.
 * The shape is set on the GLFW window; with {@code Config.customMouse} the system cursor is hidden and a drawn
 * cursor with a trailing tail replaces it.
 */
public final class MouseCursor {

    public enum ResizeMode {
        NONE,
        HORIZONTAL,
        VERTICAL,
        CORNER_ASCENDING,
        CORNER_DESCENDING
    }

    private static final int TAIL_LENGTH = 8;
    private static final float SCROLL_KICK = 6f;

    private static ResizeMode resizeMode = ResizeMode.NONE;
    /**
     * Starts at the lowest int, so the first report of any priority wins.
     */
    private static int resizePriority = Integer.MIN_VALUE;
    private static boolean interactiveHover;

    /**
     * GLFW cursor handle for each shape constant, created the first time that shape is needed and
     * reused afterwards.
     */
    private static final Map<Integer, Long> standardCursors = new HashMap<>();
    /**
     * −1 matches no shape, so the first call always sets a cursor.
     */
    private static int appliedShape = -1;
    private static long appliedWindow;
    /**
     * Whether the window's input mode is currently set to hidden.
     */
    private static boolean systemCursorHidden;

    private static final float[] tailX = new float[TAIL_LENGTH];
    private static final float[] tailY = new float[TAIL_LENGTH];
    /**
     * False until the first custom draw places every tail point at the mouse. It is cleared when
     * the custom cursor is off, so turning it back on does not trail from an old position.
     */
    private static boolean tailReady;

    private MouseCursor() {
    }

    public static void beginFrame() {
        resizeMode = ResizeMode.NONE;
        resizePriority = Integer.MIN_VALUE;
        interactiveHover = false;
    }

    /** Called for every hovered widget in render order, so the top-most (last) one decides. */
    public static void reportInteractiveHover(Widget widget) {
        // Each call overwrites the previous one, so a later hovered widget that is not reactive
        // turns the hand off again.
        interactiveHover = widget != null && widget.isCursorHoverReactive() && widget.isActive();
    }

    public static void reportResizeMode(ResizeMode mode, int priority) {
        // Using >= lets a later report win a tie. A null mode counts as NONE but still takes the
        // priority.
        if (priority >= resizePriority) {
            resizePriority = priority;
            resizeMode = mode == null ? ResizeMode.NONE : mode;
        }
    }

    public static void mouseScrolled(double amount) {
        // The drawn tail lags behind a scroll as if the page moved under it
        if (!tailReady) return;
        for (int i = 0; i < TAIL_LENGTH; i++) {
            // Points further back move more. With amount 1, point 0 shifts 0.75 units and point 7
            // shifts 6.
            tailY[i] += (float) (amount * SCROLL_KICK * (i + 1) / TAIL_LENGTH);
        }
    }

    public static void updateAndRender(IDrawContext ctx, int mouseX, int mouseY) {
        int shape = currentShape();
        long window = Main.window;
        // A zero handle means there is no window, so only the drawn cursor is updated.
        if (window != 0) {
            applySystemCursor(window, shape);
        }
        if (Config.customMouse) {
            drawCustomCursor(ctx, mouseX, mouseY);
        } else {
            tailReady = false;
        }
    }

    private static int currentShape() {
        return switch (resizeMode) {
            case HORIZONTAL -> GLFW.GLFW_RESIZE_EW_CURSOR;
            case VERTICAL -> GLFW.GLFW_RESIZE_NS_CURSOR;
            case CORNER_ASCENDING -> GLFW.GLFW_RESIZE_NESW_CURSOR;
            case CORNER_DESCENDING -> GLFW.GLFW_RESIZE_NWSE_CURSOR;
            case NONE -> interactiveHover ? GLFW.GLFW_POINTING_HAND_CURSOR : GLFW.GLFW_ARROW_CURSOR;
        };
    }

    private static void applySystemCursor(long window, int shape) {
        // Changing the setting or the window resets appliedShape, which forces the shape to be set
        // again below.
        if (Config.customMouse != systemCursorHidden || window != appliedWindow) {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, Config.customMouse ? GLFW.GLFW_CURSOR_HIDDEN : GLFW.GLFW_CURSOR_NORMAL);
            systemCursorHidden = Config.customMouse;
            appliedShape = -1;
        }
        // glfwSetCursor is only called when the shape or the window changes.
        if (shape == appliedShape && window == appliedWindow) return;
        // A shape the platform lacks (0) falls back to the default arrow
        long cursor = standardCursors.computeIfAbsent(shape, GLFW::glfwCreateStandardCursor);
        GLFW.glfwSetCursor(window, cursor);
        appliedShape = shape;
        appliedWindow = window;
    }

    private static void drawCustomCursor(IDrawContext ctx, int mouseX, int mouseY) {
        if (!tailReady) {
            for (int i = 0; i < TAIL_LENGTH; i++) {
                tailX[i] = mouseX;
                tailY[i] = mouseY;
            }
            tailReady = true;
        }
        // The fraction of the remaining distance covered this frame. For example, speed 20 and
        // delta 0.016 give 0.32. The cap of 1 stops the tail from overshooting on long frames.
        float t = Math.min(1f, Config.tailFollowSpeed * Config.deltaTime);
        float leadX = mouseX, leadY = mouseY;
        // The first point eases toward the mouse, and each later point eases toward the new
        // position of the point ahead of it.
        for (int i = 0; i < TAIL_LENGTH; i++) {
            tailX[i] += (leadX - tailX[i]) * t;
            tailY[i] += (leadY - tailY[i]) * t;
            leadX = tailX[i];
            leadY = tailY[i];
        }

        int color = ThemeManager.getColor(ThemeColor.cursor);
        if (Config.tailSize > 0f) {
            // Drawn back to front, so the larger points near the head end up on top.
            for (int i = TAIL_LENGTH - 1; i >= 0; i--) {
                // fade runs from 1 − 1/9 ≈ 0.89 for point 0 down to 1 − 8/9 ≈ 0.11 for point 7. It
                // shrinks each square's half-size, with a floor of 0.5, and scales its alpha to at
                // most 60% of the theme colour's alpha.
                float fade = 1f - (i + 1f) / (TAIL_LENGTH + 1f);
                float half = Math.max(0.5f, Config.tailSize * 2f * fade);
                int alpha = Math.round(((color >>> 24) & 0xFF) * fade * 0.6f);
                int c = (alpha << 24) | (color & 0x00FFFFFF);
                ctx.fill(Math.round(tailX[i] - half), Math.round(tailY[i] - half),
                        Math.round(tailX[i] + half), Math.round(tailY[i] + half), c);
            }
        }

        // Half-size of the head is at least 1. For example, mouseSize 1 gives half 2 and a 4x4
        // square.
        int half = Math.max(1, Math.round(2f * Config.mouseSize));
        // The animated colour is used only while hovering a reactive widget and no resize is
        // reported.
        int headColor = interactiveHover && resizeMode == ResizeMode.NONE ? ThemeManager.getColor(ThemeColor.cursorAnimated) : color;
        ctx.fill(mouseX - half, mouseY - half, mouseX + half, mouseY + half, headColor);
        // Arms run from just outside the head out to three times its half-size.
        int reach = half * 3;
        int dx = 0, dy = 0, ex = 0, ey = 0;
        switch (resizeMode) {
            case HORIZONTAL -> dx = 1;
            case VERTICAL -> dy = 1;
            case CORNER_ASCENDING -> { ex = 1; ey = -1; }
            case CORNER_DESCENDING -> { ex = 1; ey = 1; }
            case NONE -> { }
        }
        // Resize modes add arms in their direction
        for (int step = half + 1; step <= reach; step++) {
            if (dx != 0 || dy != 0) {
                // Each step fills a 1-unit slice three units wide across the arm, on both sides of
                // the head. With half 2, steps 3 to 6 give arms 4 units long.
                ctx.fill(mouseX + dx * step - dy, mouseY + dy * step - dx, mouseX + dx * step + 1 + dy, mouseY + dy * step + 1 + dx, color);
                ctx.fill(mouseX - dx * step - dy, mouseY - dy * step - dx, mouseX - dx * step + 1 + dy, mouseY - dy * step + 1 + dx, color);
            } else if (ex != 0) {
                // Diagonal arms are one pixel per step. Ascending goes up-right and down-left;
                // descending goes down-right and up-left.
                ctx.fill(mouseX + ex * step, mouseY + ey * step, mouseX + ex * step + 1, mouseY + ey * step + 1, color);
                ctx.fill(mouseX - ex * step, mouseY - ey * step, mouseX - ex * step + 1, mouseY - ey * step + 1, color);
            }
        }
    }
}
