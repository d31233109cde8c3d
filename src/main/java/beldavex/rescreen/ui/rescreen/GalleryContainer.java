/*
 * Shows a list of gallery items as a scrolling grid of thumbnails that is filled in batches, and
 * opens any one item in a zoomable overlay with a dock of controls. setItems and addItems fill
 * allItems and the pendingItems queue, and startPaging turns up to pageSize queued items into
 * ThumbWidgets on the ScreenManager executor. tick starts the next batch when the owning ReScreen
 * reports it hit bottom. Each thumbnail loads its picture lazily once drawn near the viewport, and
 * a static counter limits URL loads across every gallery. A click calls openOverlay, which adds a
 * ZoomImageWidget and a DockWidget to the current screen; positionOverlayControls lays them out,
 * tick reapplies that layout after a screen resize, and closeOverlay removes both widgets.
 */
package beldavex.rescreen.ui.rescreen;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.InfiniteSpaceWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.GifDecoder;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

/**
 * Gallery container:
 * - grid of thumbnails
 * - loads incrementally in batches (default 25)
 * - click opens a zoomable InfiniteSpaceWidget overlay with a dock of controls
 */
public class GalleryContainer extends Container {
    /**
     * RESOURCE_OVERVIEW puts the item description on the dock's second line and has no delete
     * button; any other mode shows the relative timestamp there and adds a delete button.
     */
    public enum GalleryMode {
        RESOURCE_OVERVIEW,
        LAUNCHER
    }

    /**
     * openOverlay prefers rawImageUrl over imageUrl, while thumbnails load from imageUrl; a Path
     * origin allows reading the file from disk, copying it and deleting it.
     */
    public static class GalleryItem {
        public final String imageUrl;
        public final String rawImageUrl;
        public final BufferedImage thumbnail;
        public BufferedImage fullImage;
        public final String name;
        public final String description;
        public final Long timestamp;
        public final Object origin;

        public GalleryItem(String imageUrl, String rawImageUrl, BufferedImage thumbnail, String name, String description, Long timestamp, Object origin) {
            this.imageUrl = imageUrl;
            this.rawImageUrl = rawImageUrl;
            this.thumbnail = thumbnail;
            this.name = name;
            this.description = description;
            this.timestamp = timestamp;
            this.origin = origin;
        }

        /**
         * Leaves rawImageUrl null, so the overlay falls back to imageUrl.
         */
        public GalleryItem(String imageUrl, BufferedImage thumbnail, String name, String description, Long timestamp, Object origin) {
            this(imageUrl, null, thumbnail, name, description, timestamp, origin);
        }
    }

    /**
     * allItems keeps every item in order, and its indices drive overlay navigation; pendingItems
     * holds the items not yet turned into thumbnail widgets.
     */
    private final List<GalleryItem> allItems = new ArrayList<>();
    private final ConcurrentLinkedQueue<GalleryItem> pendingItems = new ConcurrentLinkedQueue<>();
    /**
     * Number of thumbnails created per batch; pageSize() keeps it at 5 or more.
     */
    private int pageSize = 25;
    /**
     * True from the moment a batch is scheduled until it finishes, so only one batch is queued or
     * running at a time.
     */
    private final AtomicBoolean isPaging = new AtomicBoolean(false);
    
    // Global throttle for concurrent image loads across all galleries
    private static final int MAX_CONCURRENT_LOADS = 4;
    /**
     * Static, so it counts URL loads started by every gallery instance; ThumbWidget increments it
     * when a load starts and decrements it on the executor on success or failure.
     */
    private static final AtomicInteger concurrentLoads = new AtomicInteger(0);

    private GalleryMode mode = GalleryMode.RESOURCE_OVERVIEW;

    // overlay widgets
    private ZoomImageWidget overlayImageWidget;
    private DockWidget dock;
    /**
     * Index into allItems of the item last opened in the overlay, or -1 before any is opened;
     * closeOverlay leaves it unchanged.
     */
    private int currentIndex = -1;
    // track last screen size used for overlay layout to avoid reapplying every frame
    private int lastScreenWidth = -1;
    /**
     * -1 means no overlay layout has been recorded; positionOverlayControls stores the real size.
     */
    private int lastScreenHeight = -1;


