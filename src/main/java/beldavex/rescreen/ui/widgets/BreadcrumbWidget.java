/*
 * Shows a path as a row of labels, one per ancestor, joined by " > ", and passes the clicked
 * ancestor's path to the navigate callback. buildSegments splits the path into segments and
 * layoutSegments gives each an x offset and width from the text renderer. Width changes animate:
 * drawContent eases clipWidth toward the content width through ThemeManager, and when a path gets
 * narrower the new segments wait in pendingSegments until the clip has shrunk to them. When
 * content is wider than the visible clip it shifts left so the end stays in view, and hitTest and
 * onClick use the same offset so clicks match what was drawn.
 */
package beldavex.rescreen.ui.widgets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/**
 * Clickable toolbar-style widget for showing a directory path and navigating to parents.
 */
public class BreadcrumbWidget extends AnimatedWidget {
    private static final int DEFAULT_HEIGHT = 14;
    private static final int PADDING_X = 3;
    private static final String SEPARATOR = " > ";

    /**
     * startX and width are set by layoutSegments in pixels from the widget's left edge; width
     * includes PADDING_X on both sides but not the separator.
     */
    private static class Segment {
        final Path path;
        final String label;
        int startX;
        int width;

        Segment(Path path, String label) {
            this.path = path;
            this.label = label;
        }
    }

    private final List<Segment> segments = new ArrayList<>();
    private Path path;
    private String rootLabel;
    private Path rootPath;
    private int hoveredIndex = -1;
    /**
     * clipWidth is the animated width of the visible strip, -1 until first set. pendingSegments
     * holds a narrower layout waiting for the shrink to finish. maxClipWidth caps the visible
     * width (-1 for no cap), visibleClipWidth is the width clipped to in the last draw (-1 before
     * any), and contentOffset is the leftward shift used in that draw.
     */
    private float clipWidth = -1f;
    private int contentWidth = 0;
    private List<Segment> pendingSegments;
    private int pendingContentWidth = 0;
    private int maxClipWidth = -1;
    private float visibleClipWidth = -1f;
    private float contentOffset = 0f;
    private Runnable onSegmentClick;
    private Consumer<Path> onNavigate;

    public BreadcrumbWidget(int x, int y, int width, int height, Path path) {
        this(x, y, width, height, "", path);
    }

    public BreadcrumbWidget(int x, int y, int width, int height, String message, Path path) {
        super(x, y, width, height, message);
        setCursorHoverReactive(true);
        this.path = path;
        this.transparent = true;
        this.flat = true;
        this.animateElevation = false;
        this.entranceAnimationEnabled = false;
        this.enableHoverColors = false;
        rebuild();
    }

    public BreadcrumbWidget(Path path) {
        this(0, 0, 0, DEFAULT_HEIGHT, path);
    }

    /**
     * Wider or equal paths replace the segments at once so the clip can widen to reveal them; a
     * narrower one is held back while the clip is still wider, e.g. going from 120 px to 80 px
     * content with clipWidth 120 keeps the old segments until drawContent has eased clipWidth down
     * to 80.
     */
    public void setPath(Path path) {
        this.path = path;
        List<Segment> nextSegments = buildSegments(path);
        int nextWidth = layoutSegments(nextSegments);
        int currentWidth = contentWidth;
        // The first call seeds clipWidth from the current content width so the comparison below
        // has a starting value.
        if (clipWidth < 0f) {
            clipWidth = currentWidth;
        }
        if (nextWidth < currentWidth && clipWidth > nextWidth + 0.5f) {
            pendingSegments = nextSegments;
            pendingContentWidth = nextWidth;
            return;
        }

        pendingSegments = null;
        pendingContentWidth = 0;
        segments.clear();
        segments.addAll(nextSegments);
        contentWidth = nextWidth;
    }

