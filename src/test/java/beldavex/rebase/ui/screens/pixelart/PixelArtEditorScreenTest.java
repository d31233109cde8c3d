/*
 * Drives the pixel art editor the way the screen manager would, but with no window. Each test
 * writes a PNG into a temporary directory, opens a PixelArtEditorScreen on it and renders one
 * frame so the canvas is laid out. The inner Editor class maps image pixels to screen points
 * through the infinite space widget's world-to-screen mapping. It sends clicks, keys and typed
 * text to the popup overlay first and then to the screen; drags go straight to the screen. Results
 * are checked by pressing Ctrl+S and reading the written file back, so each assertion covers both
 * the edit and the save.
 */
package beldavex.rebase.ui.screens.pixelart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import beldavex.rebase.Rebase;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.IMatrixStack;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DoubleSliderWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.InfiniteSpaceWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.Notification;

/**
 * The editor driven as a user drives it, without a window: the image is opened from a PNG, tools are picked with
 * the header buttons, keys and side panel, pixels are clicked and dragged through the screen's mouse handlers,
 * and the result is read back from the file that Ctrl+S writes.
 */
class PixelArtEditorScreenTest {
    /**
     * ARGB values as BufferedImage.getRGB returns them, so they compare directly with saved
     * pixels; 0 is used below for fully transparent.
     */
    private static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    /**
     * GLFW modifier bits, OR-ed together where a shortcut needs both, as the Ctrl+Shift+Z redo
     * does.
     */
    private static final int CTRL = GLFW.GLFW_MOD_CONTROL, SHIFT = GLFW.GLFW_MOD_SHIFT;

    /**
     * Static, so the application directory set up once in product() serves every test; the
     * per-test dir below holds each test's own PNG.
     */
    @TempDir
    static Path home;
    @TempDir
    Path dir;

    /**
     * Values these flags had before product() changed them, put back by closeEditor().
     */
    private static boolean desktopMode, animations;

    @BeforeAll
    static void product() {
        desktopMode = Config.desktopMode;
        animations = Config.animationsEnabled;
        // The application directory is set before the Rebase instance and ThemeManager are
        // created, and the same path is also passed to Rebase.
        Config.applicationDir = home;
        Config.configManager = new Rebase("Remotely", true, home).getConfigManager();
        ThemeManager.init();
        // Both flags are switched for the whole class and restored in closeEditor().
        Config.desktopMode = false;
        Config.animationsEnabled = false;
        Config.deltaTime = 1f / 15f; // the view's pan eases by 15 * delta per frame: one frame reaches its target
        // A fixed scale and screen size give every test the same layout.
        ScreenManager.getInstance().setGuiScale(1f);
        ScreenManager.getInstance().updateDimensions(1600, 900);
    }

    @AfterAll
    static void closeEditor() {
        // Leaves no editor attached to the shared ScreenManager after the class finishes.
        ScreenManager.getInstance().setScreen(null);
        Config.desktopMode = desktopMode;
        Config.animationsEnabled = animations;
    }