    public GalleryContainer(String id, int x, int y, int width, int height) {
        super(id, x, y, width, height);
        // Five-column, padded, scrolling grid with selection turned off.
        this.layout(new ManagedLayout()).columns(5).padding(5).scrolling(true).enableSelecting(false);
    }

    public GalleryContainer(int x, int y, int width, int height) {
        this(null, x, y, width, height);
    }

    public GalleryContainer mode(GalleryMode mode) {
        // null falls back to RESOURCE_OVERVIEW; the mode is read when a DockWidget is built, so a
        // change shows on the next overlay opened.
        this.mode = mode != null ? mode : GalleryMode.RESOURCE_OVERVIEW;
        return this;
    }

    /**
     * Replaces all content: thumbnails release their images, the queue is refilled from the new
     * list, and the first batch is scheduled.
     */
    public GalleryContainer setItems(List<GalleryItem> items) {
        // Free thumbnail resources before clearing old widgets
        for (AnimatedWidget w : this.getWidgets()) {
            if (w instanceof ThumbWidget tw) tw.cleanup();
        }
        this.clearWidgets();
        allItems.clear();
        if (items != null) allItems.addAll(items);
        pendingItems.clear();
        pendingItems.addAll(allItems);
        // Because the counter is static, this resets the load count for every gallery, not only
        // this one.
        concurrentLoads.set(0); // reset global throttle
        startPaging();
        return this;
    }

    @Override
    public Container clearWidgets() {
        for (AnimatedWidget w : this.getWidgets()) {
            if (w instanceof ThumbWidget tw) tw.cleanup();
        }
        super.clearWidgets();
        return this;
    }

    /**
     * Appends without touching existing widgets, so indices of earlier items stay valid; a null
     * list still schedules a batch from whatever remains queued.
     */
    public GalleryContainer addItems(List<GalleryItem> items) {
        if (items != null) {
            allItems.addAll(items);
            pendingItems.addAll(items);
        }
        startPaging();
        return this;
    }

    public GalleryContainer pageSize(int size) {
        // Smaller values are raised, e.g. pageSize(2) gives 5.
        this.pageSize = Math.max(5, size);
        return this;
    }

    private void startPaging() {
        // getAndSet returns the previous value, so a second call while a batch is pending returns
        // here without scheduling another.
        if (isPaging.getAndSet(true)) return;
        ScreenManager.getInstance().execute(() -> {
            // The batch size is fixed when the task runs; e.g. with 60 queued and pageSize 25 it
            // adds 25 and leaves 35 for later tick triggers.
            int toAdd = Math.min(pageSize, pendingItems.size());
            for (int i = 0; i < toAdd; i++) {
                GalleryItem item = pendingItems.poll();
                // poll returns null if the queue emptied in the meantime, for example after
                // setItems cleared it.
                if (item == null) continue;
                AnimatedWidget widget = createThumb(item);
                addWidget(widget);
            }
            // Positions are recomputed once per batch, not after every widget.
            updateWidgetPositions();
            // Cleared last, so tick can only start the next batch after this one is laid out.
            isPaging.set(false);
        });
    }

    @Override
    public void tick() {
        // First keeps the overlay matched to the screen size, then checks whether another batch
        // should be loaded.
        super.tick();
        if (overlayImageWidget != null) {
            Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
            // Runs only when the size differs from the one positionOverlayControls last recorded,
            // so the layout isn't reapplied every frame.
            if (currentScreen != null && (currentScreen.width != lastScreenWidth || currentScreen.height != lastScreenHeight)) {
                positionOverlayControls();
                // Recalculate overlay image layout when screen size changes
                if (overlayImageWidget != null) overlayImageWidget.recalculateLayout();
            }
        }
        
        // Auto-trigger paging if we reached bottom and there are more pending items
        if (!isPaging.get() && !pendingItems.isEmpty()) {
            // Without a current screen, paging is skipped for this tick.
            Screen cs = ScreenManager.getInstance().getCurrentScreen();
            if (cs == null) return;
            
            // Auto-paging needs all of these: the current screen is a ReScreen showing this
            // gallery, it has hit bottom, and the grid can scroll. A grid that cannot scroll never
            // loads further batches this way.
            if (ScreenManager.getInstance().getCurrentScreen() instanceof ReScreen rs && rs.container() == this) {
                if (rs.hitBottom && this.isCanScroll()) {
                    startPaging();
                }
            }
        }
    }

