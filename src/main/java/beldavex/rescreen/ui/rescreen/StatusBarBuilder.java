/*
 * Builds and lays out a strip along the bottom of a ReScreen with three widget lists: left, center
 * and right. Widgets are registered with the screen, or with the desktop UI overlay when desktop
 * mode applies to this screen. Every render call repositions all widgets before painting the
 * background and borders, so the lists may change between frames. Left widgets pack from the left
 * edge and right widgets from the right edge, and center widgets are centred in the space left
 * between them. Any widget that does not fully fit is clipped with a scissor region. Breadcrumb
 * segments are kept as records and rebuilt into center buttons whenever the path changes.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.BreadcrumbWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Identifier;

public class StatusBarBuilder {
    private final ReScreen screen;
    /**
     * Adding to these lists directly skips registerWidget, and only registered widgets end up on a
     * host.
     */
    public final List<AnimatedWidget> leftWidgets = new ArrayList<>();
    public final List<AnimatedWidget> centerWidgets = new ArrayList<>();
    public final List<AnimatedWidget> rightWidgets = new ArrayList<>();
    private int statusBarSize = 14;
    private boolean visible = true;
    private final List<BreadcrumbSegment> breadcrumbs = new ArrayList<>();
    /**
     * Set to the negative header height when the header sits at the bottom, which lifts the status
     * bar above it.
     */
    private int yOffset = 0;

    public StatusBarBuilder(ReScreen screen) {
        this.screen = screen;
        updateYOffset();
    }

    public StatusBarBuilder size(int size) {
        this.statusBarSize = size;
        return this;
    }

    public StatusBarBuilder visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * All three conditions must hold: desktop mode is on, this screen is the desktop super screen,
     * and an overlay exists.
     */
    private boolean shouldUseDesktopUiOverlay() {
        if (!Config.desktopMode) return false;
        ScreenManager mgr = ScreenManager.getInstance();
        if (!mgr.isDesktopSuperScreen(screen)) return false;
        return mgr.getDesktopUiOverlay() != null;
    }

    public int getStatusBarSize() {
        return statusBarSize;
    }

    public boolean isVisible() {
        return visible;
    }

    private void updateYOffset() {
        yOffset = 0;
        if (screen.headerBuilder != null &&
            screen.headerBuilder.position == ReScreen.HeaderBuilder.Position.BOTTOM) {
            yOffset = -screen.headerBuilder.headerSize;
        }
    }

    private void registerWidget(AnimatedWidget widget) {
        if (shouldUseDesktopUiOverlay()) {
            var overlay = ScreenManager.getInstance().getDesktopUiOverlay();
            if (overlay != null) {
                overlay.addDrawableChild(widget);
                return;
            }
        }
        screen.addDrawableChild(widget);
    }

    public StatusBarBuilder addLeft(AnimatedWidget widget) {
        registerWidget(widget);
        leftWidgets.add(widget);
        return this;
    }

    public StatusBarBuilder addCenter(AnimatedWidget widget) {
        registerWidget(widget);
        centerWidgets.add(widget);
        return this;
    }

    public StatusBarBuilder addRight(AnimatedWidget widget) {
        registerWidget(widget);
        rightWidgets.add(widget);
        return this;
    }

    public StatusBarBuilder addLeft(String text) {
        // Text entries become inactive buttons, which act as plain labels.
        AnimatedButton widget = new AnimatedButton.Builder().label(text).active(false).build();
        return addLeft(widget);
    }

    public StatusBarBuilder addCenter(String text) {
        AnimatedButton widget = new AnimatedButton.Builder().label(text).active(false).build();
        return addCenter(widget);
    }

    public StatusBarBuilder addRight(String text) {
        AnimatedButton widget = new AnimatedButton.Builder().label(text).active(false).build();
        return addRight(widget);
    }

    public StatusBarBuilder addLeft(String imagePath, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
                .identifier(Identifier.icon(imagePath))
                .hint(hint)
                .onClick(action)
                .build();
        return addLeft(button);
    }

    public StatusBarBuilder addCenter(String imagePath, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
                .identifier(Identifier.icon(imagePath))
                .hint(hint)
                .onClick(action)
                .build();
        return addCenter(button);
    }

    public StatusBarBuilder addRight(String imagePath, Runnable action, String hint) {
        SquareButtonWidget button = new SquareButtonWidget.Builder()
                .identifier(Identifier.icon(imagePath))
                .hint(hint)
                .onClick(action)
                .build();
        return addRight(button);
    }

    public StatusBarBuilder addBreadcrumb(List<String> segments, Consumer<String> onClickSegment) {
        // Old segment widgets are taken off their host before the records are replaced, because
        // the new records start without widgets.
        for (var b : breadcrumbs) if (b.widget != null) removeFromHost(b.widget);
        breadcrumbs.clear();
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            boolean isLast = i == segments.size() - 1;
            // Example: segments a, b, c give full paths "a", "a/b" and "a/b/c". An empty list
            // produces no segments.
            String fullPath = String.join("/", segments.subList(0, i + 1));
            breadcrumbs.add(new BreadcrumbSegment(segment, fullPath, isLast, onClickSegment));
        }
        rebuildBreadcrumbs();
        return this;
    }

    public StatusBarBuilder updateBreadcrumb(List<String> segments) {
        // A rebuild happens only when the segment count or any segment text differs, and it reuses
        // the first record's click handler. With no records yet, the handler is null.
        if (breadcrumbs.size() != segments.size()) {
            return addBreadcrumb(segments, breadcrumbs.isEmpty() ? null : breadcrumbs.getFirst().onClick);
        }
        for (int i = 0; i < segments.size(); i++) {
            if (!breadcrumbs.get(i).text.equals(segments.get(i))) {
                return addBreadcrumb(segments, breadcrumbs.getFirst().onClick);
            }
        }
        return this;
    }

    private void rebuildBreadcrumbs() {
        for (var b : breadcrumbs) if (b.widget != null) screen.remove(b.widget);
        // The center list is emptied and refilled with one button per segment.
        centerWidgets.clear();
        breadcrumbs.forEach(b -> {
            // The last segment is an inactive label. Each earlier one shows a " > " separator and
            // passes its full path to the handler when clicked.
            if (b.isLast) {
                var w = new AnimatedButton.Builder().label(b.text).active(false).build();
                b.widget = w;
                addCenter(w);
            } else {
                var w = new AnimatedButton.Builder().label(b.text + " > ").onClick(() -> {
                    if (b.onClick != null) b.onClick.accept(b.fullPath);
                }).build();
                b.widget = w;
                addCenter(w);
            }
        });
    }

    public void clear() {
        clearWidgets();
        breadcrumbs.clear();
    }

    /**
     * Breadcrumb records survive this; only clear() also drops them.
     */
    public void clearWidgets() {
        for (AnimatedWidget widget : leftWidgets) removeFromHost(widget);
        for (AnimatedWidget widget : centerWidgets) removeFromHost(widget);
        for (AnimatedWidget widget : rightWidgets) removeFromHost(widget);
        leftWidgets.clear();
        centerWidgets.clear();
        rightWidgets.clear();
    }

    /**
     * Both hosts are checked, since a widget may have been registered with either one depending on
     * the mode when it was added.
     */
    private void removeFromHost(AnimatedWidget widget) {
        if (widget == null) return;
        if (shouldUseDesktopUiOverlay()) {
            var overlay = ScreenManager.getInstance().getDesktopUiOverlay();
            if (overlay != null && overlay.widgets.contains(widget)) {
                overlay.remove(widget);
            }
        }
        if (screen.widgets.contains(widget)) {
            screen.remove(widget);
        }
    }

    public void build() {
        if (!visible) return;
        // yOffset is refreshed here because the header position can change after construction.
        // render uses the value from the last build.
        updateYOffset();
        updateWidgetPositions();
    }

    /**
     * Order matters: left widgets first, then right widgets kept clear of the left group, then
     * center widgets in whatever space remains.
     */
    private void updateWidgetPositions() {
        int gap = 4;
        int y = screen.height - statusBarSize + yOffset;
        int leftEdge = 4;
        int rightEdge = screen.width - 4;
        int rightTotal = getTotalWidth(rightWidgets);
        // Reserves the full width of the right group. Example: screen width 400 gives rightEdge
        // 396, and right widgets of 20 and 30 total 54, so maxLeftX is 342.
        int maxLeftX = Math.max(leftEdge, rightEdge - rightTotal);
        int leftX = leftEdge;

        for (AnimatedWidget widget : leftWidgets) {
            if (!widget.visible) continue;
            // Centres the widget in the bar. Example: bar height 14 and widget height 10 give an
            // offset of 2.
            int widgetY = y + (statusBarSize - widget.getHeight()) / 2;
            int available = Math.max(0, maxLeftX - leftX);
            if (widget instanceof BreadcrumbWidget breadcrumb) {
                breadcrumb.setMaxClipWidth(available);
            }
            // A widget with no room keeps its old position and gets an empty scissor region, which
            // hides it.
            if (available <= 0) {
                widget.setScissorRegion(0, 0, 0, 0);
                continue;
            }
            int effective = Math.min(widget.getWidth(), available);
            widget.setPosition(leftX, widgetY);
            // A partly fitting widget keeps its full width but is clipped to the pixels that fit.
            if (effective < widget.getWidth()) {
                widget.setScissorRegion(leftX, widgetY, leftX + effective, widgetY + widget.getHeight());
            } else {
                widget.clearScissorRegion();
            }
            leftX += effective + gap;
        }

        int minRightX = Math.max(leftEdge, leftX + gap);
        int rightX = rightEdge;

        // Iterating from the end puts the last-added right widget at the far right edge.
        for (int i = rightWidgets.size() - 1; i >= 0; i--) {
            AnimatedWidget widget = rightWidgets.get(i);
            if (!widget.visible) continue;
            int widgetY = y + (statusBarSize - widget.getHeight()) / 2;
            int available = Math.max(0, rightX - minRightX);
            if (available <= 0) {
                widget.setScissorRegion(0, 0, 0, 0);
                continue;
            }
            int effective = Math.min(widget.getWidth(), available);
            // Placed at full width ending at rightX, so clipping keeps its rightmost visible
            // pixels.
            int widgetX = rightX - widget.getWidth();
            widget.setPosition(widgetX, widgetY);
            if (effective < widget.getWidth()) {
                widget.setScissorRegion(rightX - effective, widgetY, rightX, widgetY + widget.getHeight());
            } else {
                widget.clearScissorRegion();
            }
            rightX -= effective + gap;
        }

        int centerLeft = leftX + gap;
        int centerRight = rightX - gap;
        if (centerRight < centerLeft) centerRight = centerLeft;
        int centerTotal = getTotalWidth(centerWidgets);
        // If the group is wider than the gap, it starts at centerLeft. Example: centerLeft 100,
        // centerRight 300 and total 80 give centerX 160.
        int centerX = centerLeft + Math.max(0, (centerRight - centerLeft - centerTotal) / 2);
        if (centerX < centerLeft) centerX = centerLeft;

        for (AnimatedWidget widget : centerWidgets) {
            if (!widget.visible) continue;
            int widgetY = y + (statusBarSize - widget.getHeight()) / 2;
            int available = Math.max(0, centerRight - centerX);
            if (available <= 0) {
                widget.setScissorRegion(0, 0, 0, 0);
                continue;
            }
            int effective = Math.min(widget.getWidth(), available);
            widget.setPosition(centerX, widgetY);
            if (effective < widget.getWidth()) {
                widget.setScissorRegion(centerX, widgetY, centerX + effective, widgetY + widget.getHeight());
            } else {
                widget.clearScissorRegion();
            }
            centerX += effective + gap;
        }
    }

    private int getTotalWidth(List<AnimatedWidget> widgets) {
        int width = 0;
        // Sums visible widths plus a 4-pixel gap each, then drops the trailing gap. An empty or
        // fully hidden list gives 0.
        for (AnimatedWidget widget : widgets) if (widget.visible) width += widget.getWidth() + 4;
        return Math.max(0, width - 4);
    }

    public void render(IDrawContext context) {
        if (!visible) return;

        // Positions are refreshed every frame before drawing, so widgets added since the last
        // build are placed.
        updateWidgetPositions();
        int innerBackgroundColor = ThemeManager.getColor(ThemeColor.innerBackground);
        int innerBorderColor = ThemeManager.getColor(ThemeColor.innerBorder);
        int y = screen.height - statusBarSize + yOffset;
        Render.drawInnerBorder(context, 0, y, screen.width, statusBarSize, innerBorderColor);
        Render.drawOuterBorder(context, 0, y, screen.width, statusBarSize, innerBackgroundColor);

        context.fill(0, y, 1, y - 1, innerBorderColor);
        context.fill(screen.width, y, screen.width - 1, y - 1, innerBorderColor);

        // Fills the interior between the top and bottom border rows.
        context.fill(0, y + 1, screen.width, y + statusBarSize - 1, innerBackgroundColor);
    }

    public boolean isInStatusBarArea(double mouseX, double mouseY) {
        if (!visible) return false;
        // Only the vertical extent is tested, because the bar spans the full screen width.
        return mouseY >= screen.height - statusBarSize && mouseY <= screen.height;
    }

    /**
     * Record for one path segment. Its widget is set by rebuildBreadcrumbs and used later to
     * remove that button from the host.
     */
    private static class BreadcrumbSegment {
        final String text;
        final String fullPath;
        final boolean isLast;
        final Consumer<String> onClick;
        AnimatedWidget widget;

        BreadcrumbSegment(String text, String fullPath, boolean isLast, Consumer<String> onClick) {
            this.text = text;
            this.fullPath = fullPath;
            this.isLast = isLast;
            this.onClick = onClick;
        }
    }
}