    /**
     * A null or blank label is stored as null, which makes the root segment fall back to
     * formatRootLabel. With a path set, the change goes through setPath so it can animate.
     */
    public void setRootLabel(String rootLabel, Path rootPath) {
        String nextLabel = rootLabel != null && !rootLabel.isBlank() ? rootLabel : null;
        if (Objects.equals(this.rootLabel, nextLabel) && Objects.equals(this.rootPath, rootPath)) {
            return;
        }
        this.rootLabel = nextLabel;
        this.rootPath = rootPath;
        if (path != null) {
            setPath(path);
        } else {
            rebuild();
        }
    }

    public Path getPath() { return path; }

    public int getHoverSegment() {
        return hoveredIndex;
    }

    public Path getSegmentPath(int index) {
        if (index < 0 || index >= segments.size()) return null;
        return segments.get(index).path;
    }

    public BreadcrumbWidget onSegmentClick(Runnable onSegmentClick) {
        this.onSegmentClick = onSegmentClick;
        return this;
    }

    public BreadcrumbWidget onNavigate(Consumer<Path> onNavigate) {
        this.onNavigate = onNavigate;
        return this;
    }

    /**
     * Changing the cap forgets the last visible width and offset, so onClick recomputes them until
     * the next draw.
     */
    public void setMaxClipWidth(int maxClipWidth) {
        if (this.maxClipWidth != maxClipWidth) {
            visibleClipWidth = -1f;
            contentOffset = 0f;
        }
        this.maxClipWidth = maxClipWidth;
    }

    /**
     * Lays out at once with no animation. It sets the widget width only when there is none yet,
     * sizing it to the content and seeding clipWidth.
     */
    private void rebuild() {
        segments.clear();
        hoveredIndex = -1;

        if (path == null) {
            setWidth(0);
            return;
        }

        String raw = path.toString();
        if (raw.isBlank()) {
            setWidth(0);
            return;
        }

        List<Segment> nextSegments = buildSegments(path);
        segments.addAll(nextSegments);
        contentWidth = layoutSegments(segments);

        if (getWidth() <= 0) {
            setWidth(contentWidth);
            clipWidth = contentWidth;
        }
    }

    /**
     * With a root label, that label stands for the path's own root or, for a relative path, for
     * rootPath; without one only absolute paths get a root segment. Each name part is resolved
     * onto the previous segment's path, so "/a/b" gives "/" at /, "a" at /a and "b" at /a/b.
     */
    private List<Segment> buildSegments(Path path) {
        List<Segment> result = new ArrayList<>();
        Path built = null;
        Path root = path.getRoot();
        if (rootLabel != null && !rootLabel.isBlank()) {
            Path targetRoot = root != null ? root : rootPath;
            if (targetRoot != null) {
                built = targetRoot;
                result.add(new Segment(built, rootLabel));
            }
        } else if (root != null) {
            built = root;
            result.add(new Segment(built, formatRootLabel(root)));
        }

        for (Path part : path) {
            String label = part.toString();
            if (label.isBlank()) continue;
            built = built == null ? Paths.get(label) : built.resolve(label);
            result.add(new Segment(built, label));
        }
        return result;
    }