    private AnimatedWidget createThumb(GalleryItem it) {
        return new ThumbWidget(it);
    }

    /**
     * Picks an image source in order: fullImage, thumbnail, the file at a Path origin, then an
     * already finished URL load. If none gives an image, it starts an async load that fills the
     * overlay later, then replaces any open overlay with a new one.
     */
    public void openOverlay(int index) {
        if (index < 0 || index >= allItems.size()) return;
        currentIndex = index;
        GalleryItem item = allItems.get(index);

        BufferedImage img = null;
        GifDecoder.GifImage gifImage = null;
        // GIF detection is a case-insensitive suffix test, e.g. "A.GIF" counts as a GIF.
        String imageUrl = item.rawImageUrl != null ? item.rawImageUrl : item.imageUrl;
        boolean isGif = imageUrl != null && imageUrl.toLowerCase().endsWith(".gif");

        if (item.fullImage != null) {
            img = item.fullImage;
        } else if (item.thumbnail != null) {
            img = item.thumbnail;
        } else if (item.origin instanceof Path path) {
            // Reads the file synchronously on the calling thread; any failure leaves img null.
            try { img = ImageIO.read(path.toFile()); } catch (Exception ignored) {}
        } else if (imageUrl != null) {
            if (!isGif) {
                // getNow(null) returns a result only if the future has already completed, so this
                // never waits; a failed future throws and is ignored.
                try { img = HttpUtils.loadImage(imageUrl).getNow(null); } catch (Exception ignored) {}
            } else {
                try { gifImage = HttpUtils.loadGif(imageUrl).getNow(null); } catch (Exception ignored) {}
            }
        }

        // The callback applies the result only if an overlay exists and currentIndex still equals
        // this index, so a late result for an item the user has left is dropped.
        if (img == null && gifImage == null && imageUrl != null) {
            if (isGif) {
                HttpUtils.loadGif(imageUrl).thenAccept(gif -> ScreenManager.getInstance().execute(() -> {
                    if (overlayImageWidget != null && currentIndex == index) overlayImageWidget.setGif(gif);
                }));
            } else {
                HttpUtils.loadImage(imageUrl).thenAccept(loadedImg -> ScreenManager.getInstance().execute(() -> {
                    if (overlayImageWidget != null && currentIndex == index) overlayImageWidget.setImage(loadedImg);
                }));
            }
        }

        // Removes any previous overlay and dock before the new ones are added.
        closeOverlay();

        // Needs a current screen; it is read here without a null check.
        int w = ScreenManager.getInstance().getCurrentScreen().width;
        int h = ScreenManager.getInstance().getCurrentScreen().height;
        int dockHeight = 40;
        int dockReserve = dockHeight;
        int maxW = w - 40;
        // Keeps a 20 px margin on each side and 40 px for the dock, with a height of at least 50;
        // e.g. an 800x600 screen gives a 760x520 box at (20, 40).
        int maxH = Math.max(50, h - 40 - dockReserve);
        // img may be null; the widget then skips layout until setImage or setGif supplies a
        // picture.
        overlayImageWidget = new ZoomImageWidget(img, (w - maxW) / 2, (h - maxH) / 2, maxW, maxH);
        if (gifImage != null) overlayImageWidget.setGif(gifImage);
        // The dock gets priority 3, one above the image's 2.
        overlayImageWidget.setPriority(2);
        overlayImageWidget.active = true;

        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(overlayImageWidget);

        dock = new DockWidget(item);
        dock.setPriority(3);
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(dock);
        
        // Applies the final layout and records the screen size, so tick doesn't redo it on the
        // next frame.
        positionOverlayControls();
    }

    
    
