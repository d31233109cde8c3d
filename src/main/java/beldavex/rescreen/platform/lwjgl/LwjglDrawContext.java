/*
 * Draws UI primitives through fixed-function, immediate-mode OpenGL: fills, gradients, rounded and
 * animated shapes, inverted rects, text, items, tooltips and images. beginFrame must run before
 * each frame's drawing. It closes open text batches, sets the projection, resets the matrix stack
 * and scissors, and deletes textures whose images were garbage collected. Scissors form a stack of
 * rectangles, each intersected with the one below, plus saved snapshots. Only the top rectangle is
 * sent to GL. Images are uploaded to textures on first draw and cached by identity. Item and
 * tooltip renderers are created lazily and read their assets from the classpath. The text renderer
 * shares GL state with this class, so every primitive sets its own texture and blend state first.
 */
package beldavex.rescreen.platform.lwjgl;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

import beldavex.rescreen.game.tooltip.MinecraftTooltip;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.ITextRenderer;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Identifier;
import beldavex.rescreen.util.ResourceManager;

/**
 * IDrawContext on fixed-function OpenGL. Coordinates are scaled GUI units
 * (window pixels / gui scale); {@link #beginFrame()} sets the matching projection.
 */
public class LwjglDrawContext implements IDrawContext {
    /**
     * Each rounded corner is made of this many straight segments, which gives 7 points per corner
     * and 28 points per outline.
     */
    private static final int CORNER_SEGMENTS = 6;
    /**
     * Radians of glow phase per second, so the bright corner goes fully around once in about 2π /
     * 1.5 ≈ 4.2 seconds.
     */
    private static final float CORNER_GLOW_SPEED = 1.5f;
    /**
     * Resolves asset paths against this class's class loader; the item and tooltip renderers
     * receive it.
     */
    private static final MinecraftAssetSource CLASSPATH_ASSETS = LwjglDrawContext::readClasspathAsset;

    private final LwjglMatrixStack matrices = new LwjglMatrixStack();
    /**
     * Active scissor rectangles as {x1, y1, x2, y2} in GUI units. Each entry is already clipped to
     * the one below it, so applyScissor only needs the last one.
     */
    private final List<float[]> scissors = new ArrayList<>();
    /**
     * Whole-list copies pushed by pushScissorState and restored by popScissorState.
     */
    private final Deque<List<float[]>> savedScissors = new ArrayDeque<>();
    /**
     * Weak keys let an image be collected, but its texture name would vanish with the entry, so
     * textureOwners keeps a second record for deletion.
     */
    private final Map<BufferedImage, Integer> textures = new WeakHashMap<>();
    /**
     * Keyed by the weak reference registered on releasedImages, so the reference that comes back
     * from the queue finds the texture to delete.
     */
    private final Map<Reference<? extends BufferedImage>, Integer> textureOwners = new HashMap<>();
    private final ReferenceQueue<BufferedImage> releasedImages = new ReferenceQueue<>();
    /**
     * Time origin for the corner-glow phase.
     */
    private final long startNanos = System.nanoTime();
    private MinecraftItemRenderer itemRenderer;
    private MinecraftTooltipRenderer tooltipRenderer;
    /**
     * Open beginTextBatch calls; this only counts up while the active text renderer is
     * TextRendererLwjgl.
     */
    private int textBatchDepth;

    /** Resets viewport, projection, matrices and scissors for a new frame and frees textures of collected images. */
    public void beginFrame() {
        ScreenManager screens = ScreenManager.getInstance();
        int width = screens.getWindowWidth();
        int height = screens.getWindowHeight();
        float scale = screens.getGuiScale();
        // Ends batches left open by the previous frame, so each frame starts unbatched.
        while (textBatchDepth > 0) {
            endTextBatch();
        }
        GL11.glViewport(0, 0, width, height);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        // Maps scaled GUI units to the window with y pointing down. For example, a 1920x1080
        // window at scale 2 gives a 960x540 space. max(1, …) keeps the box non-empty when a window
        // side is zero, and the wide depth range keeps z translations from clipping.
        GL11.glOrtho(0, Math.max(1, width) / scale, Math.max(1, height) / scale, 0, -10000, 10000);
        // reset() also switches the matrix mode back to model-view after the projection setup
        // above. This must come after it, or later matrix loads would land in the projection.
        matrices.reset();
        scissors.clear();
        savedScissors.clear();
        // A scissor test left enabled by the previous frame would otherwise clip the new one.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        Reference<? extends BufferedImage> released;
        // Each polled reference belongs to an image the collector has cleared. Its texture is
        // deleted here, where the GL context is in use, and dropped from textureOwners.
        while ((released = releasedImages.poll()) != null) {
            Integer texture = textureOwners.remove(released);
            if (texture != null) GL11.glDeleteTextures(texture);
        }
    }