    /**
     * Writes startX and width into the given segments and returns the total width, with a
     * separator between segments but not after the last. Labels 20 and 30 px wide with a 12 px
     * separator give startX 0 width 26, then startX 38 width 36, total 74.
     */
    private int layoutSegments(List<Segment> segments) {
        int x = 0;
        int separatorWidth = TextRenderer.tr.getWidth(SEPARATOR);
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            segment.startX = x;
            segment.width = TextRenderer.tr.getWidth(segment.label) + PADDING_X * 2;
            x += segment.width;
            if (i < segments.size() - 1) {
                x += separatorWidth;
            }
        }
        return x;
    }

    /**
     * Backslashes become slashes and trailing slashes are trimmed, so a root "C:\" shows as "C:";
     * an empty or slashes-only root shows as "/".
     */
    private String formatRootLabel(Path root) {
        String label = root.toString();
        if (label.isBlank()) return "/";
        label = label.replace('\\', '/');
        while (label.endsWith("/") && label.length() > 1) {
            label = label.substring(0, label.length() - 1);
        }
        if (label.equals("/")) return "/";
        return label;
    }

    /**
     * Returns -1 outside the widget or at or past the visible width (a negative width skips that
     * check); otherwise it adds the offset to turn screen x into layout x. Points on separators
     * fall between segments and miss.
     */
    private int hitTest(double mouseX, double mouseY, double visibleWidth, float offset) {
        if (segments.isEmpty()) return -1;
        if (mouseX < getX() || mouseX >= getX() + getWidth() || mouseY < getY() || mouseY >= getY() + getHeight()) return -1;
        if (visibleWidth >= 0 && mouseX >= getX() + visibleWidth) return -1;

        double relX = mouseX - getX() + offset;
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            if (relX >= segment.startX && relX < segment.startX + segment.width) {
                // The last segment is the current location, so it is never hovered or clicked.
                if (i >= segments.size() - 1) return -1;
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Centers 9-pixel text and moves it down one pixel; at the default height 14 the text sits
        // 3 px below the top.
        int baselineY = getY() + (getHeight() - 9) / 2 + 1;
        // baseId plus a different constant for each value separates the ids passed to ThemeManager
        // for the clip width, the cap and each segment's color.
        int baseId = hashCode() + uuid.hashCode();
        // While a shrink is waiting, the clip animates toward the pending width and the old
        // segments are still drawn.
        int targetContentWidth = pendingSegments != null ? pendingContentWidth : contentWidth;
        float targetWidth = targetContentWidth;
        clipWidth = ThemeManager.getAnimatedValue(baseId + 9142, targetWidth, 1.0);
        if (clipWidth < 0f) clipWidth = 0f;
        // Snapping within half a pixel lets the exact equality check below succeed so pending
        // segments can be swapped in.
        float widthDelta = Math.abs(clipWidth - targetWidth);
        if (widthDelta < 0.5f) {
            clipWidth = targetWidth;
        }

        float clipLimit = maxClipWidth;
        if (clipLimit >= 0f) {
            clipLimit = ThemeManager.getAnimatedValue(baseId + 9144, clipLimit, 1.0);
            if (Math.abs(clipLimit - maxClipWidth) < 0.5f) {
                clipLimit = maxClipWidth;
            }
        }

        visibleClipWidth = clipLimit >= 0f ? Math.min(clipWidth, clipLimit) : clipWidth;
        boolean animatingWidth = Math.abs(clipWidth - targetWidth) >= 0.5f;
        // Layout width is the larger of target and current clip, rounded up, so during a shrink
        // the widget stays wide enough for the old content.
        int desiredLayoutWidth = (int) Math.ceil(Math.max(targetWidth, clipWidth));
        if (desiredLayoutWidth != getWidth()) {
            setWidth(desiredLayoutWidth);
        }
        // Once the clip has settled, pending segments replace the current ones and the width is
        // set to the exact target.
        if (clipWidth == targetWidth) {
            if (pendingSegments != null) {
                segments.clear();
                segments.addAll(pendingSegments);
                contentWidth = pendingContentWidth;
                pendingSegments = null;
                pendingContentWidth = 0;
            }
            if (getWidth() != (int) targetWidth) {
                setWidth((int) targetWidth);
            }
        }

        ctx.enableScissor(getX(), getY(), getX() + visibleClipWidth, getY() + getHeight());
        // The offset is recomputed each frame and applied only while not resizing, so the row does
        // not slide mid-animation; with content 200 px and visible 150 px the offset is 50 and the
        // first 50 px are hidden.
        contentOffset = 0f;
        if (!animatingWidth && visibleClipWidth >= 0f && contentWidth > visibleClipWidth) {
            contentOffset = contentWidth - visibleClipWidth;
        }
        hoveredIndex = hitTest(mouseX, mouseY, visibleClipWidth, contentOffset);

        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            boolean isLast = i == segments.size() - 1;
            boolean isHover = i == hoveredIndex;
            int segmentX = Math.round(getX() + segment.startX - contentOffset);
            // Segments wholly left of the clip are skipped, and the loop stops at the first one
            // starting past the visible width since later ones start further right.
            if (segmentX + segment.width <= getX()) continue;
            if (segmentX >= getX() + visibleClipWidth) break;

            int textX = segmentX + PADDING_X;
            int segmentColor = ThemeManager.getTextColor(baseId + i * 31, isHover, false, !isLast, accentType);
            ctx.drawText(segment.label, textX, baselineY, segmentColor, false);

            if (!isLast) {
                int separatorX = segmentX + segment.width;
                ctx.drawText(SEPARATOR, separatorX, baselineY, ThemeManager.getColor(ThemeColor.textDark), false);
            }
        }
        ctx.disableScissor();
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Only button 0 counts. Before any draw visibleClipWidth is -1, so the clip comes from
        // getEffectiveClipWidth and the offset is worked out as drawContent would; after a draw
        // the values from that draw are reused.
        if (button != 0) return;
        float effectiveClipWidth = visibleClipWidth >= 0f ? visibleClipWidth : getEffectiveClipWidth();
        int targetContentWidth = pendingSegments != null ? pendingContentWidth : contentWidth;
        boolean animatingWidth = Math.abs(clipWidth - targetContentWidth) >= 0.5f;
        float effectiveContentOffset = contentOffset;
        if (visibleClipWidth < 0f) {
            effectiveContentOffset = 0f;
            if (!animatingWidth && effectiveClipWidth >= 0f && contentWidth > effectiveClipWidth) {
                effectiveContentOffset = contentWidth - effectiveClipWidth;
            }
        }
        int index = hitTest(mouseX, mouseY, effectiveClipWidth, effectiveContentOffset);
        if (index < 0) return;
        hoveredIndex = index;
        // onSegmentClick runs before onNavigate, and neither runs for a miss or for the last
        // segment.
        if (onSegmentClick != null) {
            onSegmentClick.run();
        }
        if (onNavigate != null) {
            onNavigate.accept(segments.get(index).path);
        }
    }

    /**
     * Uses the widget width while clipWidth is unset, then applies the cap and never exceeds the
     * widget width; clipWidth 120, cap 100 and width 110 give 100.
     */
    private float getEffectiveClipWidth() {
        float width = clipWidth < 0f ? getWidth() : clipWidth;
        if (maxClipWidth >= 0) {
            width = Math.min(width, maxClipWidth);
        }
        return Math.min(width, getWidth());
    }

    /**
     * build makes a new widget from the collected path and callbacks; onClick here sets the
     * segment-click callback.
     */
    public static class Builder extends AnimatedWidget.Builder<BreadcrumbWidget, Builder> {
        private Path path;
        private Runnable onSegmentClick;
        private Consumer<Path> onNavigate;

        public Builder() {
            super(new BreadcrumbWidget(0, 0, 0, DEFAULT_HEIGHT, null));
        }

        public Builder path(Path path) { this.path = path; return this; }
        public Builder onClick(Runnable onSegmentClick) { this.onSegmentClick = onSegmentClick; return this; }
        public Builder onNavigate(Consumer<Path> onNavigate) { this.onNavigate = onNavigate; return this; }

        @Override protected Builder self() { return this; }

        @Override
        public BreadcrumbWidget build() {
            BreadcrumbWidget w = new BreadcrumbWidget(0, 0, 0, DEFAULT_HEIGHT, path);
            w.onSegmentClick = onSegmentClick;
            w.onNavigate = onNavigate;
            return w;
        }
    }
}