    /**
     * Centers the dock at the top, 30 px high and up to 600 px wide, and places the image box
     * below it. E.g. on a 1000x700 screen the dock is 600 wide at (200, 20) and the image box is
     * 960x620 at (20, 40).
     */
    private void positionOverlayControls() {
        if (overlayImageWidget == null || dock == null) return;
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        if (currentScreen == null) return;
        lastScreenWidth = currentScreen.width;
        lastScreenHeight = currentScreen.height;

        int dockWidth = Math.min(600, lastScreenWidth - 40);
        int dockHeight = 30;
        int dockX = (lastScreenWidth - dockWidth) / 2;
        int dockY = 20;
        dock.setWidth(dockWidth);
        dock.setHeight(dockHeight);
        dock.setPosition(dockX, dockY);
        // Must follow the size and position calls, because buttons are placed from the dock's
        // right edge.
        dock.layoutDock();
        int dockReserve = dockHeight + 10;
        int maxW = lastScreenWidth - 40;
        int maxH = Math.max(50, lastScreenHeight - 40 - dockReserve);
        overlayImageWidget.constrainX = (lastScreenWidth - maxW) / 2;
        overlayImageWidget.constrainY = (lastScreenHeight - maxH) / 2;
        overlayImageWidget.constrainW = maxW;
        overlayImageWidget.constrainH = maxH;
        // Refits the image to the new box, which also resets zoom and pan.
        overlayImageWidget.recalculateLayout();
    }

    /**
     * Releases the overlay's image references and removes both widgets from the current screen; a
     * current screen must exist while an overlay is open.
     */
    private void closeOverlay() {
        if (overlayImageWidget != null) {
            overlayImageWidget.cleanup();
            ScreenManager.getInstance().getCurrentScreen().remove(overlayImageWidget);
            overlayImageWidget = null;
        }
        if (dock != null) {
            ScreenManager.getInstance().getCurrentScreen().remove(dock);
            dock = null;
        }
        lastScreenWidth = -1;
        lastScreenHeight = -1;
    }

    /**
     * Does nothing on the last item or before any item is opened; e.g. with 10 items, index 9
     * stays put.
     */
    private void next() {
        if (currentIndex < 0 || currentIndex >= allItems.size() - 1) return;
        int idx = currentIndex + 1;
        closeOverlay();
        openOverlay(idx);
    }