    /**
     * TYPE_INT_ARGB keeps the alpha channel, so image(…, 0) gives a fully transparent canvas.
     */
    private static BufferedImage image(int w, int h, int color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, color);
        return img;
    }

    /** White 16x16 with a black column at x = 8. */
    private static BufferedImage halves() {
        BufferedImage img = image(16, 16, WHITE);
        for (int y = 0; y < 16; y++) img.setRGB(8, y, BLACK);
        return img;
    }

    /**
     * Collects pixel positions as "x,y" strings in a TreeSet, so they compare with pts(...)
     * regardless of order and failure messages list them sorted; the order is by string, so
     * "10,10" comes before "2,2".
     */
    private static Set<String> where(BufferedImage img, int color) {
        Set<String> out = new TreeSet<>();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) if (img.getRGB(x, y) == color) out.add(x + "," + y);
        }
        return out;
    }

    /**
     * Reads a flat list of x,y pairs: pts(1, 1, 2, 2) gives {"1,1", "2,2"}. An odd number of
     * arguments throws on the last index.
     */
    private static Set<String> pts(int... xy) {
        Set<String> out = new TreeSet<>();
        for (int i = 0; i < xy.length; i += 2) out.add(xy[i] + "," + xy[i + 1]);
        return out;
    }

    /**
     * Shared by every frame; each draw call does nothing.
     */
    private static final IDrawContext NO_DRAW = noOp(IDrawContext.class);

    @SuppressWarnings("unchecked")
    private static <T> T noOp(Class<T> type) {
        IMatrixStack matrices = type == IMatrixStack.class ? null : noOp(IMatrixStack.class);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getReturnType() == IMatrixStack.class) return matrices;
            // Running the interface default lets a default method call back into the proxy's other
            // methods and get the neutral values above.
            if (m.isDefault()) return java.lang.reflect.InvocationHandler.invokeDefault(p, m, a);
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == long.class) return 0L;
            return null;
        });
    }

    /** An editor on a PNG written from {@code start}, with its view laid out by one frame. */
    private final class Editor {
        final PixelArtEditorScreen screen;
        final Path file;
        /**
         * The canvas margin around the image, taken as half of the canvas width minus the image
         * width. With a canvas 48 wide and a 16-pixel image it would be 16; at() adds it to reach
         * pixel 0.
         */
        final int pad;
        /**
         * Last hovered screen position, passed to every frame so the screen knows where the mouse
         * is, as pasting at the mouse needs.
         */
        int mouseX, mouseY;

        Editor(BufferedImage start) throws IOException {
            // Each test writes to the same art.png; Ctrl+S overwrites it, so saved() reads back
            // the editor's own output.
            file = dir.resolve("art.png");
            ImageIO.write(start, "png", file.toFile());
            screen = new PixelArtEditorScreen(null, file);
            ScreenManager.getInstance().setScreen(screen);
            // The first frame lays out the tab, the space widget and the canvas, so
            // canvas().getWidth() below is meaningful.
            frame();
            pad = (canvas().getWidth() - start.getWidth()) / 2;
        }

        // One frame as ScreenManager.render draws it: the screen, the popups (which lay themselves out), the notifications
        void frame() {
            // Renders the screen, then the popup overlay if one is open, then advances
            // notifications by the same delta.
            screen.renderHandler(NO_DRAW, mouseX, mouseY, Config.deltaTime);
            if (popups() != null) popups().renderHandler(NO_DRAW, mouseX, mouseY, Config.deltaTime);
            Notification.tickAll(Config.deltaTime);
        }

        InfiniteSpaceWidget space() {
            // Assumes the active tab's first widget is the InfiniteSpaceWidget; anything else
            // throws ClassCastException.
            return (InfiniteSpaceWidget) screen.tabsManager.getActiveTab().getContainer().getWidgets().getFirst();
        }

        Widget canvas() {
            return space().worldWidgets.getFirst();
        }

        int[] at(int px, int py) {
            // Adds 0.5 to aim at the pixel's centre in world units, so truncating the screen
            // coordinates to int still lands inside that pixel. For pixel 3 with pad 16 on a
            // canvas at x 0, the world x is 19.5 before the view's mapping.
            double[] s = space().worldToScreenPublic(canvas().getX() + pad + px + 0.5, canvas().getY() + pad + py + 0.5);
            return new int[]{(int) s[0], (int) s[1]};
        }

        void hover(int px, int py) {
            // Moves the mouse without pressing and renders a frame, so the screen sees the new
            // position before the next key.
            int[] s = at(px, py);
            mouseX = s[0];
            mouseY = s[1];
            frame();
        }

        // Input goes to the popup overlay first, then the screen, as ScreenManager routes it
        Screen popups() {
            return ScreenManager.getInstance().peekPopupOverlay();
        }

        void clickAt(double x, double y) {
            // A popup that returns true consumes the press. Press and release are routed
            // separately, so each can go to a different receiver.
            if (popups() == null || !popups().mouseClicked(x, y, 0)) screen.mouseClicked(x, y, 0);
            if (popups() == null || !popups().mouseReleased(x, y, 0)) screen.mouseReleased(x, y, 0);
            frame();
        }

        void click(int px, int py) {
            int[] s = at(px, py);
            clickAt(s[0], s[1]);
        }

        /** Presses at the first pixel, drags through the others and releases at the last. */
        void drag(int... xy) {
            // Drags skip the popup overlay and render only once, after the release. Each step
            // passes the offset from the previous point, not from the start.
            int[] s = at(xy[0], xy[1]);
            screen.mouseClicked(s[0], s[1], 0);
            for (int i = 2; i < xy.length; i += 2) {
                int[] n = at(xy[i], xy[i + 1]);
                screen.mouseDragged(n[0], n[1], 0, n[0] - s[0], n[1] - s[1]);
                s = n;
            }
            screen.mouseReleased(s[0], s[1], 0);
            frame();
        }

        void key(int key, int mods) {
            // Scancode 0: handling here is by key code and modifiers.
            if (popups() == null || !popups().keyPressed(key, 0, mods)) screen.keyPressed(key, 0, mods);
            frame();
        }

        void type(String text) {
            for (char c : text.toCharArray()) {
                if (popups() == null || !popups().charTyped(c, 0)) screen.charTyped(c, 0);
            }
            frame();
        }

        void header(String icon) {
            // Finds the header button by its icon path and clicks its centre through clickAt, so
            // an open popup sees the click first.
            AnimatedWidget b = screen.header().getButtonByImagePath(icon);
            clickAt(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0);
        }

        void clickWidget(Widget w) {
            clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
        }

        <T extends Widget> T find(Class<T> type, Predicate<T> match) {
            // Searches the screen's widgets before the popup's, depth first, and returns the first
            // match.
            List<Widget> roots = new ArrayList<>(screen.widgets);
            if (popups() != null) roots.addAll(popups().widgets);
            return find(roots, type, match);
        }

        <T extends Widget> T find(List<? extends Widget> roots, Class<T> type, Predicate<T> match) {
            List<Widget> all = new ArrayList<>();
            collect(roots, all);
            for (Widget w : all) if (type.isInstance(w) && match.test(type.cast(w))) return type.cast(w);
            // An AssertionError makes a missing widget fail the test, naming the type it looked
            // for.
            throw new AssertionError("no " + type.getSimpleName() + " matches");
        }

        void collect(List<? extends Widget> widgets, List<Widget> out) {
            for (Widget w : widgets) {
                out.add(w);
                // Descends into containers and popup rows, the two kinds of nesting this search
                // reaches.
                if (w instanceof Container c) collect(c.getWidgets(), out);
                if (w instanceof PopupWidget p) for (PopupWidget.PopupRow row : p.rows) collect(row.widgets, out);
            }
        }

        /** Types a colour into the side panel's hex field. */
        void color(String hex) {
            // Clicking focuses the field, and Ctrl+A selects its current text so that the typed
            // hex replaces it.
            clickWidget(find(TextInputWidget.class, t -> t.placeholder.startsWith("#RRGGBB")));
            key(GLFW.GLFW_KEY_A, CTRL);
            type(hex);
        }

        /** Drags a side panel slider from its left end until its label reads {@code prefix + value} or more. */
        int slide(String prefix, int value) {
            // The label must be the prefix followed by an integer, or parseInt throws.
            DoubleSliderWidget s = find(DoubleSliderWidget.class, w -> w.label.startsWith(prefix));
            int y = s.getY() + s.getHeight() / 2;
            // Presses at the left end, then drags one screen pixel at a time, reading the label
            // after each step.
            screen.mouseClicked(s.getX(), y, 0);
            int current = 0;
            for (int x = s.getX(); x <= s.getX() + s.getWidth(); x++) {
                screen.mouseDragged(x, y, 0, 1, 0);
                current = Integer.parseInt(s.label.substring(prefix.length()));
                // Stops at the first value at or above the target. One pixel can move the slider
                // by several units, so the result may overshoot; the alpha test accepts 128 to 159
                // for this reason.
                if (current >= value) break;
            }
            screen.mouseReleased(s.getX(), y, 0);
            frame();
            return current;
        }

        void toggle(String label) {
            // Matches the toggle whose message equals the label exactly.
            clickWidget(find(ToggleWidget.class, t -> label.equals(t.getMessage())));
        }

        BufferedImage saved() throws IOException {
            // Each call overwrites art.png with the current image. The edit history is kept, so
            // tests can save between undo steps.
            key(GLFW.GLFW_KEY_S, CTRL);
            return ImageIO.read(file.toFile());
        }
    }

    @Test
    void pencilPaintsASquareOfTheBrushSize() throws IOException {
        Editor e = new Editor(image(16, 16, WHITE));
        e.color("#FF0000");
        // Brush 1 paints the single clicked pixel.
        e.click(3, 3);
        // slide returns the value it reached; checking it makes sure the brush is exactly the size
        // the expected squares assume.
        assertEquals(2, e.slide("Brush: ", 2));
        // Brush 2 at (8,3) covers 8..9 by 3..4: an even square extends right and down from the
        // clicked pixel.
        e.click(8, 3);
        assertEquals(3, e.slide("Brush: ", 3));
        // Brush 3 at (4,10) covers 3..5 by 9..11, centred on the clicked pixel.
        e.click(4, 10);

        assertEquals(pts(3, 3, 8, 3, 9, 3, 8, 4, 9, 4,
                3, 9, 4, 9, 5, 9, 3, 10, 4, 10, 5, 10, 3, 11, 4, 11, 5, 11), where(e.saved(), RED));
    }

    @Test
    void fillStopsAtOtherColours() throws IOException {
        BufferedImage start = halves();
        // A colour one step off white inside the left region: the fill must treat it as a
        // boundary, not as white.
        start.setRGB(3, 3, 0xFFFEFEFE);
        Editor e = new Editor(start);
        // G picks the fill tool.
        e.key(GLFW.GLFW_KEY_G, 0);
        e.color("#00FF00");
        // Filling from (2,5) in the left half stops at the black column at x = 8 and leaves the
        // off-white pixel alone.
        e.click(2, 5);

        BufferedImage out = e.saved();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int want = x == 8 ? BLACK : x > 8 ? WHITE : x == 3 && y == 3 ? 0xFFFEFEFE : GREEN;
                assertEquals(want, out.getRGB(x, y), x + "," + y);
            }
        }
    }

    @Test
    void magicWandSelectsTheTouchingRegionOrEveryPixelOfItsColour() throws IOException {
        Editor e = new Editor(halves());
        // The wand's first click, at (2,2), selects the touching white region, which is columns 0
        // to 7 only.
        e.header("wand.png");
        e.click(2, 2);
        e.key(GLFW.GLFW_KEY_B, 0);
        e.color("#FF0000");
        // The drag crosses the whole row, but only the selected columns 0..7 turn red.
        e.drag(0, 5, 15, 5);
        assertEquals(pts(0, 5, 1, 5, 2, 5, 3, 5, 4, 5, 5, 5, 6, 5, 7, 5), where(e.saved(), RED));

        // Escape drops the selection before the wand is picked again with W.
        e.key(GLFW.GLFW_KEY_ESCAPE, 0);
        e.key(GLFW.GLFW_KEY_W, 0);
        // With Contiguous off, the click at (12,12) selects every white pixel on both sides of the
        // black column, and Delete clears them to 0.
        e.toggle("Contiguous");
        e.click(12, 12);
        e.key(GLFW.GLFW_KEY_DELETE, 0);
        BufferedImage out = e.saved();
        // 256 pixels minus 16 black and 8 red leaves 232 cleared.
        assertEquals(16 * 16 - 16 - 8, where(out, 0).size(), "every white pixel, on both sides, is cleared");
        assertEquals(16, where(out, BLACK).size());
        assertEquals(8, where(out, RED).size());
    }

    @Test
    void lineRectAndCircleReachTheirEndpoints() throws IOException {
        Editor e = new Editor(image(16, 16, WHITE));
        e.color("#FF0000");
        // The link icon picks the line tool.
        e.header("link.png");
        // The drag passes through (3,2), but only the endpoints (1,1) and (6,4) fix the line. Its
        // run of 5 columns gives 6 pixels.
        e.drag(1, 1, 3, 2, 6, 4);
        Set<String> line = where(e.saved(), RED);
        assertTrue(line.contains("1,1") && line.contains("6,4"), line.toString());
        assertEquals(6, line.size(), "one pixel per column of a shallow line: " + line);

        // Undoing each shape before the next one means each saved image holds a single shape.
        e.key(GLFW.GLFW_KEY_Z, CTRL);
        e.header("rect.png");
        e.drag(2, 9, 6, 12);
        Set<String> rect = new TreeSet<>();
        // The expected rectangle is an outline with inclusive corners: top and bottom rows, then
        // left and right columns.
        for (int x = 2; x <= 6; x++) rect.addAll(pts(x, 9, x, 12));
        for (int y = 9; y <= 12; y++) rect.addAll(pts(2, y, 6, y));
        assertEquals(rect, where(e.saved(), RED));

        e.key(GLFW.GLFW_KEY_Z, CTRL);
        e.header("circle.png");
        // The box spans 4..10 with centre 7; 4 + 10 = 14, so x mirrors to 14 - x and y to 14 - y.
        e.drag(4, 4, 10, 10);
        Set<String> circle = where(e.saved(), RED);
        assertTrue(circle.containsAll(pts(7, 4, 7, 10, 4, 7, 10, 7)), circle.toString());
        assertTrue(!circle.contains("7,7"), "an outline, not a disc");
        for (String p : circle) {
            int x = Integer.parseInt(p.split(",")[0]), y = Integer.parseInt(p.split(",")[1]);
            assertTrue(x >= 4 && x <= 10 && y >= 4 && y <= 10, p + " is outside the dragged box");
            assertTrue(circle.contains((14 - x) + "," + y) && circle.contains(x + "," + (14 - y)), p + " has no mirror image");
        }
    }

    @Test
    void brushAlphaBlendsOncePerStrokeAndTheEraserClears() throws IOException {
        Editor e = new Editor(image(16, 16, WHITE));
        e.color("#FF0000");
        int alpha = e.slide("Alpha: ", 128);
        assertTrue(alpha >= 128 && alpha < 160, "alpha " + alpha);
        // The stroke goes right, back and right again over the same five pixels, yet each is
        // blended only once.
        e.drag(2, 3, 6, 3, 2, 3, 6, 3);

        // red at alpha a over opaque white: red stays 255, green and blue become 255 - a
        int blended = 0xFFFF0000 | (255 - alpha) << 8 | (255 - alpha);
        assertEquals(pts(2, 3, 3, 3, 4, 3, 5, 3, 6, 3), where(e.saved(), blended));

        // E picks the eraser, which leaves fully transparent 0 pixels and does not touch the rest
        // of the earlier stroke.
        e.key(GLFW.GLFW_KEY_E, 0);
        e.drag(2, 3, 3, 3);
        BufferedImage out = e.saved();
        assertEquals(pts(2, 3, 3, 3), where(out, 0));
        assertEquals(pts(4, 3, 5, 3, 6, 3), where(out, blended));
    }

    @Test
    void partialAlphaOnATransparentCanvasPaintsTheChosenColourAtThatAlpha() throws IOException {
        Editor e = new Editor(image(16, 16, 0));
        e.color("#FF0000");
        int alpha = e.slide("Alpha: ", 128);
        e.click(2, 3);

        // On a transparent pixel the result is the chosen colour with the slider alpha, not a
        // blend toward black or white. At alpha 128 that is 0x80FF0000.
        assertEquals(pts(2, 3), where(e.saved(), alpha << 24 | 0xFF0000));
    }

    @Test
    void mirrorPaintsTheReflectedPixels() throws IOException {
        Editor e = new Editor(image(16, 16, WHITE));
        e.color("#FF0000");
        e.toggle("Mirror X");
        // Mirror X reflects x to 15 - x on a 16-wide image, so (2,3) also paints (13,3).
        e.click(2, 3);
        // Mirror Y is turned on only after the first click, so (2,3) has no vertical twin, while
        // (5,1) gets all four corners.
        e.toggle("Mirror Y");
        e.click(5, 1);

        assertEquals(pts(2, 3, 13, 3, 5, 1, 10, 1, 5, 14, 10, 14), where(e.saved(), RED));
    }

    @Test
    void undoAndRedoStepThroughStrokesInOrder() throws IOException {
        Editor e = new Editor(image(16, 16, WHITE));
        e.color("#FF0000");
        e.click(1, 1);
        e.click(2, 2);
        e.click(3, 3);

        // Each click is its own stroke, so one undo removes only (3,3).
        e.key(GLFW.GLFW_KEY_Z, CTRL);
        assertEquals(pts(1, 1, 2, 2), where(e.saved(), RED));
        // The goback header button undoes like Ctrl+Z.
        e.header("goback.png");
        assertEquals(pts(1, 1), where(e.saved(), RED));
        e.key(GLFW.GLFW_KEY_Y, CTRL);
        assertEquals(pts(1, 1, 2, 2), where(e.saved(), RED));
        // Ctrl+Shift+Z redoes like Ctrl+Y.
        e.key(GLFW.GLFW_KEY_Z, CTRL | SHIFT);
        assertEquals(pts(1, 1, 2, 2, 3, 3), where(e.saved(), RED));
        e.key(GLFW.GLFW_KEY_Y, CTRL);
        assertEquals(pts(1, 1, 2, 2, 3, 3), where(e.saved(), RED), "nothing left to redo");
    }

    @Test
    void aNewStrokeClearsWhatCouldBeRedone() throws IOException {
        Editor e = new Editor(image(16, 16, WHITE));
        e.color("#FF0000");
        e.click(1, 1);
        e.click(2, 2);
        e.key(GLFW.GLFW_KEY_Z, CTRL);
        // A stroke after an undo drops the redo entry for (2,2), so the next Ctrl+Y changes
        // nothing and Ctrl+Z removes (5,5).
        e.click(5, 5);
        e.key(GLFW.GLFW_KEY_Y, CTRL);
        assertEquals(pts(1, 1, 5, 5), where(e.saved(), RED));
        e.key(GLFW.GLFW_KEY_Z, CTRL);
        assertEquals(pts(1, 1), where(e.saved(), RED));
    }

    @Test
    void selectionCopiesCutsAndPastesAtTheMouse() throws IOException {
        BufferedImage start = image(16, 16, WHITE);
        start.setRGB(1, 1, RED);
        start.setRGB(2, 1, GREEN);
        start.setRGB(1, 2, BLUE);
        start.setRGB(2, 2, BLACK);
        Editor e = new Editor(start);
        // S without a modifier picks the selection tool, while Ctrl+S saves.
        e.key(GLFW.GLFW_KEY_S, 0);
        e.drag(1, 1, 2, 2);
        e.key(GLFW.GLFW_KEY_C, CTRL);
        e.hover(10, 10);
        // The paste puts the copied 2x2 block's top-left at the hovered pixel (10,10) and leaves
        // the source in place.
        e.key(GLFW.GLFW_KEY_V, CTRL);
        BufferedImage out = e.saved();
        assertEquals(pts(1, 1, 10, 10), where(out, RED));
        assertEquals(pts(2, 1, 11, 10), where(out, GREEN));
        assertEquals(pts(1, 2, 10, 11), where(out, BLUE));
        assertEquals(pts(2, 2, 11, 11), where(out, BLACK));

        e.key(GLFW.GLFW_KEY_ESCAPE, 0);
        e.drag(1, 1, 2, 2);
        // Cutting clears the source to 0, and the paste at (5,12) adds a third red pixel besides
        // the original copy's.
        e.key(GLFW.GLFW_KEY_X, CTRL);
        e.hover(5, 12);
        e.key(GLFW.GLFW_KEY_V, CTRL);
        out = e.saved();
        assertEquals(pts(1, 1, 2, 1, 1, 2, 2, 2), where(out, 0), "the cut leaves transparent pixels");
        assertEquals(pts(10, 10, 5, 12), where(out, RED));
    }

    @Test
    void pickerTakesThePixelColour() throws IOException {
        BufferedImage start = image(16, 16, WHITE);
        start.setRGB(4, 4, 0xFF123456);
        Editor e = new Editor(start);
        // The search icon picks the colour picker; its click sets the brush colour used by the
        // next click.
        e.header("search.png");
        e.click(4, 4);
        e.key(GLFW.GLFW_KEY_B, 0);
        e.click(9, 9);
        assertEquals(pts(4, 4, 9, 9), where(e.saved(), 0xFF123456));
    }

    @Test
    void rotateFlipAndResizeReshapeTheImage() throws IOException {
        BufferedImage start = image(3, 2, WHITE);
        // Six distinct colours act as labels, so each pixel's position after a transform can be
        // traced.
        int[] c = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006};
        for (int i = 0; i < 6; i++) start.setRGB(i % 3, i / 3, c[i]);
        Editor e = new Editor(start);

        e.key(GLFW.GLFW_KEY_R, 0); // a b c / d e f turns clockwise into d a / e b / f c
        BufferedImage out = e.saved();
        assertEquals(2, out.getWidth());
        assertEquals(3, out.getHeight());
        assertEquals(List.of(c[3], c[0], c[4], c[1], c[5], c[2]), List.of(out.getRGB(0, 0), out.getRGB(1, 0),
                out.getRGB(0, 1), out.getRGB(1, 1), out.getRGB(0, 2), out.getRGB(1, 2)));

        e.key(GLFW.GLFW_KEY_H, 0);
        // H then V flips both ways, which equals a half turn: d a / e b / f c becomes c f / b e /
        // a d.
        e.key(GLFW.GLFW_KEY_V, 0);
        out = e.saved();
        assertEquals(List.of(c[2], c[5], c[1], c[4], c[0], c[3]), List.of(out.getRGB(0, 0), out.getRGB(1, 0),
                out.getRGB(0, 1), out.getRGB(1, 1), out.getRGB(0, 2), out.getRGB(1, 2)));

        // Resize opens a popup, and Apply is searched among that popup's widgets only.
        e.clickWidget(e.find(IconButton.class, b -> "Resize".equals(b.getMessage())));
        e.clickWidget(e.find(TextInputWidget.class, t -> "Width".equals(t.placeholder)));
        e.key(GLFW.GLFW_KEY_A, CTRL);
        e.type("4");
        e.clickWidget(e.find(e.popups().widgets, IconButton.class, b -> "Apply".equals(b.getMessage())));
        out = e.saved();
        assertEquals(4, out.getWidth());
        assertEquals(3, out.getHeight());
        // The old content stays at the top-left, and the width grows from 2 to 4 with transparent
        // columns.
        assertEquals(c[2], out.getRGB(0, 0));
        assertEquals(0, out.getRGB(3, 0), "the added column is transparent");
    }

    @Test
    void aFocusedTextFieldGetsBackspaceAndLettersBeforeTheShortcuts() throws IOException {
        Editor e = new Editor(image(16, 8, WHITE));
        // If the field did not take Backspace, the editor would clear this selection and the white
        // count below would fail.
        e.key(GLFW.GLFW_KEY_A, CTRL); // everything selected: Backspace would clear it
        TextInputWidget hex = e.find(TextInputWidget.class, t -> t.placeholder.startsWith("#RRGGBB"));
        e.clickWidget(hex);
        e.key(GLFW.GLFW_KEY_END, 0);
        // End then Backspace turns #FFFFFF into #FFFFF; R is neither taken as rotate nor inserted,
        // and the typed r is appended.
        e.key(GLFW.GLFW_KEY_BACKSPACE, 0);
        e.key(GLFW.GLFW_KEY_R, 0);
        e.type("r");
        assertEquals("#FFFFFr", hex.getText());

        e.click(3, 3); // leaves the field: the same keys are shortcuts again
        e.key(GLFW.GLFW_KEY_R, 0);
        BufferedImage out = e.saved();
        // One rotation turns 16x8 into 8x16, and all pixels are still white.
        assertEquals(8, out.getWidth(), "rotated once, by the key pressed outside the field");
        assertEquals(16 * 8, where(out, WHITE).size());
    }
}