    @Override
    public LwjglMatrixStack getMatrices() {
        return matrices;
    }

    // --- Scissor (scaled screen units; the matrix is not applied, callers pass screen coordinates) ---

    @Override
    public void pushScissorState() {
        // Saves a copy, so later enable and disable calls do not change the snapshot.
        savedScissors.push(new ArrayList<>(scissors));
    }

    @Override
    public void popScissorState() {
        // Pops with no saved state are ignored, and the current scissor is kept.
        if (savedScissors.isEmpty()) return;
        scissors.clear();
        scissors.addAll(savedScissors.pop());
        applyScissor();
    }

    @Override
    public void clearScissor() {
        scissors.clear();
        applyScissor();
    }

    @Override
    public void enableScissor(float x1, float y1, float x2, float y2) {
        // Corners are normalised first and then clipped to the current top rectangle. For example,
        // top {0,0,100,100} and enableScissor(50,50,150,20) give {50,20,100,50}. Disjoint
        // rectangles give x2 < x1, and applyScissor turns that into a zero-size scissor that draws
        // nothing.
        float[] rect = {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
        if (!scissors.isEmpty()) {
            float[] top = scissors.get(scissors.size() - 1);
            rect[0] = Math.max(rect[0], top[0]);
            rect[1] = Math.max(rect[1], top[1]);
            rect[2] = Math.min(rect[2], top[2]);
            rect[3] = Math.min(rect[3], top[3]);
        }
        scissors.add(rect);
        applyScissor();
    }

    @Override
    public boolean scissorsContains(int x, int y) {
        // With no scissor every point counts as inside. Otherwise the right and bottom edges are
        // excluded.
        if (scissors.isEmpty()) return true;
        float[] top = scissors.get(scissors.size() - 1);
        return x >= top[0] && x < top[2] && y >= top[1] && y < top[3];
    }

    @Override
    public void disableScissor() {
        if (!scissors.isEmpty()) {
            // Popping the top makes the rectangle below it active again. Calling this on an empty
            // stack just disables the test.
            scissors.remove(scissors.size() - 1);
        }
        applyScissor();
    }

    private void applyScissor() {
        if (scissors.isEmpty()) {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            return;
        }
        float[] rect = scissors.get(scissors.size() - 1);
        ScreenManager screens = ScreenManager.getInstance();
        float scale = screens.getGuiScale();
        // Converts to window pixels and flips y, because glScissor counts from the bottom-left
        // corner. For example, y 10..30 at scale 2 in a 600-pixel-high window gives y = 600 − 60 =
        // 540 and height 40.
        int x1 = Math.round(rect[0] * scale);
        int y1 = Math.round(rect[1] * scale);
        int x2 = Math.round(rect[2] * scale);
        int y2 = Math.round(rect[3] * scale);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x1, screens.getWindowHeight() - y2, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }

    // --- Shapes ---

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        // A colour whose top (alpha) byte is zero draws nothing and makes no GL calls.
        if ((color >>> 24) == 0) return;
        beginSolid();
        setColor(color);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x1, y1);
        GL11.glVertex2f(x1, y2);
        GL11.glVertex2f(x2, y2);
        GL11.glVertex2f(x2, y1);
        GL11.glEnd();
    }

    @Override
    public void fillGradient(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        // The two-colour form without a direction is vertical.
        fillGradient(x1, y1, x2, y2, colorStart, colorEnd, false);
    }

    @Override
    public void fillGradient(int x1, int y1, int x2, int y2, int colorStart, int colorEnd, boolean horizontal) {
        // Drawing is skipped only when both ends are fully transparent.
        if ((colorStart >>> 24) == 0 && (colorEnd >>> 24) == 0) return;
        beginSolid();
        GL11.glBegin(GL11.GL_QUADS);
        // Vertical mode gives colorStart to the top edge and colorEnd to the bottom. Horizontal
        // mode gives colorStart to the left edge and colorEnd to the right. GL interpolates the
        // colour across the quad.
        setColor(colorStart);
        GL11.glVertex2f(x1, y1);
        setColor(horizontal ? colorStart : colorEnd);
        GL11.glVertex2f(x1, y2);
        setColor(colorEnd);
        GL11.glVertex2f(x2, y2);
        setColor(horizontal ? colorEnd : colorStart);
        GL11.glVertex2f(x2, y1);
        GL11.glEnd();
    }

    /** Rounded rectangle filled with {@code fillColor} inside a 1-unit border fading from borderStartColor (top) to borderEndColor (bottom). */
    @Override
    public void fillRoundedRectWithBorders(int x, int y, int width, int height, float radius, int fillColor, int borderStartColor, int borderEndColor) {
        if (width <= 0 || height <= 0) return;
        // The radius is clamped to [0, half the shorter side]. For example, a 20x10 rect with
        // radius 8 uses r = 5.
        float r = Math.max(0f, Math.min(radius, Math.min(width, height) / 2f));
        float[] outer = outline(x, y, width, height, r);
        // The inner outline is inset by one unit with radius r − 1. It has the same number of
        // points as the outer one, so the two can be paired into a strip that forms a one-unit
        // ring.
        float[] inner = outline(x + 1, y + 1, Math.max(0, width - 2), Math.max(0, height - 2), Math.max(0f, r - 1f));
        beginSolid();
        // The fill is skipped when a border of one unit on each side leaves no interior.
        if ((fillColor >>> 24) != 0 && width > 2 && height > 2) {
            setColor(fillColor);
            GL11.glBegin(GL11.GL_TRIANGLE_FAN);
            // Fan around the centre. The loop runs up to inner.length, so the last vertex repeats
            // the first point and closes the shape.
            GL11.glVertex2f(x + width / 2f, y + height / 2f);
            for (int i = 0; i <= inner.length; i += 2) {
                GL11.glVertex2f(inner[i % inner.length], inner[(i + 1) % inner.length]);
            }
            GL11.glEnd();
        }
        if ((borderStartColor >>> 24) == 0 && (borderEndColor >>> 24) == 0) return;
        // The strip alternates each outer point with its matching inner point. Each vertex takes
        // its colour from its own height in the rect, so an outer point at y gets borderStartColor
        // and one at y + height gets borderEndColor.
        GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
        for (int i = 0; i <= outer.length; i += 2) {
            int k = i % outer.length;
            setColor(lerpColor(borderStartColor, borderEndColor, (outer[k + 1] - y) / height));
            GL11.glVertex2f(outer[k], outer[k + 1]);
            setColor(lerpColor(borderStartColor, borderEndColor, (inner[k + 1] - y) / height));
            GL11.glVertex2f(inner[k], inner[k + 1]);
        }
        GL11.glEnd();
    }

    /** Clockwise outline (x, y pairs) of a rounded rectangle, starting at the top of the top-right corner. */
    private static float[] outline(float x, float y, float width, float height, float r) {
        // 4 corners × (CORNER_SEGMENTS + 1) points × 2 coordinates = 56 floats.
        float[] points = new float[4 * (CORNER_SEGMENTS + 1) * 2];
        // Corner centres in drawing order: top-right, bottom-right, bottom-left, top-left. Each
        // corner sweeps 90° from where the previous one ended. Because y points down, increasing
        // angles turn clockwise on screen, and consecutive corners are joined by straight edges.
        float[] centreX = {x + width - r, x + width - r, x + r, x + r};
        float[] centreY = {y + r, y + height - r, y + height - r, y + r};
        int i = 0;
        for (int corner = 0; corner < 4; corner++) {
            double start = -Math.PI / 2 + corner * Math.PI / 2;
            for (int s = 0; s <= CORNER_SEGMENTS; s++) {
                double angle = start + (Math.PI / 2) * s / CORNER_SEGMENTS;
                points[i++] = centreX[corner] + (float) Math.cos(angle) * r;
                points[i++] = centreY[corner] + (float) Math.sin(angle) * r;
            }
        }
        return points;
    }

    /** A glow in the corners of the rect; the brightest corner circles clockwise over time. */
    @Override
    public void drawAnimatedCornerGradient(float x, float y, float width, float height, int color) {
        if ((color >>> 24) == 0 || width <= 0 || height <= 0) return;
        // Elapsed seconds times CORNER_GLOW_SPEED, in radians.
        double phase = (System.nanoTime() - startNanos) / 1_000_000_000.0 * CORNER_GLOW_SPEED;
        float[] cornerX = {x, x + width, x + width, x};
        float[] cornerY = {y, y, y + height, y + height};
        beginSolid();
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        // The centre is fully transparent, so the glow fades from the corners inward.
        setColor(color & 0x00FFFFFF);
        GL11.glVertex2f(x + width / 2f, y + height / 2f);
        // Corners 0–3 are top-left, top-right, bottom-right and bottom-left, and i = 4 repeats
        // corner 0 to close the fan. Weight is max(0, cos(phase − corner·π/2)). At phase 0,
        // top-left gets 1 and the other three get 0. As the phase grows, the peak moves to
        // top-right and then bottom-right.
        for (int i = 0; i <= 4; i++) {
            int corner = i % 4;
            float weight = (float) Math.max(0.0, Math.cos(phase - corner * Math.PI / 2));
            // Scales the colour's own alpha by the corner weight, so a corner never gets brighter
            // than the given colour.
            setColor(withAlpha(color, (color >>> 24) * weight));
            GL11.glVertex2f(cornerX[corner], cornerY[corner]);
        }
        GL11.glEnd();
    }

    @Override
    public void drawInvertedRect(float x1, float y1, float x2, float y2) {
        beginSolid();
        // With a white source, GL_ONE_MINUS_DST_COLOR with GL_ZERO writes 1 − destination, which
        // inverts whatever lies underneath.
        GL11.glBlendFunc(GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ZERO);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x1, y1);
        GL11.glVertex2f(x1, y2);
        GL11.glVertex2f(x2, y2);
        GL11.glVertex2f(x2, y1);
        GL11.glEnd();
        // Restores the normal alpha blend, so later draws are not inverted.
        beginSolid();
    }

    // --- Text (TextRendererLwjgl follows the GL model-view matrix and scissor itself) ---

    @Override
    public void drawText(String text, int x, int y, int color, boolean shadow) {
        // Null or empty text and fully transparent colours draw nothing.
        if (text == null || text.isEmpty() || (color >>> 24) == 0) return;
        prepareBatchedText();
        TextRenderer.getTr().draw(this, text, x, y, color, shadow);
    }

    @Override
    public void drawRichText(String text, int x, int y, int defaultColor, boolean shadow) {
        if (text == null || text.isEmpty() || (defaultColor >>> 24) == 0) return;
        prepareBatchedText();
        TextRenderer.getTr().drawRichText(text, x, y, defaultColor, shadow);
    }

    @Override
    public void drawStyledText(Object text, int x, int y, int defaultColor, boolean shadow) {
        if (text == null) return;
        prepareBatchedText();
        TextRenderer.getTr().drawStyled(this, text, x, y, defaultColor, shadow);
    }

    @Override
    public void beginTextBatch() {
        // Batching is only counted when the active renderer is TextRendererLwjgl; with any other
        // renderer this call does nothing.
        if (TextRenderer.getTr() instanceof TextRendererLwjgl renderer) {
            renderer.beginBatch();
            textBatchDepth++;
        }
    }

    @Override
    public void endTextBatch() {
        // With no open batch, extra end calls are ignored.
        if (textBatchDepth > 0 && TextRenderer.getTr() instanceof TextRendererLwjgl renderer) {
            renderer.endBatch();
            textBatchDepth--;
        }
    }

    /** Inside a text batch the renderer does not set its state per draw; shapes drawn in between may have changed it. */
    private void prepareBatchedText() {
        // Outside a batch the renderer sets its own state for each draw.
        if (textBatchDepth == 0) return;
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    // --- Items and tooltips ---

    @Override
    public void drawItem(Object stack, int x, int y, int size) {
        if (stack == null || size <= 0) return;
        // The item renderer draws a 16x16 item at the origin. The translate and scale move it to
        // (x, y) and resize it to size units, so size 32 doubles it. The finally block restores
        // the matrix even if drawing throws.
        matrices.push();
        try {
            matrices.translate(x, y, 0f);
            matrices.scale(size / 16f, size / 16f, 1f);
            items().drawItem(stack, 0, 0, 0);
        } finally {
            matrices.pop();
        }
    }

    @Override
    public void drawMinecraftTooltip(MinecraftTooltip tooltip, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        tooltips().drawTooltip(this, tooltip, mouseX, mouseY, screenWidth, screenHeight);
    }

    @Override
    public void drawMinecraftItemTooltip(Object stack, MinecraftTooltip fallbackTooltip, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        tooltips().drawItemTooltip(this, stack, fallbackTooltip, mouseX, mouseY, screenWidth, screenHeight);
    }

    private MinecraftItemRenderer items() {
        if (itemRenderer == null) {
            // Created on first use, and shared with the tooltip renderer through tooltips().
            itemRenderer = new MinecraftItemRenderer(CLASSPATH_ASSETS);
        }
        return itemRenderer;
    }

    private MinecraftTooltipRenderer tooltips() {
        if (tooltipRenderer == null) {
            // The tooltip renderer keeps the text renderer that is active at its first use.
            ITextRenderer text = TextRenderer.getTr();
            tooltipRenderer = new MinecraftTooltipRenderer(text, items(), CLASSPATH_ASSETS);
        }
        return tooltipRenderer;
    }

    private static byte[] readClasspathAsset(String assetPath) throws IOException {
        // Class-loader resource names take no leading slash, so one is stripped. A missing
        // resource raises FileNotFoundException with the stripped path.
        String path = assetPath.startsWith("/") ? assetPath.substring(1) : assetPath;
        try (InputStream in = LwjglDrawContext.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new FileNotFoundException(path);
            return in.readAllBytes();
        }
    }

    // --- Images ---

    @Override
    public void drawBufferedImage(BufferedImage bufferedImage, float x, float y, float width, float height) {
        // Linear filtering, for images drawn at a size other than their own.
        drawImage(bufferedImage, x, y, width, height, true);
    }

    @Override
    public void drawPixelArt(BufferedImage bufferedImage, float x, float y, float width, float height) {
        // Nearest filtering, which keeps pixel edges sharp when scaled.
        drawImage(bufferedImage, x, y, width, height, false);
    }

    @Override
    public void drawBufferedImage(Identifier identifier, float x, float y, float width, float height) {
        drawImage(ResourceManager.getInstance().getImage(identifier), x, y, width, height, true);
    }

    @Override
    public void drawPixelArt(Identifier identifier, float x, float y, float width, float height) {
        drawImage(ResourceManager.getInstance().getImage(identifier), x, y, width, height, false);
    }

    private void drawImage(BufferedImage image, float x, float y, float width, float height, boolean smooth) {
        // A null image or a non-positive size draws nothing.
        if (image == null || width <= 0 || height <= 0) return;
        int filter = smooth ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        beginSolid();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // texture() may upload the image first. Filters are set on every draw because the same
        // cached texture can be drawn both smooth and as pixel art.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture(image));
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        // A white vertex colour leaves the texture's colours unchanged.
        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glBegin(GL11.GL_QUADS);
        // t = 0 is the image's top row, because rows are uploaded top row first and the projection
        // has y pointing down.
        GL11.glTexCoord2f(0f, 0f);
        GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(0f, 1f);
        GL11.glVertex2f(x, y + height);
        GL11.glTexCoord2f(1f, 1f);
        GL11.glVertex2f(x + width, y + height);
        GL11.glTexCoord2f(1f, 0f);
        GL11.glVertex2f(x + width, y);
        GL11.glEnd();
        // Unbinds the texture and turns texturing off, so the next untextured primitive is not
        // sampled from this image.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /** The texture of an image, uploaded on first use; images are keyed by identity and freed once collected. */
    private int texture(BufferedImage image) {
        Integer cached = textures.get(image);
        if (cached != null) return cached;
        int width = image.getWidth();
        int height = image.getHeight();
        // The whole image as packed ARGB ints, top row first, with no padding between rows.
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Each row is width × 4 bytes, so 4-byte alignment always matches the data.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        // BGRA with UNSIGNED_INT_8_8_8_8_REV reads each int with alpha in the top byte and blue in
        // the low byte. That is exactly the ARGB layout getRGB returns, so no channels need
        // swapping.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, argb);
        textures.put(image, texture);
        // Registers the reference on releasedImages, so beginFrame learns when the image is
        // collected.
        textureOwners.put(new WeakReference<>(image, releasedImages), texture);
        return texture;
    }

    // --- GL helpers ---

    private static void beginSolid() {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        // Colour channels use ordinary source-alpha blending. Destination alpha becomes srcA +
        // dstA·(1 − srcA) instead of being scaled down by the source alpha again.
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static void setColor(int argb) {
        // Unpacks ARGB into four floats. For example, 0x80FF0000 is red at alpha 128/255 ≈ 0.5.
        GL11.glColor4f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
    }

    private static int withAlpha(int rgb, float alpha) {
        // Alpha is clamped to 0–255 and rounded, so 255 × 0.5 = 127.5 becomes 128. The top byte of
        // rgb is ignored.
        return (Math.round(Math.max(0f, Math.min(255f, alpha))) << 24) | (rgb & 0x00FFFFFF);
    }

    private static int lerpColor(int from, int to, float t) {
        // Interpolates each of the four bytes, including alpha, with t clamped to [0, 1]. For
        // example, 0xFF000000 to 0xFFFFFFFF at t = 0.5 gives 0xFF808080, since round(127.5) = 128.
        float k = Math.max(0f, Math.min(1f, t));
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            result |= Math.round(a + (b - a) * k) << shift;
        }
        return result;
    }
}