    /**
     * Does nothing at index 0 or before any item is opened.
     */
    private void prev() {
        if (currentIndex <= 0 || currentIndex >= allItems.size()) return;
        int idx = currentIndex - 1;
        closeOverlay();
        openOverlay(idx);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (overlayImageWidget != null) {
            if (keyCode == 256) { // Escape
                closeOverlay();
                return true;
            }
            if (keyCode == 263) { // Left arrow
                prev();
                return true;
            }
            if (keyCode == 262) { // Right arrow
                next();
                return true;
            }
            if (keyCode == 70) { // F
                // Re-laying out the controls refits the image, either to the whole screen or back
                // to its box.
                overlayImageWidget.toggleFullscreen();
                positionOverlayControls();
                return true;
            }
            if (keyCode == 61 || keyCode == 334) { // '=' or keypad '+'
                // Adds a fixed 0.25 to the target zoom level rather than multiplying it.
                overlayImageWidget.zoomBy(0.25);
                return true;
            }
            if (keyCode == 45 || keyCode == 333) { // '-' or keypad '-'
                overlayImageWidget.zoomBy(-0.25);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean isOverlayOpen() {
        return overlayImageWidget != null;
    }

    /**
     * Public entry for closing the overlay from outside this class.
     */
    public void closeOverlayView() {
        closeOverlay();
        lastScreenWidth = -1;
        lastScreenHeight = -1;
    }

    /**
     * Uses the image shown in the overlay first, then the thumbnail, then the file at a Path
     * origin. A GIF overlay has a null image, because setGif clears it, so the thumbnail is
     * copied. With none of these, nothing happens.
     */
    private void copyCurrent() {
        if (currentIndex < 0 || currentIndex >= allItems.size()) return;
        GalleryItem item = allItems.get(currentIndex);
        BufferedImage img = null;
        if (overlayImageWidget != null) img = overlayImageWidget.image;
        if (img == null && item.thumbnail != null) img = item.thumbnail;
        if (img != null) {
            FileUtils.copyImage(img);
            new Notification("Copied", "Image copied to clipboard.", Notification.Type.SUCCESS);
        } else if (item.origin instanceof Path path) {
            try {
                BufferedImage loaded = ImageIO.read(path.toFile());
                if (loaded != null) {
                    FileUtils.copyImage(loaded);
                    new Notification("Copied", "Image copied to clipboard.", Notification.Type.SUCCESS);
                }
            } catch (Exception e) {
                new Notification("Error", "Failed to copy image.", Notification.Type.ERROR);
            }
        }
    }

    /**
     * Only items with a Path origin can be deleted. After deleting the file, the overlay reopens
     * at the same index, which now holds the next item, or at the new last index. E.g. deleting
     * index 2 of 3 shows index 1, and deleting index 0 of 3 shows the former index 1.
     */
    private void deleteCurrent() {
        if (currentIndex < 0 || currentIndex >= allItems.size()) return;
        GalleryItem item = allItems.get(currentIndex);
        if (item.origin instanceof Path path) {
            try {
                Files.delete(path);
                allItems.remove(currentIndex);
                if (allItems.isEmpty()) {
                    closeOverlay();
                } else {
                    if (currentIndex >= allItems.size()) {
                        currentIndex = allItems.size() - 1;
                    }
                    openOverlay(currentIndex);
                }
                // Rebuilds the grid from the shortened list, starting again from the first batch;
                // the open overlay is not closed by this.
                setItems(new ArrayList<>(allItems));
                new Notification("Deleted", "Image deleted.", Notification.Type.SUCCESS);
            } catch (IOException e) {
                new Notification("Error", "Failed to delete file.", Notification.Type.ERROR);
                e.printStackTrace();
            }
        }
    }

    // Thumbnail widget for each grid item which loads its image lazily
    private class ThumbWidget extends AnimatedWidget {
        private final GalleryItem item;
        private BufferedImage thumbnail;
        private GifDecoder.GifImage gif;
        private long startTime;
        /**
         * Set only when a URL or file load completes exceptionally; it makes drawContent show the
         * failure text.
         */
        private boolean failed;
        private boolean imageLoaded = false;
        /**
         * imageLoading and imageLoaded together stop a second load from starting while one is in
         * flight or done.
         */
        private volatile boolean imageLoading = false;

        /**
         * Clears the flags as well, so a widget drawn again would start a new load; item.thumbnail
         * is left untouched.
         */
        public void cleanup() {
            this.thumbnail = null;
            this.gif = null;
            this.imageLoaded = false;
            this.imageLoading = false;
        }

        public ThumbWidget(GalleryItem it) {
            super(0, 0, 0, 94, "");
            this.item = it;
            this.animateElevation = true;
            // A thumbnail supplied with the item skips lazy loading entirely.
            if (it.thumbnail != null) {
                this.thumbnail = it.thumbnail;
                imageLoaded = true;
            }
            this.animateElevation = false;
        }

        /**
         * A URL load starts only while fewer than MAX_CONCURRENT_LOADS are running; otherwise a
         * Path origin is read from disk, and if neither applies the flag is reset so the next draw
         * tries again.
         */
        private void loadImages() {
            if (imageLoading || imageLoaded) return;
            imageLoading = true;
            
            // Load Low-Quality (Thumbnail) for grid display
            if (item.imageUrl != null && concurrentLoads.get() < MAX_CONCURRENT_LOADS) {
                String lqUrl = item.imageUrl;
                String hqUrl = item.rawImageUrl;
                // Always load LQ for the thumbnail view
                boolean hasHQ = hqUrl != null && !hqUrl.equals(lqUrl);
                // The GIF decoder is chosen by the imageUrl suffix, case-insensitively.
                if (lqUrl.toLowerCase().endsWith(".gif")) {
                    HttpUtils.loadGif(lqUrl).thenAccept(g -> ScreenManager.getInstance().execute(() -> {
                        gif = g;
                        startTime = System.currentTimeMillis();
                        imageLoaded = true;
                        imageLoading = false;
                        concurrentLoads.decrementAndGet();
                    })).exceptionally(ex -> {
                        // exceptionally is attached to the thenAccept stage, so it also runs when
                        // the load itself fails, and it releases the counter slot.
                        ScreenManager.getInstance().execute(() -> { failed = true; imageLoading = false; concurrentLoads.decrementAndGet(); });
                        return null;
                    });
                    // The slot is taken once both callbacks are attached; each callback gives it
                    // back on the executor.
                    concurrentLoads.incrementAndGet();
                } else {
                    HttpUtils.loadImage(lqUrl).thenAccept(img -> ScreenManager.getInstance().execute(() -> {
                        thumbnail = img;
                        imageLoaded = true;
                        imageLoading = false;
                        concurrentLoads.decrementAndGet();
                    })).exceptionally(ex -> {
                        ScreenManager.getInstance().execute(() -> { failed = true; imageLoading = false; concurrentLoads.decrementAndGet(); });
                        return null;
                    });
                    concurrentLoads.incrementAndGet();
                }
            } else if (item.origin instanceof Path path) {
                // Reads on the common ForkJoinPool and doesn't count against the URL throttle. An
                // unreadable file yields null, which is marked loaded with no failure text and no
                // retry.
                CompletableFuture.supplyAsync(() -> {
                    try { return ImageIO.read(path.toFile()); } catch (Exception e) { return null; }
                }).thenAccept(img -> ScreenManager.getInstance().execute(() -> {
                    thumbnail = img;
                    imageLoaded = true;
                    imageLoading = false;
                })).exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> { failed = true; imageLoading = false; });
                    return null;
                });
            } else {
                // nothing started (e.g. load throttle full); allow a later retry
                imageLoading = false;
            }
        }

        /**
         * Starts loading once the widget is near the viewport, draws the picture scaled to cover
         * the box and clipped to it, then draws a separator line and the trimmed item name.
         */
        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            // trigger lazy load when roughly in viewport
            if (!imageLoaded && !imageLoading) {
                int py = this.getY();
                int sh = ScreenManager.getInstance().getCurrentScreen().height;
                // Loads within 100 px beyond either screen edge; e.g. on a 480-high screen, y from
                // -100 to 580 qualifies.
                if (py >= -100 && py <= sh + 100) {
                    loadImages();
                }
            }
            int dx = getX() + 1;
            int dy = getY() + 1;
            int dw = this.getWidth() - 2;
            int dh = this.getHeight() - 16;
            BufferedImage img = thumbnail;
            if (gif != null) {
                long now = System.currentTimeMillis() - startTime;
                GifDecoder.GifFrame f = gif.getFrameAtTime(now);
                // A GIF frame is picked by the milliseconds since the GIF finished loading.
                if (f != null) img = f.image;
            }
            if (img != null) {
                double imgW = img.getWidth();
                double imgH = img.getHeight();
                double ratio = imgW / imgH;
                double dRatio = (double) dw / dh;
                int w, h;
                // Cover fit: the image fills the box and the overflow is clipped. E.g. a 100x78
                // box and a 1600x900 image (ratio 1.78 > 1.28) give h 78, w 138, ix = dx - 19.
                if (ratio > dRatio) { h = dh; w = (int) (dh * ratio); }
                else { w = dw; h = (int) (dw / ratio); }
                int ix = dx + (dw - w) / 2;
                int iy = dy + (dh - h) / 2;
                
                int offset = Math.round(this.elevation);
                // The clip rectangle is moved down by the rounded elevation, while the image is
                // drawn at its unshifted position.
                ctx.enableScissor(dx, dy + offset, dx + dw, dy + dh + offset);
                
                ctx.drawBufferedImage(img, ix, iy, w, h);
                ctx.disableScissor();
            } else if (failed) {
                ctx.drawText("Failed to load", getX() + 6, getY() + 18, borderColor, false);
            }

            ctx.fill(getX() + 6, getY() + getHeight() - 12, getWidth() + getX() - 8, getY() + this.getHeight() - 13, this.borderColor);
            String line1 = Objects.requireNonNullElse(item.name, "");
            if (!line1.isEmpty()) {
                line1 = TextRenderer.tr.trimToWidth(line1, getWidth() - 10);
                ctx.drawText(line1, getX() + 3, getY() + getHeight() - 9 - 2, borderColor, false);
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            // indexOf matches by identity, since GalleryItem doesn't override equals; if the same
            // instance appears twice, the first index opens.
            if (button == 0) GalleryContainer.this.openOverlay(allItems.indexOf(item));
        }
    }

    // Zoomable image widget for overlay
    private static class ZoomImageWidget extends InfiniteSpaceWidget {
        private BufferedImage image;
        private GifDecoder.GifImage gif;
        private long startTime;
        private boolean fullscreen;
        /**
         * The box the image fits into when not fullscreen; positionOverlayControls writes it.
         */
        private int constrainX, constrainY, constrainW, constrainH;

        public ZoomImageWidget(BufferedImage image, int x, int y, int w, int h) {
            super(x, y, w, h);
            this.image = image;
            this.constrainX = x; this.constrainY = y; this.constrainW = w; this.constrainH = h;
            recalculateLayout();
            // Layout animation is switched on only after the first layout.
            this.animateLayout = true;
        }

        public void cleanup() {
            this.image = null;
            this.gif = null;
        }

        /**
         * Setting a still image clears the GIF and the reverse, so only one source is ever drawn.
         */
        public void setImage(BufferedImage img) {
            this.image = img;
            this.gif = null;
            recalculateLayout();
        }

        public void setGif(GifDecoder.GifImage g) {
            this.gif = g;
            this.image = null;
            // Restarts the animation clock, so the GIF plays from its first frame.
            this.startTime = System.currentTimeMillis();
            recalculateLayout();
        }

        /**
         * Contain-fits the still image, or the first GIF frame, and returns if neither exists.
         * Outside fullscreen the widget shrinks to the scaled image, centered in the box; in
         * fullscreen it covers the screen. E.g. a 1920x1080 image in a 960x620 box at (20, 40):
         * scale 0.5, size 960x540 at (20, 80).
         */
        private void recalculateLayout() {
            BufferedImage ref = image;
            if (ref == null && gif != null && gif.getFrameCount() > 0) {
                GifDecoder.GifFrame f = gif.getFrame(0);
                if (f != null) ref = f.image;
            }
            if (ref == null) return;

            var cs = ScreenManager.getInstance().getCurrentScreen();
            int sw = cs.width;
            int sh = cs.height;
            int px, py, pw, ph;
            if (fullscreen) {
                px = 0; py = 0; pw = sw; ph = sh;
            } else {
                px = constrainX; py = constrainY; pw = constrainW; ph = constrainH;
            }

            double imgW = ref.getWidth();
            double imgH = ref.getHeight();
            
            double scaleW = (double) pw / imgW;
            double scaleH = (double) ph / imgH;
            double scale = Math.min(scaleW, scaleH);

            if (fullscreen) {
                this.setX(px);
                this.setY(py);
                this.setWidth(pw);
                this.setHeight(ph);
            } else {
                int actualW = (int) Math.ceil(imgW * scale);
                int actualH = (int) Math.ceil(imgH * scale);
                int cx = px + (pw - actualW) / 2;
                int cy = py + (ph - actualH) / 2;
                this.setX(cx);
                this.setY(cy);
                this.setWidth(actualW);
                this.setHeight(actualH);
            }
            // The fit scale becomes both current and target zoom and pan returns to zero, so any
            // user zoom or pan is lost on each call.
            this.targetZoomLevel = (float) scale;
            this.setZoomLevel((float) scale);
            this.panX = 0;
            this.panY = 0;
            this.targetPanX = 0;
            this.targetPanY = 0;
            this.isZoomingToMouse = false;
        }

        public void toggleFullscreen() {
            this.fullscreen = !this.fullscreen;
            recalculateLayout();
        }

        @Override
        public void zoomBy(double delta) {
            // Only the target level changes, and no limit is applied here.
            this.targetZoomLevel += (float) delta;
        }

        @Override
        protected void renderWorld(IDrawContext ctx, int mouseX, int mouseY, float partialTick) {
            BufferedImage target = image;
            if (gif != null) {
                long now = System.currentTimeMillis() - startTime;
                GifDecoder.GifFrame f = gif.getFrameAtTime(now);
                if (f != null) target = f.image;
            }
            if (target == null) return;
            int cx = getX() + getWidth() / 2;
            int cy = getY() + getHeight() / 2;
            ctx.drawBufferedImage(target, cx - target.getWidth() / 2f, cy - target.getHeight() / 2f, target.getWidth(), target.getHeight());
        }
    }

    // Dock widget for overlay
    private class DockWidget extends AnimatedWidget {
        private final java.util.List<IconButton> buttons = new ArrayList<>();
        private final GalleryItem item;

        public DockWidget(GalleryItem item) {
            super(0, 0, 1, 30, "");
            this.item = item;
            IconButton prev = new IconButton.Builder().size(18, 18).imagePath("goback.png").onClick(GalleryContainer.this::prev).entranceAnimation(false).hint("Previous").build();
            IconButton next = new IconButton.Builder().size(18, 18).imagePath("goforward.png").onClick(GalleryContainer.this::next).entranceAnimation(false).hint("Next").build();
            // Uses overlayImageWidget as it is at click time, not at construction.
            IconButton fullscreen = new IconButton.Builder().size(18, 18).imagePath("fullscreen.png").onClick(() -> {
                overlayImageWidget.toggleFullscreen();
                positionOverlayControls();
            }).entranceAnimation(false).hint("Fullscreen").build();
            IconButton close = new IconButton.Builder().size(18, 18).imagePath("close.png").onClick(GalleryContainer.this::closeOverlay).entranceAnimation(false).hint("Close").build();
            IconButton copy = new IconButton.Builder().size(18, 18).imagePath("clipboard.png").onClick(GalleryContainer.this::copyCurrent).entranceAnimation(false).hint("Copy").build();

            // layoutDock places buttons right to left in list order, so next ends up rightmost and
            // close leftmost.
            buttons.add(next);
            buttons.add(prev);
            buttons.add(copy);
            if (mode != GalleryMode.RESOURCE_OVERVIEW) {
                IconButton delete = new IconButton.Builder().size(18, 18).imagePath("delete.png").onClick(GalleryContainer.this::deleteCurrent).entranceAnimation(false).build();
                buttons.add(delete);
            }
            buttons.add(fullscreen);
            buttons.add(close);
            this.entranceAnimationEnabled = false;
            this.active = false;
        }

        /**
         * E.g. a 600-wide dock at x 200: next spans 777–795, prev 754–772, copy 731–749.
         */
        public void layoutDock() {
            int padding = 5;
            int currentX = getX() + getWidth() - padding;
            for (IconButton b : buttons) {
                currentX -= b.getWidth();
                b.setPosition(currentX, getY() + (getHeight() - b.getHeight()) / 2);
                currentX -= padding;
            }
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            int padding = 5;
            int totalIconWidth = 0;
            for (IconButton b : buttons) totalIconWidth += b.getWidth();
            totalIconWidth += Math.max(0, buttons.size() - 1) * padding;

            int tx = getX() + 10;
            int ty = getY() + 6;
            int tColor = ThemeManager.getColor(ThemeColor.text);
            String l1 = item != null ? Objects.requireNonNullElse(item.name, "") : "";
            // The second line is the description in RESOURCE_OVERVIEW; in any other mode it is the
            // relative time, but only for a positive timestamp.
            String l2 = item != null ? (mode == GalleryMode.RESOURCE_OVERVIEW ? Objects.requireNonNullElse(item.description, "") : (item.timestamp != null && item.timestamp > 0 ? TimeUtils.timeSense(item.timestamp) : "")) : "";
            // Leaves room for the icons plus 30 px; e.g. 5 buttons take 90 + 4×5 = 110, so a
            // 600-wide dock allows 460 px of text.
            int maxTextWidth = getWidth() - totalIconWidth - 30;

            if (!l1.isEmpty()) {
                l1 = TextRenderer.tr.trimToWidth(l1, maxTextWidth);
                ctx.drawText(l1, tx, ty, tColor, false);
            }
            if (!l2.isEmpty()) {
                l2 = TextRenderer.tr.trimToWidth(l2, maxTextWidth);
                ctx.drawText(l2, tx, ty + 9 + 2, ThemeManager.getColor(ThemeColor.textDark), false);
            }
            for (IconButton b : buttons) b.render(ctx, mouseX, mouseY, 0);
        }

        @Override
        public void renderHintOverlay(IDrawContext context) {
            super.renderHintOverlay(context);
            for (IconButton b : buttons) if (b.isVisible()) b.renderHintOverlay(context);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // The first button that accepts the click consumes it; otherwise the dock's own
            // handling runs.
            for (IconButton b : buttons) if (b.mouseClicked(mouseX, mouseY, button)) return true;
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            for (IconButton b : buttons) if (b.mouseReleased(mouseX, mouseY, button)) return true;
            return super.mouseReleased(mouseX, mouseY, button);
        }
    }
}
