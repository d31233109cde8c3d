/*
 * Implements a multi-tab pixel-art editor screen. Each tab owns an ImageContext that holds an ARGB
 * image, a per-pixel selection BitSet, an undo History and a zoomable EditorSpace hosting one
 * CanvasWidget. Mouse input flows from EditorSpace to CanvasWidget, which dispatches on the active
 * tool to brush, shape, fill, wand and selection code; that code writes ctx.image directly, marks
 * it dirty and commits a full snapshot to History when a gesture changed something. Tool, brush,
 * mirror, color and clipboard state live on the outer screen and are shared by every tab.
 * Shortcuts, header buttons and side-panel popups act on whichever tab is active, and open
 * requests that arrive before init are queued until it runs.
 */
package beldavex.rebase.ui.screens.pixelart;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import beldavex.rebase.Rebase;
import beldavex.rescreen.Main;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.desktop.DesktopWindowBehaviorProvider;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.rescreen.layout.RestrictedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DoubleSliderWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.InfiniteSpaceWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.Notification;

/**
 * Implements DesktopWindowBehaviorProvider so that opening a second editor window hands its path
 * or image to an editor that is already open, through mergeIntoExistingDesktopWindow at the end of
 * this class.
 */
public class PixelArtEditorScreen extends ReScreen implements DesktopWindowBehaviorProvider {

    /**
     * Vertical space kept free below the tab containers and the side panel for the 14-unit status
     * bar. Container height is height - 60 - STATUS_PAD, where 60 is the first row below the tab
     * strip (tabs sit at y 36 and are 18 tall).
     */
    private static final int STATUS_PAD = 20;
    /**
     * Empty world-space margin around the image inside each CanvasWidget. The widget is the image
     * size plus this much on every side, so presses and drags just outside the image still reach
     * the canvas, and a floating selection may be dragged up to this far past the image edges.
     */
    private static final int CANVAS_VOID_PAD = 220;

    private final Screen parent;

    /**
     * Sixteen swatches that PaletteWidget shows as an 8x2 grid. Filled by initPalette and
     * overwritten one cell at a time by right- or shift-clicking a swatch.
     */
    private final int[] palette = new int[16];

    /**
     * Maps each tab to its editing state. getActiveContext looks up the active tab here, so every
     * command acts on whichever tab is selected when it runs. Emptied and refilled on each init.
     */
    private final Map<TabsManager.Tab, ImageContext> tabContexts = new HashMap<>();
    /**
     * Open requests received while tabsManager is still null, before init. Init opens them after
     * the initial tab.
     */
    private final List<PendingOpen> pendingOpens = new ArrayList<>();

    /**
     * The path constructor sets only initialPath and the image constructor only initialImage. Init
     * opens whichever one is set as the first tab, and mergeIntoExistingDesktopWindow forwards it
     * to an existing editor.
     */
    private final Path initialPath;
    private final BufferedImage initialImage;

    /**
     * Held by the screen rather than a tab, so pixels copied in one tab can be pasted into
     * another. Both copy paths store their own array, never the live float buffer.
     */
    private Clipboard clipboard;
    /**
     * Numbering for tabs opened without a path; see createUntitledTabName.
     */
    private int untitledCounter = 1;

    /**
     * Tool and brush settings are screen-wide: switching tabs keeps the current tool, size, alpha,
     * toggles and mirror state.
     */
    private Tool activeTool = Tool.PENCIL;
    private int brushSize = 1;
    /**
     * Multiplier applied to the chosen color's own alpha, in the range 1..255 because the slider
     * never yields 0; see brushColor.
     */
    private int brushAlpha = 255;
    /**
     * When true, a fill runs again at each new pixel the pointer drags over and the whole drag is
     * one undo step. When false, each click is its own fill and its own undo step.
     */
    private boolean fillContinuous = false;
    /**
     * When true the wand selects only the connected region of the clicked color. When false it
     * selects that exact color everywhere in the image.
     */
    private boolean wandContiguous = true;
    private boolean showGrid = true;
    private boolean showChecker = true;
    /**
     * Mirror flags reflect every plotted pixel across the image's vertical centre line (mirrorX)
     * or horizontal centre line (mirrorY). With both set, the diagonal copy is plotted as well.
     */
    private boolean mirrorX = false;
    private boolean mirrorY = false;

    /**
     * Left-button gestures use primaryColor and right-button gestures use secondaryColor, each
     * scaled by brushAlpha. Both start opaque: white and black.
     */
    private int primaryColor = 0xFFFFFFFF;
    private int secondaryColor = 0xFF000000;
    /**
     * Chooses which slot a palette click loads into and which color a palette right-click stores.
     * The Primary/Secondary buttons set it together with editingSecondaryColor.
     */
    private boolean useSecondary = false;

    private SidePanel sidePanel;
    /**
     * Created once, in the first init, and reused by every rebuild of the side panel, so the
     * picker keeps its state when the panel is rebuilt on a tool change.
     */
    private InlineColorPickerWidget embeddedColorPicker;
    private TextInputWidget hexField;
    /**
     * Every text input the screen creates. keyPressed hands all keys to the widget tree while any
     * of them is focused, so typing a letter there never triggers a tool shortcut.
     */
    private final List<TextInputWidget> textFields = new ArrayList<>();
    /**
     * Raised while updateHexFieldText writes the field, so the field's onChange handler ignores
     * that programmatic change instead of parsing it back into a color.
     */
    private boolean suppressHexField = false;
    /**
     * Which color slot the picker and hex field edit. setPrimaryColor and setSecondaryColor push a
     * value into the picker only when it belongs to the slot being edited.
     */
    private boolean editingSecondaryColor = false;
    /**
     * Transparent label at the bottom left. render replaces its text every frame with the result
     * of buildStatusLine.
     */
    private IconButton statusWidget;

    /**
     * Stores the path only; the file is read in init through openPath, once the tab strip exists.
     */
    public PixelArtEditorScreen(Screen parent, Path path) {
        this.parent = parent;
        this.initialPath = path;
        this.initialImage = null;
        initPalette();
    }

    public PixelArtEditorScreen(Screen parent, BufferedImage image) {
        this.parent = parent;
        // A null image becomes a blank, fully transparent 32x32 canvas.
        BufferedImage img = image != null ? image : new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        // Images of other types are redrawn into TYPE_INT_ARGB. The editing code writes alpha
        // through setRGB, which an image type without an alpha channel would drop.
        if (img.getType() != BufferedImage.TYPE_INT_ARGB) img = convertToArgb(img);
        this.initialImage = img;
        this.initialPath = null;
        initPalette();
    }

    /**
     * Also refreshes the hex field text. updateHexFieldText skips that while the field has focus.
     */
    private void setPrimaryColor(int color) {
        primaryColor = color;
        if (!editingSecondaryColor && embeddedColorPicker != null) embeddedColorPicker.setColor(color);
        updateHexFieldText();
    }

    private void setSecondaryColor(int color) {
        secondaryColor = color;
        if (editingSecondaryColor && embeddedColorPicker != null) embeddedColorPicker.setColor(color);
        updateHexFieldText();
    }

    /**
     * Returns a new TYPE_INT_ARGB image of the same size with the source drawn at the origin; the
     * source is not changed.
     */
    private static BufferedImage convertToArgb(BufferedImage src) {
        if (src == null) return null;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        out.getGraphics().drawImage(src, 0, 0, null);
        return out;
    }

    /**
     * Composites a non-premultiplied ARGB source over a non-premultiplied destination
     * (source-over) using rounded integer math, with short cuts for fully opaque and fully
     * transparent sources. Example: src 0x80FF0000 (sa 128) over opaque 0xFF0000FF gives outA =
     * 128 + (255*127+127)/255 = 255, outR = (255*128 + 127)/255 = 128, outB = (255*255*127/255 +
     * 127)/255 = 127, so the result is 0xFF80007F.
     */
    private static int blendOver(int dst, int src) {
        int sa = (src >>> 24) & 0xFF;
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int da = (dst >>> 24) & 0xFF;
        int sr = (src >>> 16) & 0xFF;
        int sg = (src >>> 8) & 0xFF;
        int sb = (src) & 0xFF;
        int dr = (dst >>> 16) & 0xFF;
        int dg = (dst >>> 8) & 0xFF;
        int db = (dst) & 0xFF;
        // Result alpha is sa + da*(1 - sa), rounded. Dividing each channel sum by outA turns the
        // premultiplied sum back into a straight color, and adding outA/2 rounds that division.
        int outA = sa + (da * (255 - sa) + 127) / 255;
        if (outA == 0) return 0;
        int outR = (sr * sa + dr * da * (255 - sa) / 255 + outA / 2) / outA;
        int outG = (sg * sa + dg * da * (255 - sa) / 255 + outA / 2) / outA;
        int outB = (sb * sa + db * da * (255 - sa) / 255 + outA / 2) / outA;
        // The clamps keep every channel within 0..255 before the four bytes are packed back
        // together.
        return (clampInt(outA, 0, 255) << 24) | (clampInt(outR, 0, 255) << 16) | (clampInt(outG, 0, 255) << 8) | (clampInt(outB, 0, 255));
    }

    /**
     * Limits v to the inclusive range [min, max].
     */
    private static int clampInt(int v, int min, int max) {
        if (v < min) return min;
        return Math.min(v, max);
    }

    /**
     * Parses trimmed decimal text. Returns def for null, blank, non-numeric or out-of-range input,
     * which lets the resize popup keep the current size when a field holds bad text.
     */
    private static int parseIntSafe(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * Alternates two greys by the parity of tile column plus tile row. Example with size 8: pixel
     * (8,0) lies in tile (1,0), the sum 1 is odd, so the color is 0xFFBFBFBF; pixel (8,8) lies in
     * tile (1,1), the sum 2 is even, so it is 0xFFE0E0E0.
     */
    private static int checkerColor(int x, int y, int size) {
        boolean a = ((x / size + y / size) % 2) == 0;
        return a ? 0xFFE0E0E0 : 0xFFBFBFBF;
    }

    /**
     * Rebuilds header, status bar, tabs and side panel from scratch, then opens the initial
     * document and any queued requests. Existing tabs and their contexts are discarded first, so a
     * repeated init starts again from initialPath or initialImage.
     */
    @Override
    public void init() {
        super.init();
        Main.setTitle(Rebase.get().getName() + " | Pixel Editor");
        header().reset();
        statusBar().size(14).build();
        // Tab widgets and contexts are dropped together, so tabContexts never maps a tab that is
        // no longer in the strip.
        tabs().clearTabs();
        tabContexts.clear();
        // Tabs can be closed and reordered but not added or renamed from the strip. New tabs come
        // only from openPath and openImage, and closing the last tab closes the screen through
        // onTabClosed.
        tabs().builder()
                .position(5, 36)
                .size(width - 10, 18)
                .allowAdd(false)
                .allowClose(true)
                .allowReorder(true)
                .allowRename(false)
                .onTabSelected(this::onTabSelected)
                .onTabClosed(this::onTabClosed)
                .build();
        sidePanel = createSidePanel("pixel-editor");
        // The panel is 280 wide and fills the height between the tab strip and the status bar.
        sidePanel.width(280).y(60).height(height - 60 - STATUS_PAD).show();
        if (embeddedColorPicker == null) {
            // The callback reads editingSecondaryColor when a change arrives, not when the picker
            // is built, so switching slots needs no new picker.
            embeddedColorPicker = new InlineColorPickerWidget(primaryColor, color -> {
                if (editingSecondaryColor) setSecondaryColor(color);
                else setPrimaryColor(color);
            });
            embeddedColorPicker.setHeight(140);
        }
        if (hexField == null) {
            hexField = new TextInputWidget.Builder()
                    .placeholder("#RRGGBB / #AARRGGBB")
                    .text(formatHexForDisplay(primaryColor))
                    .build();
            // The field is registered in textFields only here, once, because hexField itself is
            // created only once.
            hexField.setHeight(20);
            textFields.add(hexField);
            hexField.onChange = () -> {
                // Live only for full #RRGGBB / #AARRGGBB: typing passes through #ARGB, which would set the alpha (Apply takes shorthands)
                int digits = hexField.getText().replaceAll("[^0-9a-fA-F]", "").length();
                if (suppressHexField || (digits != 6 && digits != 8)) return;
                // A 6-digit entry takes its alpha from the slot being edited, so typing an RGB
                // code keeps that color's transparency.
                int current = editingSecondaryColor ? secondaryColor : primaryColor;
                Integer parsed = parseHexColor(hexField.getText(), current);
                if (parsed != null) {
                    if (editingSecondaryColor) setSecondaryColor(parsed);
                    else setPrimaryColor(parsed);
                    if (embeddedColorPicker != null) embeddedColorPicker.setColor(parsed);
                }
            };
        }
        // The side panel places the picker and hex field, so it is built only after both exist.
        rebuildSidePanel();
        buildHeader();
        statusWidget = new IconButton.Builder()
                .label("")
                .autoWidthOnTextChange(true)
                .transparent(true)
                .animateElevation(false)
                .entranceAnimation(false)
                .scissorText(false)
                .build();
        // Placed two units above the bottom edge, inside the band that STATUS_PAD keeps free.
        statusWidget.setPosition(5, height - 16);
        addDrawableChild(statusWidget);

        // openPath reuses a tab already holding the same path. A failed load still opens a blank
        // 32x32 tab bound to that path.
        if (initialPath != null) {
            openPath(initialPath, true);
        } else {
            openImage(initialImage != null ? initialImage : new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), true);
        }

        // The list is copied and cleared before the loop, so requests that were opened do not stay
        // queued.
        if (!pendingOpens.isEmpty()) {
            List<PendingOpen> toOpen = new ArrayList<>(pendingOpens);
            pendingOpens.clear();
            for (PendingOpen pendingOpen : toOpen) {
                if (pendingOpen.path != null) {
                    openPath(pendingOpen.path, true);
                } else if (pendingOpen.image != null) {
                    openImage(pendingOpen.image, true);
                }
            }
        }
    }

    /**
     * Resets the header and fills it with three left groups (file and history, painting tools,
     * shape tools) plus Close and Copy Image on the right. updateHeaderToolSelection finds these
     * buttons by image path, so the icon names used here must match the ones it looks up.
     */
    private void buildHeader() {
        header().reset();
        header()
                .addLeft("save.png", this::saveToCurrentPathOrAsk, "Save (Ctrl+S)")
                .addLeft("goback.png", this::undo, "Undo (Ctrl+Z)")
                .addLeft("goforward.png", this::redo, "Redo (Ctrl+Y)");
        header()
                .addLeft("edit.png", () -> setTool(Tool.PENCIL), "Pencil (B)")
                .addLeft("hide.png", () -> setTool(Tool.ERASER), "Eraser (E)")
                .addLeft("bucket.png", () -> setTool(Tool.FILL), "Fill (G)")
                .addLeft("wand.png", () -> setTool(Tool.MAGIC_WAND), "Magic Wand (W)")
                .addLeft("search.png", () -> setTool(Tool.PICKER), "Picker (I)")
                .addLeft("fullscreen.png", () -> setTool(Tool.SELECT), "Select (S)");
        header()
                .addLeft("link.png", () -> setTool(Tool.LINE), "Line")
                .addLeft("rect.png", () -> setTool(Tool.RECT), "Rect")
                .addLeft("circle.png", () -> setTool(Tool.CIRCLE), "Circle");
        header()
                .addRight("close.png", this::close, "Close")
                ;
        header()
                .addRight("clipboard.png", () -> {
                    BufferedImage img = getActiveImage();
                    if (img != null) {
                        FileUtils.copyImage(img);
                    }
                }, "Copy Image");
        header().build();
        updateHeaderToolSelection();
    }

    /**
     * Clears the side panel's container and refills it with the Tools, Colors and Canvas popups.
     * It runs in init and on every tool change, so the Tools popup can show the fill or wand
     * option that belongs to the new tool.
     */
    private void rebuildSidePanel() {
        Container c = sidePanel.container();
        c.clearWidgets();
        c.columns(1)
                .padding(4)
                .layout(new ManagedLayout())
                .backgroundDrawing(false)
                .scrolling(true);
        sidePanel.addWidget(
                buildToolsPopup(),
                buildColorsPopup(),
                buildCanvasPopup()
        );
        c.updateWidgetPositions();
    }

    /**
     * Each toggle writes its screen field directly when flipped. The Fill and Wand rows exist only
     * while their tool is active, so they appear and disappear through setTool's rebuild.
     */
    private PopupWidget buildToolsPopup() {
        PopupWidget.Builder b = new PopupWidget.Builder("Tools")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);
        b.addRow("", true, 20,
                buildBrushSizeSlider(),
                buildBrushAlphaSlider());
        b.addRow("", true, 18,
                buildToggle("Grid", showGrid, v -> showGrid = v),
                buildToggle("Checker", showChecker, v -> showChecker = v));
        if (activeTool == Tool.FILL) {
            b.addRow("Fill", true, 18,
                    buildToggle("Continuous", fillContinuous, v -> fillContinuous = v));
        }
        if (activeTool == Tool.MAGIC_WAND) {
            b.addRow("Wand", true, 18,
                    buildToggle("Contiguous", wandContiguous, v -> wandContiguous = v));
        }
        PopupWidget w = b.build();
        // Each popup starts expanded.
        w.collapse(false);
        return w;
    }

    private PopupWidget buildColorsPopup() {
        PopupWidget.Builder b = new PopupWidget.Builder("Colors")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);
        b.addRow("", true, 20,
                new ColorPreviewButton("Primary", () -> primaryColor, false),
                new ColorPreviewButton("Secondary", () -> secondaryColor, true));
        // The reused picker is set to the edited slot's color before it is placed, so a rebuild
        // never shows the other slot's value.
        embeddedColorPicker.setColor(editingSecondaryColor ? secondaryColor : primaryColor);
        b.addRow("", true, embeddedColorPicker.getHeight(), embeddedColorPicker);
        updateHexFieldText();
        // Unlike the live onChange handler, Apply accepts every form parseHexColor takes,
        // including the #RGB and #ARGB shorthands.
        IconButton applyHex = new IconButton.Builder()
                .label("Apply")
                .imagePath("save.png")
                .size(70, 20)
                .onClick(() -> {
                    int current = editingSecondaryColor ? secondaryColor : primaryColor;
                    Integer parsed = parseHexColor(hexField != null ? hexField.getText() : null, current);
                    if (parsed != null) {
                        if (editingSecondaryColor) setSecondaryColor(parsed);
                        else setPrimaryColor(parsed);
                        if (embeddedColorPicker != null) embeddedColorPicker.setColor(parsed);
                    }
                })
                .build();
        b.addRow("Hex", true, 20, hexField, applyHex);
        // The palette row is 50 tall, which PaletteWidget splits into two rows of 25.
        b.addRow("Palette", true, 50, new PaletteWidget());
        PopupWidget w = b.build();
        w.collapse(false);
        return w;
    }

    private PopupWidget buildCanvasPopup() {
        PopupWidget.Builder b = new PopupWidget.Builder("Canvas")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);
        b.addRow("", true, 18,
                buildToggle("Mirror X", mirrorX, v -> mirrorX = v),
                buildToggle("Mirror Y", mirrorY, v -> mirrorY = v));
        b.addRow("", true, 20,
                new IconButton.Builder().label("Center").imagePath("map.png").onClick(this::centerCanvas).build(),
                new IconButton.Builder().label("Resize").imagePath("layout.png").onClick(this::showResizePopup).build());
        b.addRow("", true, 20,
                new IconButton.Builder().label("Rotate").imagePath("reload.png").onClick(this::rotate90).build(),
                new IconButton.Builder().label("Flip H").imagePath("unmerge.png").onClick(this::flipHorizontal).build(),
                new IconButton.Builder().label("Flip V").imagePath("merge.png").onClick(this::flipVertical).build());
        b.addRow("", true, 20,
                new IconButton.Builder().label("Clear").imagePath("delete.png").onClick(this::clearCanvas).build());
        PopupWidget w = b.build();
        w.collapse(false);
        return w;
    }

    private ToggleWidget buildToggle(String label, boolean value, Consumer<Boolean> onChange) {
        return new ToggleWidget.Builder().label(label).toggled(value).onChange(onChange).build();
    }

    /**
     * Maps the 0..1 slider to brush sizes 1..32: on build, value = (size-1)/31; on change, size =
     * round(1 + value*31). Example: a value of 0.5 gives round(16.5) = 17.
     */
    private DoubleSliderWidget buildBrushSizeSlider() {
        DoubleSliderWidget.Builder b = new DoubleSliderWidget.Builder()
                .label("Brush: " + brushSize)
                .value((brushSize - 1) / 31.0);
        // The widget is taken from the builder before build so the onChange lambda can read its
        // value and rewrite its label.
        DoubleSliderWidget slider = b.getWidget();
        b.onChange(() -> {
            int v = (int) Math.round(1 + slider.getValue() * 31.0);
            brushSize = clampInt(v, 1, 32);
            slider.label = "Brush: " + brushSize;
        });
        return b.build();
    }

    /**
     * Maps 0..1 to 0..255 and then clamps to 1..255, so the far-left position still paints with
     * alpha 1 rather than not at all.
     */
    private DoubleSliderWidget buildBrushAlphaSlider() {
        DoubleSliderWidget.Builder b = new DoubleSliderWidget.Builder()
                .label("Alpha: " + brushAlpha)
                .value(brushAlpha / 255.0);
        DoubleSliderWidget slider = b.getWidget();
        b.onChange(() -> {
            int v = (int) Math.round(slider.getValue() * 255.0);
            brushAlpha = clampInt(v, 1, 255);
            slider.label = "Alpha: " + brushAlpha;
        });
        return b.build();
    }

    /**
     * Rebuilding the side panel swaps in the option rows for the new tool. The rebuild is skipped
     * while sidePanel is still null, before the first init.
     */
    private void setTool(Tool tool) {
        activeTool = tool;
        updateHeaderToolSelection();
        if (sidePanel != null) {
            rebuildSidePanel();
        }
    }

    /**
     * Highlights only the header button of the active tool. RECT_FILL and CIRCLE_FILL light the
     * rect and circle buttons, and any button that cannot be found is skipped.
     */
    private void updateHeaderToolSelection() {
        HeaderBuilder h = header();
        if (h == null) return;
        AnimatedWidget pencil = h.getButtonByImagePath("edit.png");
        AnimatedWidget eraser = h.getButtonByImagePath("hide.png");
        AnimatedWidget fill = h.getButtonByImagePath("bucket.png");
        AnimatedWidget wand = h.getButtonByImagePath("wand.png");
        AnimatedWidget picker = h.getButtonByImagePath("search.png");
        AnimatedWidget select = h.getButtonByImagePath("fullscreen.png");
        AnimatedWidget line = h.getButtonByImagePath("link.png");
        AnimatedWidget rect = h.getButtonByImagePath("rect.png");
        AnimatedWidget circle = h.getButtonByImagePath("circle.png");
        if (pencil != null) pencil.setSelected(activeTool == Tool.PENCIL);
        if (eraser != null) eraser.setSelected(activeTool == Tool.ERASER);
        if (fill != null) fill.setSelected(activeTool == Tool.FILL);
        if (wand != null) wand.setSelected(activeTool == Tool.MAGIC_WAND);
        if (picker != null) picker.setSelected(activeTool == Tool.PICKER);
        if (select != null) select.setSelected(activeTool == Tool.SELECT);
        if (line != null) line.setSelected(activeTool == Tool.LINE);
        if (rect != null) rect.setSelected(activeTool == Tool.RECT || activeTool == Tool.RECT_FILL);
        if (circle != null) circle.setSelected(activeTool == Tool.CIRCLE || activeTool == Tool.CIRCLE_FILL);
    }

    /**
     * Returns null when the tab manager does not exist yet, when no tab is active, or when the
     * active tab has no context. Every command starts here and does nothing on null.
     */
    private ImageContext getActiveContext() {
        if (tabsManager == null) return null;
        TabsManager.Tab tab = tabsManager.getActiveTab();
        if (tab == null) return null;
        return tabContexts.get(tab);
    }

    private BufferedImage getActiveImage() {
        ImageContext ctx = getActiveContext();
        return ctx != null ? ctx.image : null;
    }

    private Path getActivePath() {
        ImageContext ctx = getActiveContext();
        return ctx != null ? ctx.path : null;
    }

    /**
     * Shows the selected tab's container; the tab's context is found later through tabContexts.
     */
    private void onTabSelected(TabsManager.Tab tab) {
        if (tab == null) return;
        setActiveContainer(tab.getContainer());
    }

    /**
     * Removes the closed tab's context. When no tabs remain, the editor returns to its parent
     * screen.
     */
    private void onTabClosed(TabsManager.Tab tab) {
        if (tab == null) return;
        ImageContext ctx = tabContexts.remove(tab);
        if (ctx != null) statusContexts.remove(tab);
        if (tabs().getTabs().isEmpty()) {
            close();
        }
    }

    /**
     * Tools the canvas dispatches on. LINE through CIRCLE_FILL are the shape tools, which show a
     * preview while dragging and draw on release.
     */
    public enum Tool {
        PENCIL,
        ERASER,
        FILL,
        MAGIC_WAND,
        LINE,
        RECT,
        RECT_FILL,
        CIRCLE,
        CIRCLE_FILL,
        PICKER,
        SELECT
    }

    /**
     * If a tab already holds an equal path, that tab is only activated. Otherwise the file is
     * loaded, and a failed load becomes a blank 32x32 image that stays bound to the path. Non-ARGB
     * images are converted, then a new tab is built. Paths are compared with equals, so
     * requestOpenPath normalises them first.
     */
    private void openPath(Path path, boolean setActive) {
        if (path == null) return;
        for (Map.Entry<TabsManager.Tab, ImageContext> entry : tabContexts.entrySet()) {
            if (Objects.equals(entry.getValue().path, path)) {
                if (setActive) {
                    tabs().setActiveTab(entry.getKey().getContainer());
                    setActiveContainer(entry.getKey().getContainer());
                }
                return;
            }
        }
        BufferedImage img = ImageUtils.loadImage(path);
        if (img == null) img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        else if (img.getType() != BufferedImage.TYPE_INT_ARGB) img = convertToArgb(img);
        openImageInternal(path, img, setActive);
    }

    /**
     * Opens an image with no path as a new untitled tab; saving it asks for a path.
     */
    private void openImage(BufferedImage image, boolean setActive) {
        BufferedImage img = image != null ? image : new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        if (img.getType() != BufferedImage.TYPE_INT_ARGB) img = convertToArgb(img);
        openImageInternal(null, img, setActive);
    }

    /**
     * Builds one tab's widget tree: a container for the area below the tabs, an EditorSpace
     * filling it, and one CanvasWidget as the space's world widget. The history keeps up to 60
     * snapshots, and resetting it with the loaded state makes that state the floor that undo
     * cannot pass. Only a tab being activated is centred.
     */
    private void openImageInternal(Path path, BufferedImage img, boolean setActive) {
        Container container = createContainer(5, 60, width - 10, height - 60 - STATUS_PAD);
        container
                .columns(1)
                .padding(0)
                .layout(new RestrictedLayout())
                .backgroundDrawing(false)
                .scrolling(false);
        EditorSpace space = new EditorSpace(0, 0, container.getWidth(), container.getHeight());
        History history = new History(60);
        ImageContext ctx = new ImageContext(path, img, history, space);
        // One bit per pixel, at index y*width + x; the same layout is used by every mask in this
        // class.
        ctx.selection = new BitSet(img.getWidth() * img.getHeight());
        CanvasWidget canvas = new CanvasWidget(ctx);
        ctx.canvas = canvas;
        space.addWorldWidget(canvas);
        container.addWidget(space);
        String tabName = path != null ? tabNameForPath(path) : createUntitledTabName();
        TabsManager.Tab tab = tabs().addTab(tabName, container);
        tabContexts.put(tab, ctx);
        // Must follow the selection setup because the snapshot clones ctx.selection along with the
        // pixels.
        history.reset(snapshotState(ctx));
        if (setActive) {
            tabs().setActiveTab(container);
            setActiveContainer(container);
            centerCanvas(ctx);
        }
    }

    private String tabNameForPath(Path path) {
        if (path == null || path.getFileName() == null) return "Untitled";
        return path.getFileName().toString();
    }

    /**
     * The first call gives "Untitled", later calls give "Untitled 2", "Untitled 3" and so on. The
     * counter never goes back, even when tabs close.
     */
    private String createUntitledTabName() {
        int idx = untitledCounter++;
        return idx == 1 ? "Untitled" : "Untitled " + idx;
    }

    /**
     * Lays everything out again after a size change: the tab strip width, each tab's EditorSpace
     * to its container bounds, the side panel height and the status label. Each space's
     * drawContent then shifts its pan so the centred content stays centred.
     */
    @Override
    public void updatePositions() {
        super.updatePositions();
        if (tabsManager != null) {
            tabsManager.setPosition(5, 36);
            tabsManager.setSize(width - 10, 18);
        }
        for (Map.Entry<TabsManager.Tab, ImageContext> entry : tabContexts.entrySet()) {
            TabsManager.Tab tab = entry.getKey();
            ImageContext ctx = entry.getValue();
            if (tab == null || ctx == null) continue;
            Container c = tab.getContainer();
            if (c == null) continue;
            if (ctx.space != null) {
                ctx.space.setPosition(c.getX(), c.getY());
                ctx.space.setSize(c.getWidth(), c.getHeight());
            }
        }
        if (sidePanel != null) {
            sidePanel.y(60).height(height - 60 - STATUS_PAD);
        }
        if (statusWidget != null) {
            statusWidget.setPosition(5, height - 16);
        }
    }

    /**
     * Example: over the opaque red pixel (3,5) of "a.png" with the pencil, the text is "a.png |
     * Pencil | 3,5 | #FFFF0000". Over the space but off the image it is "a.png | Pencil | 32x32",
     * and off the space it is empty.
     */
    private String buildStatusLine(int mouseX, int mouseY) {
        ImageContext ctx = getActiveContext();
        if (ctx == null || ctx.space == null || ctx.canvas == null || ctx.image == null) {
            return "";
        }
        if (!ctx.space.isMouseOver(mouseX, mouseY)) {
            return "";
        }
        // The pointer is converted to world units, then the canvas's image origin (canvas position
        // plus CANVAS_VOID_PAD) is subtracted to get the image pixel. The casts truncate toward
        // zero.
        double[] world = ctx.space.screenToWorldPublic(mouseX, mouseY);
        int px = (int) world[0] - ctx.canvas.imageOriginX();
        int py = (int) world[1] - ctx.canvas.imageOriginY();
        String name = ctx.path != null && ctx.path.getFileName() != null ? ctx.path.getFileName().toString() : "Untitled";
        if (px >= 0 && py >= 0 && px < ctx.image.getWidth() && py < ctx.image.getHeight()) {
            int c = ctx.image.getRGB(px, py);
            return name + " | " + toolDisplayName(activeTool) + " | " + px + "," + py + " | " + hexColor(c);
        }
        return name + " | " + toolDisplayName(activeTool) + " | " + ctx.image.getWidth() + "x" + ctx.image.getHeight();
    }

    private String toolDisplayName(Tool tool) {
        return switch (tool) {
            case PENCIL -> "Pencil";
            case ERASER -> "Eraser";
            case FILL -> "Fill";
            case MAGIC_WAND -> "Wand";
            case LINE -> "Line";
            case RECT -> "Rect";
            case RECT_FILL -> "RectFill";
            case CIRCLE -> "Circle";
            case CIRCLE_FILL -> "CircleFill";
            case PICKER -> "Picker";
            case SELECT -> "Select";
        };
    }

    @Override
    public void render(IDrawContext context, int mouseX, int mouseY, float delta) {
        super.render(context, mouseX, mouseY, delta);
        if (statusWidget != null) {
            // Runs after super.render every frame, so the status always reflects the current
            // pointer and tool.
            statusWidget.setMessage(buildStatusLine(mouseX, mouseY));
        }
    }

    /**
     * Writes the edited slot's color into the hex field unless the user is typing there. The flag
     * is reset in finally, so an exception in setText cannot leave onChange muted.
     */
    private void updateHexFieldText() {
        if (hexField == null) return;
        if (hexField.isFocused()) return;
        suppressHexField = true;
        try {
            int c = editingSecondaryColor ? secondaryColor : primaryColor;
            hexField.setText(formatHexForDisplay(c));
        } finally {
            suppressHexField = false;
        }
    }

    /**
     * Opaque colors show as #RRGGBB, all others as #AARRGGBB. Example: 0xFF00FF00 gives "#00FF00"
     * and 0x8000FF00 gives "#8000FF00".
     */
    private String formatHexForDisplay(int argb) {
        int a = (argb >>> 24) & 0xFF;
        if (a == 255) {
            return String.format("#%06X", argb & 0xFFFFFF);
        }
        return String.format("#%08X", argb);
    }

    /**
     * Always eight digits including alpha. The long mask keeps colors with the top bit set from
     * printing as negative numbers. Example: 0x0000FF00 gives "#0000FF00".
     */
    private String hexColor(int argb) {
        long v = (long) argb & 0xFFFFFFFFL;
        String s = Long.toHexString(v).toUpperCase(Locale.ROOT);
        while (s.length() < 8) s = "0" + s;
        return "#" + s;
    }

    /**
     * Accepts an optional "#" or "0x" prefix, strips any other non-hex characters, and expands 3-
     * and 4-digit shorthands by doubling each digit; any other length gives null. Six digits take
     * the alpha of currentArgb, while eight carry their own. Example: "#F80" with current
     * 0x80123456 becomes "FF8800" and then 0x80FF8800; "0xC0FF" becomes "CC00FFFF" and then
     * 0xCC00FFFF.
     */
    private Integer parseHexColor(String text, int currentArgb) {
        if (text == null) return null;
        String s = text.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        s = s.replaceAll("[^0-9a-fA-F]", "");
        if (s.length() == 3) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        else if (s.length() == 4) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
        try {
            if (s.length() == 6) {
                int rgb = (int) (Long.parseLong(s, 16) & 0xFFFFFF);
                int a = (currentArgb >>> 24) & 0xFF;
                return (a << 24) | rgb;
            }
            if (s.length() == 8) {
                // Parsed as a long because values from 80000000 upward do not fit
                // Integer.parseInt; the cast keeps the bit pattern.
                return (int) (Long.parseLong(s, 16) & 0xFFFFFFFFL);
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Key codes are GLFW values; modifier bit 2 is Control, bit 1 is Shift.
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused text field gets every key (typing, Backspace/Delete, Ctrl+C/X/V/A) before the editor's shortcuts
        if (textFields.stream().anyMatch(TextInputWidget::isFocused)) return super.keyPressed(keyCode, scanCode, modifiers);
        boolean ctrl = (modifiers & 2) != 0;
        boolean shift = (modifiers & 1) != 0;

        // Canvas commands come first and need an active tab. The checks run in order, so
        // Ctrl+Shift+V reaches the vertical flip only because paste requires Shift to be up.
        ImageContext active = getActiveContext();
        if (active != null && active.canvas != null) {
            // Ctrl+C (67) copies, and Ctrl+X (88) cuts, either the floating pixels or the selected
            // pixels.
            if (ctrl && keyCode == 67) {
                active.canvas.copySelectionToClipboard(false);
                return true;
            }
            if (ctrl && keyCode == 88) {
                active.canvas.copySelectionToClipboard(true);
                return true;
            }
            // Ctrl+V (86) pastes at the pointer's last position over the canvas.
            if (ctrl && !shift && keyCode == 86) {
                active.canvas.pasteClipboardAtLastMouse();
                return true;
            }
            // Ctrl+Shift+R (82) rotates, and Ctrl+Shift+H (72) and Ctrl+Shift+V (86) flip, the
            // floating selection, or the plain selection when nothing floats.
            if (ctrl && shift && keyCode == 82) {
                active.canvas.rotateFloatingSelection90();
                return true;
            }
            if (ctrl && shift && keyCode == 72) {
                active.canvas.flipFloatingSelection(true);
                return true;
            }
            if (ctrl && shift && keyCode == 86) {
                active.canvas.flipFloatingSelection(false);
                return true;
            }
            // Ctrl+A (65) selects the whole image and records an undo step.
            if (ctrl && keyCode == 65) {
                active.canvas.selectAll();
                return true;
            }
            // Delete (261) and Backspace (259) erase the selected pixels or drop the floating
            // ones. The key is consumed even when there is nothing to erase.
            if (keyCode == 261 || keyCode == 259) {
                active.canvas.deleteSelectionOrFloating();
                return true;
            }
            // Enter (257) commits a floating selection. When there is none, or it cannot be
            // committed, the key falls through to the shortcuts below.
            if (keyCode == 257) {
                if (active.canvas.commitFloatingSelection()) return true;
            }
        }

        // Escape (256) unwinds one level per press: it cancels a floating selection, else clears
        // the selection, else closes the editor.
        if (keyCode == 256) {
            if (active != null && active.canvas != null) {
                if (active.canvas.cancelFloatingSelection()) {
                    return true;
                }
                if (active.canvas.clearSelectionIfAny()) {
                    return true;
                }
            }
            close();
            return true;
        }

        // Ctrl+S (83) saves to the tab's path. With Shift held, or when the tab has no path yet,
        // it opens Save As.
        if (ctrl && keyCode == 83) {
            if (!shift && getActivePath() != null) {
                saveToCurrentPathOrAsk();
            } else {
                showSaveAsPopup();
            }
            return true;
        }
        // Ctrl+W (87) removes the active tab through the strip, which then calls onTabClosed.
        if (ctrl && keyCode == 87) {
            if (tabsManager != null && tabs().getActiveTab() != null) {
                int idx = tabs().getActiveTabIndex();
                if (idx >= 0) {
                    tabs().removeTab(idx);
                    return true;
                }
            }
        }
        // Ctrl+Z (90) undoes, and Ctrl+Shift+Z redoes.
        if (ctrl && keyCode == 90) {
            if (shift) redo();
            else undo();
            return true;
        }

        // Ctrl+D (68) clears the selection and records an undo step if there was one.
        if (ctrl && keyCode == 68) {
            if (active != null && active.canvas != null) {
                active.canvas.clearSelection(true);
                return true;
            }
        }

        // Ctrl+Y (89) redoes.
        if (ctrl && keyCode == 89) {
            redo();
            return true;
        }
        if (keyCode == 66) {
            setTool(Tool.PENCIL);
            return true;
        }
        if (keyCode == 69) {
            setTool(Tool.ERASER);
            return true;
        }
        if (keyCode == 71) {
            setTool(Tool.FILL);
            return true;
        }
        if (keyCode == 87) {
            setTool(Tool.MAGIC_WAND);
            return true;
        }
        if (keyCode == 73) {
            setTool(Tool.PICKER);
            return true;
        }
        if (keyCode == 83) {
            setTool(Tool.SELECT);
            return true;
        }
        if (keyCode == 72) {
            flipHorizontal();
            return true;
        }
        if (keyCode == 86) {
            flipVertical();
            return true;
        }
        if (keyCode == 82) {
            rotate90();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Builds a fresh popup on each call, with the active tab's path filled in. Save acts on
     * whichever tab is active at click time, and the typed text is trimmed before it becomes a
     * path.
     */
    private void showSaveAsPopup() {
        ImageContext ctx = getActiveContext();
        TextInputWidget pathField = new TextInputWidget.Builder()
                .placeholder("Path to save .png")
                .text(ctx != null && ctx.path != null ? ctx.path.toString() : "")
                .build();
        // Registered so that keys typed into the path field never reach the tool shortcuts.
        textFields.add(pathField);
        IconButton save = new IconButton.Builder()
                .label("Save")
                .imagePath("save.png")
                .onClick(() -> {
                    String t = pathField.getText();
                    if (t == null || t.isBlank()) return;
                    saveToPath(Path.of(t.trim()));
                })
                .build();
        PopupWidget popup = new PopupWidget.Builder("Save As")
                .setResizable(true)
                .setMinSize(420, 120)
                .setExpandWithDropdowns(false)
                .build();
        popup.onClose = popup::hide;
        popup.addRow("Path", List.of(pathField), 20, true);
        popup.addRow("", List.of(save), 20, true);
        addDrawableChild(popup);
        popup.show();
    }

    /**
     * Width and height fields start at the current size. Apply reads the active image again, falls
     * back to its size for text that does not parse, clamps both values to 1..4096, and resizes
     * with or without scaling according to the toggle.
     */
    private void showResizePopup() {
        BufferedImage img = getActiveImage();
        if (img == null) return;
        TextInputWidget wField = new TextInputWidget.Builder()
                .text(String.valueOf(img.getWidth()))
                .placeholder("Width")
                .build();
        TextInputWidget hField = new TextInputWidget.Builder()
                .text(String.valueOf(img.getHeight()))
                .placeholder("Height")
                .build();
        textFields.addAll(List.of(wField, hField));
        ToggleWidget scale = new ToggleWidget.Builder().label("Scale").toggled(false).build();
        PopupWidget popup = new PopupWidget.Builder("Resize")
                .setResizable(true)
                .setMinSize(320, 160)
                .setExpandWithDropdowns(false)
                .build();
        popup.onClose = popup::hide;
        IconButton apply = new IconButton.Builder()
                .label("Apply")
                .imagePath("checkmark.png")
                .onClick(() -> {
                    BufferedImage current = getActiveImage();
                    if (current == null) return;
                    int nw = parseIntSafe(wField.getText(), current.getWidth());
                    int nh = parseIntSafe(hField.getText(), current.getHeight());
                    nw = clampInt(nw, 1, 4096);
                    nh = clampInt(nh, 1, 4096);
                    resizeCanvas(nw, nh, scale.getValue());
                    popup.hide();
                })
                .build();
        popup.addRow("Size", List.of(wField, hField), 20, true);
        popup.addRow("", List.of(scale, apply), 20, true);
        addDrawableChild(popup);
        popup.show();
    }

    @Override
    public void close() {
        ScreenManager.getInstance().setScreen(parent);
    }

    /**
     * Saves in place when the tab already has a path; otherwise asks for one through Save As.
     */
    private void saveToCurrentPathOrAsk() {
        if (getActivePath() == null) {
            showSaveAsPopup();
            return;
        }
        saveToPath(getActivePath());
    }

    /**
     * The format comes from the lower-cased file extension, and a name without one gets ".png"
     * appended. ImageIO.write returns false when it has no writer for the format, and in that case
     * PNG data is written to the same path. On success the tab adopts the path and its file name.
     * Any exception becomes an error notification and leaves ctx.path unchanged.
     */
    private void saveToPath(Path path) {
        ImageContext ctx = getActiveContext();
        if (path == null || ctx == null || ctx.image == null) return;
        try {
            String name = path.getFileName() != null ? path.getFileName().toString() : path.toString();
            String ext = extensionOf(name);
            if (ext == null) {
                path = Path.of(path + ".png");
                ext = "png";
            }
            boolean ok = ImageIO.write(ctx.image, ext, path.toFile());
            if (!ok && !"png".equalsIgnoreCase(ext)) {
                ImageIO.write(ctx.image, "png", path.toFile());
            }
            ctx.path = path;
            updateActiveTabNameFromContext();
            new Notification("Saved", path.getFileName().toString(), Notification.Type.SUCCESS);
        } catch (Exception e) {
            new Notification("Save Failed", e.getMessage(), Notification.Type.ERROR);
        }
    }

    /**
     * Renames the active tab to its context's file name; tabs without a path keep their name.
     */
    private void updateActiveTabNameFromContext() {
        if (tabsManager == null) return;
        TabsManager.Tab tab = tabsManager.getActiveTab();
        if (tab == null) return;
        ImageContext ctx = tabContexts.get(tab);
        if (ctx == null) return;
        if (ctx.path != null) {
            String name = tabNameForPath(ctx.path);
            if (name != null && !name.isBlank()) {
                tab.setName(name);
            }
        }
    }

    /**
     * Every write to ctx.image must call this. The canvas draws renderImage, which is rebuilt only
     * when this flag is set or when the image size changed.
     */
    private void markImageDirty(ImageContext ctx) {
        if (ctx != null) ctx.imageDirty = true;
    }

    /**
     * Copies the edited image into a fresh renderImage when the context is flagged dirty or the
     * sizes differ, then clears the flag. Many edits within one frame therefore cost a single copy
     * at the next render.
     */
    private void rebuildRenderImageIfDirty(ImageContext ctx) {
        if (ctx == null || ctx.image == null) return;
        if (!ctx.imageDirty && ctx.renderImage != null && ctx.renderImage.getWidth() == ctx.image.getWidth() && ctx.renderImage.getHeight() == ctx.image.getHeight()) {
            return;
        }
        int w = ctx.image.getWidth();
        int h = ctx.image.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] px = ctx.image.getRGB(0, 0, w, h, null, 0, w);
        out.setRGB(0, 0, w, h, px, 0, w);
        ctx.renderImage = out;
        ctx.imageDirty = false;
    }

    /**
     * Returns the lower-cased text after the last dot, or null when there is no dot or the dot
     * ends the name. Example: "Sprite.PNG" gives "png", "archive.tar.gz" gives "gz", and "name."
     * gives null.
     */
    private String extensionOf(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return null;
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.isBlank() ? null : ext;
    }

    private void centerCanvas() {
        ImageContext ctx = getActiveContext();
        centerCanvas(ctx);
    }

    /**
     * Sets the pan to the difference between the view's centre and the image's centre (image
     * origin plus half the image size). Example: a 32x32 image has its centre at (236, 236)
     * because of the 220 pad; with the space at (5, 60) and sized 300x200, the pan becomes (155 -
     * 236, 160 - 236) = (-81, -76).
     */
    private void centerCanvas(ImageContext ctx) {
        if (ctx == null || ctx.space == null || ctx.canvas == null || ctx.image == null) return;
        float cx = ctx.space.getX() + ctx.space.getWidth() / 2.0f;
        float cy = ctx.space.getY() + ctx.space.getHeight() / 2.0f;
        float canvasCenterX = ctx.canvas.imageOriginX() + ctx.image.getWidth() / 2.0f;
        float canvasCenterY = ctx.canvas.imageOriginY() + ctx.image.getHeight() / 2.0f;
        ctx.space.setPan(cx - canvasCenterX, cy - canvasCenterY);
    }

    /**
     * History keeps the shown state on top of its undo stack, so undo returns the state before it;
     * null means there is nothing left to undo.
     */
    private void undo() {
        ImageContext ctx = getActiveContext();
        if (ctx == null) return;
        EditorState state = ctx.history.undo();
        if (state == null) return;
        applyState(ctx, state);
    }

    private void redo() {
        ImageContext ctx = getActiveContext();
        if (ctx == null) return;
        EditorState state = ctx.history.redo();
        if (state == null) return;
        applyState(ctx, state);
    }

    /**
     * getRGB returns a new array and the selection is cloned, so later edits to the context cannot
     * change a stored snapshot.
     */
    private EditorState snapshotState(ImageContext ctx) {
        if (ctx == null || ctx.image == null) return null;
        int w = ctx.image.getWidth();
        int h = ctx.image.getHeight();
        int[] px = ctx.image.getRGB(0, 0, w, h, null, 0, w);
        BitSet sel = ctx.selection != null ? (BitSet) ctx.selection.clone() : new BitSet(w * h);
        return new EditorState(w, h, px, sel);
    }

    /**
     * Replaces ctx.image with a new image built from the snapshot instead of writing into the old
     * one, so a snapshot of a different size (after a rotate or resize) restores cleanly. The
     * selection is cloned so the stored snapshot stays untouched, and the view is centred again
     * only when the size changed.
     */
    private void applyState(ImageContext ctx, EditorState state) {
        if (ctx == null || state == null || state.pixels == null) return;
        int prevW = ctx.image.getWidth();
        int prevH = ctx.image.getHeight();
        BufferedImage out = new BufferedImage(state.width, state.height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, state.width, state.height, state.pixels, 0, state.width);
        ctx.image = out;
        ctx.selection = state.selection != null ? (BitSet) state.selection.clone() : new BitSet(out.getWidth() * out.getHeight());
        markImageDirty(ctx);
        if (ctx.canvas != null) {
            ctx.canvas.setSize(out.getWidth(), out.getHeight());
            ctx.canvas.onSelectionChanged();
        }
        if (prevW != out.getWidth() || prevH != out.getHeight()) {
            centerCanvas(ctx);
        }
    }

    /**
     * Sets every pixel to 0, fully transparent, without regard to the selection, as one undo step.
     */
    private void clearCanvas() {
        ImageContext ctx = getActiveContext();
        if (ctx == null || ctx.image == null) return;
        int w = ctx.image.getWidth();
        int h = ctx.image.getHeight();
        int[] empty = new int[w * h];
        ctx.image.setRGB(0, 0, w, h, empty, 0, w);
        markImageDirty(ctx);
        ctx.history.commit(snapshotState(ctx));
    }

    /**
     * Swaps columns x and w-1-x in place for every x below w/2, so the middle column of an odd
     * width stays put. The selection is not mirrored.
     */
    private void flipHorizontal() {
        ImageContext ctx = getActiveContext();
        if (ctx == null || ctx.image == null) return;
        int w = ctx.image.getWidth();
        int h = ctx.image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w / 2; x++) {
                int a = ctx.image.getRGB(x, y);
                int b = ctx.image.getRGB(w - 1 - x, y);
                ctx.image.setRGB(x, y, b);
                ctx.image.setRGB(w - 1 - x, y, a);
            }
        }
        markImageDirty(ctx);
        ctx.history.commit(snapshotState(ctx));
    }

    /**
     * Swaps rows y and h-1-y in place for every y below h/2, so the middle row of an odd height
     * stays put. The selection is not mirrored.
     */
    private void flipVertical() {
        ImageContext ctx = getActiveContext();
        if (ctx == null || ctx.image == null) return;
        int w = ctx.image.getWidth();
        int h = ctx.image.getHeight();
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w; x++) {
                int a = ctx.image.getRGB(x, y);
                int b = ctx.image.getRGB(x, h - 1 - y);
                ctx.image.setRGB(x, y, b);
                ctx.image.setRGB(x, h - 1 - y, a);
            }
        }
        markImageDirty(ctx);
        ctx.history.commit(snapshotState(ctx));
    }

    /**
     * Rotates clockwise into a new h-by-w image: source (x, y) lands at (h-1-y, x). Example: in a
     * 4x2 image the top-left pixel goes to (1, 0), the top-right corner of the 2x4 result. The
     * selection is reset because its bit indices depend on the old width.
     */
    private void rotate90() {
        ImageContext ctx = getActiveContext();
        if (ctx == null || ctx.image == null) return;
        int w = ctx.image.getWidth();
        int h = ctx.image.getHeight();
        BufferedImage out = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = ctx.image.getRGB(x, y);
                out.setRGB(h - 1 - y, x, c);
            }
        }
        ctx.image = out;
        if (ctx.canvas != null) {
            ctx.canvas.setSize(out.getWidth(), out.getHeight());
        }
        markImageDirty(ctx);
        centerCanvas(ctx);
        ctx.selection = new BitSet(out.getWidth() * out.getHeight());
        ctx.history.commit(snapshotState(ctx));
    }

    /**
     * With scaling, each target pixel copies the nearest lower source pixel: sx = floor(x/newW *
     * srcW). Example: going from 4 to 8 wide, x = 5 maps to floor(2.5) = 2, so every source column
     * appears twice. Without scaling, the old image is cropped or padded at the top left, and new
     * area is transparent. Either way the selection is reset and one undo step is recorded.
     */
    private void resizeCanvas(int newW, int newH, boolean scale) {
        ImageContext ctx = getActiveContext();
        if (ctx == null || ctx.image == null) return;
        BufferedImage out = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
        if (scale) {
            int srcW = ctx.image.getWidth();
            int srcH = ctx.image.getHeight();
            for (int y = 0; y < newH; y++) {
                int sy = (int) Math.floor((double) y / (double) newH * srcH);
                // The clamp keeps the source row inside the image even if floating-point rounding
                // reaches srcH.
                sy = clampInt(sy, 0, srcH - 1);
                for (int x = 0; x < newW; x++) {
                    int sx = (int) Math.floor((double) x / (double) newW * srcW);
                    sx = clampInt(sx, 0, srcW - 1);
                    out.setRGB(x, y, ctx.image.getRGB(sx, sy));
                }
            }
        } else {
            int copyW = Math.min(ctx.image.getWidth(), newW);
            int copyH = Math.min(ctx.image.getHeight(), newH);
            for (int y = 0; y < copyH; y++) {
                for (int x = 0; x < copyW; x++) {
                    out.setRGB(x, y, ctx.image.getRGB(x, y));
                }
            }
        }
        ctx.image = out;
        if (ctx.canvas != null) {
            ctx.canvas.setSize(out.getWidth(), out.getHeight());
        }
        markImageDirty(ctx);
        centerCanvas(ctx);
        ctx.selection = new BitSet(out.getWidth() * out.getHeight());
        ctx.history.commit(snapshotState(ctx));
    }

    /**
     * App id, title and icon that the desktop window layer uses for this editor.
     */
    @Override
    public String getDesktopAppId() {
        return "pixel-editor";
    }

    @Override
    public String getDesktopAppTitle() {
        return "Pixel Editor";
    }

    @Override
    public String getDesktopAppIconPath() {
        return "circle.png";
    }

    /**
     * Lets ColorPreviewButton read a slot's current color at draw time instead of keeping a copy.
     */
    private interface ColorSupplier {
        int get();
    }

    /**
     * The color of the slot chosen by the Primary/Secondary buttons, used when a palette cell
     * stores a color.
     */
    private int getActiveColor() {
        return useSecondary ? secondaryColor : primaryColor;
    }

    /**
     * Scales the slot color's own alpha by brushAlpha/255 using integer division. Example: an
     * opaque primary with brushAlpha 128 gives alpha 128; a primary of alpha 128 with brushAlpha
     * 128 gives 128*128/255 = 64.
     */
    private int brushColor(boolean secondary) {
        int base = secondary ? secondaryColor : primaryColor;
        int a = (base >>> 24) & 0xFF;
        a = (a * brushAlpha) / 255;
        return (base & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Slot 0 is fully transparent. The pencil blends it over pixels and so changes nothing, while
     * fill writes it as is and clears the region.
     */
    private void initPalette() {
        palette[0] = 0x00000000;
        palette[1] = 0xFFFFFFFF;
        palette[2] = 0xFF000000;
        palette[3] = 0xFFFF0000;
        palette[4] = 0xFF00FF00;
        palette[5] = 0xFF0000FF;
        palette[6] = 0xFFFFFF00;
        palette[7] = 0xFFFF00FF;
        palette[8] = 0xFF00FFFF;
        palette[9] = 0xFF7F7F7F;
        palette[10] = 0xFFFF7F00;
        palette[11] = 0xFF7FFF00;
        palette[12] = 0xFF007FFF;
        palette[13] = 0xFF7F00FF;
        palette[14] = 0xFF00FF7F;
        palette[15] = 0xFFFF007F;
    }

    /**
     * FIFO queue of ints used as the breadth-first work lists of flood fill and the wand. Callers
     * keep one queue for x and one for y and always push and pop them in pairs.
     */
    private static final class ArrayDequeInt {
        private final java.util.Deque<Integer> q = new java.util.ArrayDeque<>();

        void add(int v) {
            q.addLast(v);
        }

        int remove() {
            return q.removeFirst();
        }

        boolean isEmpty() {
            return q.isEmpty();
        }
    }

    /**
     * Per-tab state. Rotate, resize and undo/redo replace image rather than changing it in place,
     * so code reads ctx.image each time instead of keeping a reference. The space and canvas stay
     * the same objects for the tab's whole life.
     */
    private final class ImageContext {
        final History history;
        final EditorSpace space;
        /**
         * Null for untitled tabs; set by a successful save.
         */
        Path path;
        BufferedImage image;
        /**
         * Copy of image that the canvas actually draws, refreshed by rebuildRenderImageIfDirty.
         */
        BufferedImage renderImage;
        boolean imageDirty = true;
        /**
         * One bit per pixel at y*width + x. An empty set means no selection, which leaves painting
         * and filling unconfined.
         */
        BitSet selection;
        CanvasWidget canvas;

        private ImageContext(Path path, BufferedImage image, History history, EditorSpace space) {
            this.path = path;
            this.image = image;
            this.history = history;
            this.space = space;
        }
    }

    /**
     * Row-major width*height ARGB pixels. Fully transparent entries are skipped on paste, which
     * keeps the unselected parts of a copied bounding box out of the result.
     */
    private record Clipboard(int width, int height, int[] pixels) {
    }

    /**
     * Two stacks of full snapshots. The top of the undo stack is always the state currently shown;
     * undo moves it to redo and returns the new top, and redo moves it back. Example: after
     * reset(A), commit(B) and commit(C), undo gives B, undo again gives A, a third undo gives
     * null, and redo gives B. Any commit clears the redo stack.
     */
    private static final class History {
        private final int max;
        private final Deque<EditorState> undo = new ArrayDeque<>();
        private final Deque<EditorState> redo = new ArrayDeque<>();

        History(int max) {
            // A capacity below 1 is raised to 1.
            this.max = Math.max(1, max);
        }

        void reset(EditorState initial) {
            undo.clear();
            redo.clear();
            if (initial != null) undo.push(initial);
        }

        void commit(EditorState snapshot) {
            if (snapshot == null) return;
            undo.push(snapshot);
            while (undo.size() > max) undo.removeLast();
            redo.clear();
        }

        EditorState undo() {
            // The last remaining entry is the baseline and is never popped.
            if (undo.size() <= 1) return null;
            redo.push(undo.pop());
            return undo.peek();
        }

        EditorState redo() {
            if (redo.isEmpty()) return null;
            EditorState snap = redo.pop();
            undo.push(snap);
            return snap;
        }
    }

    /**
     * An 8x2 grid of swatches drawn from palette. A left click loads a swatch into the active
     * slot; a right click or Shift-click stores the active color into it.
     */
    private final class PaletteWidget extends AnimatedWidget {
        PaletteWidget() {
            super(0, 0, 260, 50, "");
            setCursorHoverReactive(true);
            animateElevation = false;
            enableHoverColors = false;
            entranceAnimationEnabled = false;
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            int cols = 8;
            int rows = 2;
            // Cell sizes are integers, so any remaining width is left as an empty strip on the
            // right. Example: a width of 260 gives cells 32 wide that cover 256 units.
            int cellW = Math.max(1, getWidth() / cols);
            int cellH = Math.max(1, getHeight() / rows);
            int border = ThemeManager.getColor(ThemeColor.innerBorder);
            int bg = ThemeManager.getColor(ThemeColor.innerBackground);
            ctx.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), bg);
            for (int i = 0; i < palette.length; i++) {
                int cx = i % cols;
                int cy = i / cols;
                int x1 = getX() + cx * cellW;
                int y1 = getY() + cy * cellH;
                int x2 = x1 + cellW;
                int y2 = y1 + cellH;
                ctx.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, palette[i]);
                ctx.fillBorder(x1, y1, x2, y2, 1, border);
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!isMouseOver(mouseX, mouseY)) return false;
            int cols = 8;
            int rows = 2;
            int cellW = Math.max(1, getWidth() / cols);
            int cellH = Math.max(1, getHeight() / rows);
            int localX = (int) mouseX - getX();
            int localY = (int) mouseY - getY();
            // Clamping maps clicks in that leftover strip to the last column. Example: with width
            // 260 and height 50, a click at local (258, 30) gives column 8, clamped to 7, and row
            // 1, so index 15.
            int cx = clampInt(localX / cellW, 0, cols - 1);
            int cy = clampInt(localY / cellH, 0, rows - 1);
            int idx = cy * cols + cx;
            if (idx < 0 || idx >= palette.length) return true;
            // Button 1 is the right button, the same number the canvas uses for the secondary
            // color.
            if (button == 1 || hasShiftDown()) {
                palette[idx] = getActiveColor();
                return true;
            }
            int next = palette[idx];
            if (useSecondary) setSecondaryColor(next);
            else setPrimaryColor(next);
            // The picker is updated only when the slot just changed is also the one the picker is
            // editing.
            if (embeddedColorPicker != null && editingSecondaryColor == useSecondary) {
                embeddedColorPicker.setColor(next);
            }
            return true;
        }
    }

    /**
     * Shows a slot's current color in a small box at the button's right end, read through the
     * supplier at every draw so it never goes stale. A left click makes that slot the one that the
     * palette, the picker and the hex field act on.
     */
    private final class ColorPreviewButton extends IconButton {
        private final ColorSupplier supplier;
        private final boolean secondary;

        private ColorPreviewButton(String label, ColorSupplier supplier, boolean secondary) {
            super(0, 0, 260, 20, label, null);
            this.supplier = supplier;
            this.secondary = secondary;
            this.iconless = true;
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            super.drawContent(ctx, mouseX, mouseY);
            int c = supplier.get();
            // The box is the button height minus 6, inset 3 from the top and 4 from the right; the
            // grey fill leaves a one-unit frame around the color.
            int box = getHeight() - 6;
            int x2 = getX() + getWidth() - 4;
            int x1 = x2 - box;
            int y1 = getY() + 3;
            int y2 = y1 + box;
            ctx.fill(x1, y1, x2, y2, 0xFFBFBFBF);
            ctx.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, c);
        }

        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            if (button != 0) return;
            useSecondary = secondary;
            // Both flags move together so the palette and the picker always act on the same slot
            // after this click.
            editingSecondaryColor = secondary;
            if (embeddedColorPicker != null) {
                embeddedColorPicker.setColor(secondary ? secondaryColor : primaryColor);
            }
            updateHexFieldText();
        }
    }

    // Mouse button 2 (middle) pans the view.
    private static final class EditorSpace extends InfiniteSpaceWidget {
        /**
         * View centre recorded when the pan was last set or drawn. It is NaN until then, so the
         * first draw applies no shift.
         */
        private float panCx = Float.NaN;
        private float panCy = Float.NaN;

        /**
         * Zoom ranges from 1 to 60 screen units per world unit and starts at 12, so a 32-pixel
         * image first spans 384 screen units.
         */
        EditorSpace(int x, int y, int width, int height) {
            super(x, y, width, height);
            this.allowPan = true;
            this.allowZoom = true;
            this.minZoom = 1.0f;
            this.maxZoom = 60.0f;
            this.targetZoomLevel = 12.0f;
            this.zoomLevel = 12.0f;
            this.transparent = true;
        }

        /**
         * Routes a press to HUD widgets first, top-most first, then to world widgets under the
         * pointer in world coordinates. Only if none of them takes it does it start a
         * middle-button pan. The canvas accepts only buttons 0 and 1, so button 2 reaches the pan
         * branch.
         */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!this.isMouseOver(mouseX, mouseY)) return false;
            for (int i = this.hudWidgets.size() - 1; i >= 0; i--) {
                Widget widget = this.hudWidgets.get(i);
                if (widget.mouseClicked(mouseX, mouseY, button)) return true;
            }
            double[] worldMouse = this.screenToWorld(mouseX, mouseY);
            // World coordinates are truncated to ints before being passed on, so the canvas sees
            // whole world units, one per image pixel.
            int worldMouseX = (int) worldMouse[0];
            int worldMouseY = (int) worldMouse[1];
            for (int i = this.worldWidgets.size() - 1; i >= 0; i--) {
                Widget widget = this.worldWidgets.get(i);
                if (widget.isMouseOver(worldMouseX, worldMouseY)) {
                    if (widget.mouseClicked(worldMouseX, worldMouseY, button)) return true;
                }
            }
            if (this.allowPan && button == 2) {
                this.isPanning = true;
                this.isZoomingToMouse = false;
                this.lastPanMouseX = mouseX;
                this.lastPanMouseY = mouseY;
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            // An active pan ends first, so its release is not delivered to the canvas.
            if (this.allowPan && this.isPanning && button == 2) {
                this.isPanning = false;
                return true;
            }
            for (int i = this.hudWidgets.size() - 1; i >= 0; i--) {
                Widget widget = this.hudWidgets.get(i);
                if (widget.mouseReleased(mouseX, mouseY, button)) return true;
            }
            double[] worldMouse = this.screenToWorld(mouseX, mouseY);
            int worldMouseX = (int) worldMouse[0];
            int worldMouseY = (int) worldMouse[1];
            // Releases go to every world widget without a hit test, so a gesture that ends with
            // the pointer off the canvas still finishes and commits.
            for (int i = this.worldWidgets.size() - 1; i >= 0; i--) {
                Widget widget = this.worldWidgets.get(i);
                if (widget.mouseReleased(worldMouseX, worldMouseY, button)) return true;
            }
            return false;
        }

        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            // Panning adds the screen movement divided by the zoom to the target pan, so the
            // content follows the pointer one-to-one. Example: at zoom 12 a 24-unit drag moves the
            // pan by 2 world units.
            if (this.allowPan && this.isPanning && button == 2) {
                double mouseDeltaX = mouseX - this.lastPanMouseX;
                double mouseDeltaY = mouseY - this.lastPanMouseY;
                this.targetPanX += (float) (mouseDeltaX / this.zoomLevel);
                this.targetPanY += (float) (mouseDeltaY / this.zoomLevel);
                this.lastPanMouseX = mouseX;
                this.lastPanMouseY = mouseY;
                return true;
            }
            for (int i = this.hudWidgets.size() - 1; i >= 0; i--) {
                Widget widget = this.hudWidgets.get(i);
                if (widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
            }
            double[] worldMouse = this.screenToWorld(mouseX, mouseY);
            int worldMouseX = (int) worldMouse[0];
            int worldMouseY = (int) worldMouse[1];
            // The previous pointer position is converted as well, to turn the screen delta into a
            // world delta.
            double[] prevWorldMouse = this.screenToWorld(mouseX - deltaX, mouseY - deltaY);
            double worldDeltaX = worldMouseX - prevWorldMouse[0];
            double worldDeltaY = worldMouseY - prevWorldMouse[1];
            // Drags also reach every world widget without a hit test, so a stroke keeps receiving
            // events after the pointer leaves the canvas.
            for (int i = this.worldWidgets.size() - 1; i >= 0; i--) {
                Widget widget = this.worldWidgets.get(i);
                if (widget.mouseDragged(worldMouseX, worldMouseY, button, worldDeltaX, worldDeltaY)) return true;
            }
            return false;
        }

        @Override
        public double[] screenToWorldPublic(double x, double y) {
            return screenToWorld(x, y);
        }

        @Override
        public void setPan(float x, float y) {
            super.setPan(x, y);
            panCx = getX() + getWidth() / 2.0f;
            panCy = getY() + getHeight() / 2.0f;
        }

        // The pan counts from the view's centre: when the view is laid out anew (the side panel opening, a window
        // resize) the pan moves with the centre, so the part of the image that was in the middle stays there.
        @Override
        protected void drawContent(IDrawContext context, int mouseX, int mouseY) {
            float cx = getX() + getWidth() / 2.0f;
            float cy = getY() + getHeight() / 2.0f;
            if (!Float.isNaN(panCx)) {
                panX += cx - panCx;
                targetPanX += cx - panCx;
                panY += cy - panCy;
                targetPanY += cy - panCy;
            }
            panCx = cx;
            panCy = cy;
            super.drawContent(context, mouseX, mouseY);
        }
    }

    // Mouse button 0 paints with the primary color, button 1 with the secondary one.
    private final class CanvasWidget extends Widget {
        /**
         * The tab's context. Methods that also take an IDrawContext parameter named ctx reach this
         * field as this.ctx.
         */
        private final ImageContext ctx;
        private boolean drawing = false;
        /**
         * Set by plot and floodFill only when a pixel really changes. A gesture commits to history
         * only if it is set, so a click that paints the color already there adds no undo step.
         */
        private boolean gestureChanged = false;
        /**
         * Fixed at press time: a press with button 1 uses the secondary color for the whole
         * gesture.
         */
        private boolean gestureSecondary = false;
        /**
         * Last in-image pixel of the current stroke; the next drag point is joined to it with a
         * line.
         */
        private int lastX;
        private int lastY;
        /**
         * Pointer position from the last render, in the coordinates drawHoverCursor also uses;
         * paste targets it.
         */
        private int lastMouseX;
        private int lastMouseY;
        private boolean filling = false;
        /**
         * MIN_VALUE means no fill has run yet in this drag.
         */
        private int lastFillX = Integer.MIN_VALUE;
        private int lastFillY = Integer.MIN_VALUE;
        private boolean selecting = false;
        /**
         * While selecting is true these hold the rectangle being dragged. Otherwise they hold the
         * selection's bounding box from updateSelectionBounds, which copy, lift, rotate and flip
         * read.
         */
        private int selX1, selY1, selX2, selY2;
        private int selectingButton = 0;
        /**
         * A left press inside the selection arms a move. The first real drag lifts the pixels, and
         * Ctrl held at press time makes the lift a copy instead of a cut.
         */
        private boolean pendingSelectionDrag = false;
        private boolean pendingSelectionDuplicate = false;
        private int pendingSelectionX, pendingSelectionY;
        /**
         * A floating selection holds pixels lifted off the image (floatPixels, row-major
         * floatW*floatH) plus a mask of which cells were selected, placed at floatX/floatY in
         * image coordinates. It is drawn over the image until committed or cancelled.
         * floatCutOriginX/Y and floatCutMode remember where a cut came from, so cancel can put the
         * pixels back.
         */
        private boolean floating = false;
        private int floatX, floatY, floatW, floatH;
        private int floatCutOriginX, floatCutOriginY;
        private boolean floatCutMode = false;
        private int[] floatPixels;
        private BitSet floatMask;
        private BufferedImage floatImage;
        private boolean floatImageDirty = false;
        private boolean draggingFloat = false;
        private int dragStartMouseX, dragStartMouseY, dragStartFloatX, dragStartFloatY;
        private boolean previewingShape = false;
        private int shapeX1, shapeY1, shapeX2, shapeY2;
        /**
         * Pixels already brushed in the current gesture; cleared on every press.
         */
        private final BitSet painted = new BitSet();

        /**
         * Starts at the image size; renderWidget adds the margin on the first frame.
         */
        CanvasWidget(ImageContext ctx) {
            super(0, 0, ctx.image.getWidth(), ctx.image.getHeight(), "");
            this.ctx = ctx;
        }

        /**
         * World position of image pixel (0,0): the widget's corner plus the margin.
         */
        private int imageOriginX() {
            return this.getX() + CANVAS_VOID_PAD;
        }

        private int imageOriginY() {
            return this.getY() + CANVAS_VOID_PAD;
        }

        private boolean isInImage(int px, int py) {
            return px >= 0 && py >= 0 && px < ctx.image.getWidth() && py < ctx.image.getHeight();
        }

        /**
         * Draws from bottom to top: checkerboard, image copy, floating pixels, grid, selection
         * outline, shape preview and brush cursor. The widget size is recomputed every frame from
         * the current image, so rotate, resize and undo need no separate resize step.
         */
        @Override
        public void renderWidget(IDrawContext ctx, int mouseX, int mouseY, float delta) {
            this.setSize(this.ctx.image.getWidth() + CANVAS_VOID_PAD * 2, this.ctx.image.getHeight() + CANVAS_VOID_PAD * 2);
            rebuildRenderImageIfDirty(this.ctx);
            this.lastMouseX = mouseX;
            this.lastMouseY = mouseY;

            if (showChecker) {
                // Tiles are 8 image pixels square and are cut short at the right and bottom edges.
                int tile = 8;
                int ox = imageOriginX();
                int oy = imageOriginY();
                for (int yy = 0; yy < this.ctx.image.getHeight(); yy += tile) {
                    for (int xx = 0; xx < this.ctx.image.getWidth(); xx += tile) {
                        int c = checkerColor(xx, yy, tile);
                        int x1 = ox + xx;
                        int y1 = oy + yy;
                        int x2 = ox + Math.min(this.ctx.image.getWidth(), xx + tile);
                        int y2 = oy + Math.min(this.ctx.image.getHeight(), yy + tile);
                        ctx.fill(x1, y1, x2, y2, c);
                    }
                }
            }

            // Falls back to the live image when no render copy exists yet.
            ctx.drawPixelArt(this.ctx.renderImage != null ? this.ctx.renderImage : this.ctx.image, imageOriginX(), imageOriginY(), this.ctx.image.getWidth(), this.ctx.image.getHeight());
            if (floating) {
                rebuildFloatImageIfDirty();
                if (floatImage != null) {
                    ctx.drawPixelArt(floatImage, imageOriginX() + floatX, imageOriginY() + floatY, floatW, floatH);
                }
            }

            // The grid shows only at zoom 6 or more, where every cell is at least 6 screen units
            // wide.
            if (showGrid && this.ctx.space != null && this.ctx.space.getZoomLevel() >= 6.0f) {
                int gridColor = 0x2A000000;
                // fill covers whole world units (image pixels): the lines are drawn at screen scale so they stay thin
                float z = this.ctx.space.getZoomLevel();
                ctx.getMatrices().push();
                ctx.getMatrices().scale(1 / z, 1 / z, 1);
                int ox = imageOriginX();
                int oy = imageOriginY();
                for (int x = 0; x <= this.ctx.image.getWidth(); x++) {
                    // Example at zoom 12: the line before image column 3 sits at screen x
                    // round((220+3)*12) = 2676 and is one unit wide.
                    int sx = Math.round((ox + x) * z);
                    ctx.fill(sx, Math.round(oy * z), sx + 1, Math.round((oy + this.ctx.image.getHeight()) * z), gridColor);
                }
                for (int y = 0; y <= this.ctx.image.getHeight(); y++) {
                    int sy = Math.round((oy + y) * z);
                    ctx.fill(Math.round(ox * z), sy, Math.round((ox + this.ctx.image.getWidth()) * z), sy + 1, gridColor);
                }
                ctx.getMatrices().pop();
            }

            drawSelection(ctx);
            drawShapePreview(ctx);
            drawHoverCursor(ctx, mouseX, mouseY);
        }

        /**
         * Handles only the left (0) and right (1) buttons, and the order of branches matters. Alt
         * picks a color under any tool; the picker and the wand act and stop; a floating selection
         * is committed before any other tool starts; then the select, shape, fill and brush
         * branches each set up their gesture. For most tools a press off the image is consumed
         * without effect.
         */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (button != 0 && button != 1) {
                return false;
            }
            // Each press starts a new gesture, so every pixel may take the brush once again.
            painted.clear();
            // The incoming position is in world units; subtracting the image origin gives the
            // pixel index, which is negative left of or above the image.
            int px = (int) mouseX - imageOriginX();
            int py = (int) mouseY - imageOriginY();
            gestureSecondary = button == 1;
            if (hasAltDown()) {
                if (!isInImage(px, py)) return true;
                int picked = ctx.image.getRGB(px, py);
                if (gestureSecondary) setSecondaryColor(picked);
                else setPrimaryColor(picked);
                return true;
            }
            if (activeTool == Tool.PICKER) {
                if (!isInImage(px, py)) return true;
                int picked = ctx.image.getRGB(px, py);
                if (gestureSecondary) setSecondaryColor(picked);
                else setPrimaryColor(picked);
                return true;
            }
            if (activeTool == Tool.MAGIC_WAND) {
                if (!isInImage(px, py)) return true;
                magicWandSelect(px, py, button, hasShiftDown());
                return true;
            }

            // If part of the float lies off the image it cannot be committed, and the press does
            // nothing rather than paint while pixels still float.
            if (floating && activeTool != Tool.SELECT) {
                if (!canCommitFloatingSelection()) return true;
                commitFloatingSelectionInternal(true);
            }

            if (activeTool == Tool.SELECT) {
                if (floating) {
                    // A press inside the float's rectangle grabs it; a press elsewhere commits it
                    // and continues as a fresh select press.
                    if (isInFloating(px, py)) {
                        beginFloatDrag(px, py);
                        return true;
                    }
                    if (!canCommitFloatingSelection()) return true;
                    commitFloatingSelectionInternal(true);
                }
                // Only the left button starts a move. A right press inside the selection starts a
                // new rectangle, which on release removes area when Shift is held.
                if (button == 0 && isSelectionActive() && isInSelection(px, py)) {
                    pendingSelectionDrag = true;
                    pendingSelectionDuplicate = hasControlDown();
                    pendingSelectionX = px;
                    pendingSelectionY = py;
                    return true;
                }
                pendingSelectionDrag = false;
                selecting = true;
                gestureChanged = false;
                selectingButton = button;
                // The anchor is clamped into the image, so a drag started in the surrounding
                // margin selects from the nearest edge.
                selX1 = selX2 = clampInt(px, 0, ctx.image.getWidth() - 1);
                selY1 = selY2 = clampInt(py, 0, ctx.image.getHeight() - 1);
                return true;
            }
            // The shape starts as a single point at the pressed pixel; the end follows the drag.
            if (isShapeTool(activeTool)) {
                if (!isInImage(px, py)) return true;
                previewingShape = true;
                gestureChanged = false;
                shapeX2 = px;
                shapeX1 = px;
                shapeY2 = py;
                shapeY1 = py;
                return true;
            }
            if (activeTool == Tool.FILL) {
                if (!isInImage(px, py)) return true;
                gestureChanged = false;
                // Continuous mode fills at the press and again along the drag, and commits on
                // release. Single mode commits right away if the fill changed anything.
                if (fillContinuous) {
                    filling = true;
                    lastFillX = Integer.MIN_VALUE;
                    lastFillY = Integer.MIN_VALUE;
                    fillAt(px, py);
                } else {
                    fillAt(px, py);
                    if (gestureChanged) {
                        ctx.history.commit(snapshotState(ctx));
                    }
                }
                return true;
            }

            // Only the pencil and the eraser reach this point. They paint the pressed pixel at
            // once and commit the stroke on release.
            if (!isInImage(px, py)) return true;
            drawing = true;
            gestureChanged = false;
            lastX = px;
            lastY = py;
            applyBrush(px, py);
            return true;
        }

        /**
         * Checks gesture flags in priority order. Each branch also requires the tool that started
         * the gesture, so switching tools in the middle of a drag stops that gesture from
         * continuing.
         */
        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            int px = (int) mouseX - imageOriginX();
            int py = (int) mouseY - imageOriginY();
            if (filling && activeTool == Tool.FILL && (button == 0 || button == 1)) {
                // A fill runs only when the pointer reaches a new in-image pixel, so lingering on
                // one pixel does not fill again.
                if (isInImage(px, py) && (px != lastFillX || py != lastFillY)) {
                    fillAt(px, py);
                }
                return true;
            }
            if (pendingSelectionDrag && activeTool == Tool.SELECT && button == 0) {
                int dx = px - pendingSelectionX;
                int dy = py - pendingSelectionY;
                // The lift waits for the first nonzero movement, so a simple click inside the
                // selection never lifts anything.
                if (dx != 0 || dy != 0) {
                    beginFloatingFromSelection(pendingSelectionDuplicate);
                    beginFloatDrag(pendingSelectionX, pendingSelectionY);
                    pendingSelectionDrag = false;
                    // The clamps let the float's top-left go up to CANVAS_VOID_PAD past the left
                    // or top edge and its far side the same distance past the right or bottom
                    // edge. Example: with an image 32 wide and a float 10 wide, floatX stays
                    // within -220..242.
                    floatX = clampInt(dragStartFloatX + (px - dragStartMouseX), -CANVAS_VOID_PAD, ctx.image.getWidth() + CANVAS_VOID_PAD - floatW);
                    floatY = clampInt(dragStartFloatY + (py - dragStartMouseY), -CANVAS_VOID_PAD, ctx.image.getHeight() + CANVAS_VOID_PAD - floatH);
                    syncSelectionToFloatingBounds();
                    return true;
                }
            }
            if (draggingFloat && floating && activeTool == Tool.SELECT) {
                int dx = px - dragStartMouseX;
                int dy = py - dragStartMouseY;
                floatX = clampInt(dragStartFloatX + dx, -CANVAS_VOID_PAD, ctx.image.getWidth() + CANVAS_VOID_PAD - floatW);
                floatY = clampInt(dragStartFloatY + dy, -CANVAS_VOID_PAD, ctx.image.getHeight() + CANVAS_VOID_PAD - floatH);
                // The selection follows the float on every move, so its outline and bounding box
                // track what is being dragged.
                syncSelectionToFloatingBounds();
                return true;
            }
            // Alt during a drag keeps picking the color under the pointer, into the slot of the
            // button held.
            if (hasAltDown() && (button == 0 || button == 1)) {
                if (px < 0 || py < 0 || px >= ctx.image.getWidth() || py >= ctx.image.getHeight()) return true;
                int picked = ctx.image.getRGB(px, py);
                if (button == 1) setSecondaryColor(picked);
                else setPrimaryColor(picked);
                return true;
            }
            if (selecting && activeTool == Tool.SELECT) {
                selX2 = clampInt(px, 0, ctx.image.getWidth() - 1);
                selY2 = clampInt(py, 0, ctx.image.getHeight() - 1);
                return true;
            }
            if (previewingShape && isShapeTool(activeTool)) {
                shapeX2 = clampInt(px, 0, ctx.image.getWidth() - 1);
                shapeY2 = clampInt(py, 0, ctx.image.getHeight() - 1);
                return true;
            }
            // A drag that has left the image neither paints nor moves lastX/lastY, so when the
            // pointer comes back the line is drawn from the last in-image pixel.
            if (!drawing || (button != 0 && button != 1)) return false;
            if (!isInImage(px, py)) return true;
            drawStroke(lastX, lastY, px, py);
            lastX = px;
            lastY = py;
            return true;
        }

        /**
         * Ends whichever gesture is active and records it. Continuous fills and brush strokes
         * commit once if anything changed, a float drag commits the float, a dragged rectangle
         * becomes the selection, and a shape is drawn.
         */
        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            if (filling && activeTool == Tool.FILL) {
                filling = false;
                if (gestureChanged) {
                    ctx.history.commit(snapshotState(ctx));
                }
                return true;
            }
            if (draggingFloat && floating && activeTool == Tool.SELECT) {
                draggingFloat = false;
                // If part of the float is off the image the commit is refused, and the pixels stay
                // floating until they are moved back or cancelled.
                commitFloatingSelectionInternal(false);
                return true;
            }
            // A press inside the selection that is released without moving leaves the selection as
            // it was.
            if (pendingSelectionDrag && activeTool == Tool.SELECT) {
                pendingSelectionDrag = false;
                return true;
            }
            if (selecting && activeTool == Tool.SELECT) {
                selecting = false;
                applySelectionFromDrag(selectingButton, hasShiftDown());
                return true;
            }
            if (previewingShape && isShapeTool(activeTool)) {
                previewingShape = false;
                commitShape();
                return true;
            }
            if (drawing) {
                drawing = false;
                if (gestureChanged) {
                    ctx.history.commit(snapshotState(ctx));
                }
                return true;
            }
            return false;
        }

        /**
         * Orders both corners and clamps them into the image, so the rectangle can be read as
         * left/top to right/bottom.
         */
        private void normalizeSelection() {
            int x1 = Math.min(selX1, selX2);
            int x2 = Math.max(selX1, selX2);
            int y1 = Math.min(selY1, selY2);
            int y2 = Math.max(selY1, selY2);
            selX1 = clampInt(x1, 0, ctx.image.getWidth() - 1);
            selX2 = clampInt(x2, 0, ctx.image.getWidth() - 1);
            selY1 = clampInt(y1, 0, ctx.image.getHeight() - 1);
            selY2 = clampInt(y2, 0, ctx.image.getHeight() - 1);
        }

        /**
         * Turns the dragged rectangle, both ends inclusive, into a mask and applies it with the
         * button and Shift state from the release.
         */
        private void applySelectionFromDrag(int button, boolean shift) {
            normalizeSelection();
            int left = Math.min(selX1, selX2);
            int right = Math.max(selX1, selX2);
            int top = Math.min(selY1, selY2);
            int bottom = Math.max(selY1, selY2);
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            left = clampInt(left, 0, w - 1);
            right = clampInt(right, 0, w - 1);
            top = clampInt(top, 0, h - 1);
            bottom = clampInt(bottom, 0, h - 1);
            BitSet rect = rectMask(left, top, right, bottom);
            applySelectionMask(rect, button, shift);
        }

        /**
         * Sets the inclusive rectangle row by row using BitSet ranges, whose upper bound is
         * exclusive. Example: with width 10, row 2 and x from 3 to 5, bits 23, 24 and 25 are set.
         */
        private BitSet rectMask(int left, int top, int right, int bottom) {
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            BitSet bits = new BitSet(w * h);
            int x1 = clampInt(Math.min(left, right), 0, w - 1);
            int x2 = clampInt(Math.max(left, right), 0, w - 1);
            int y1 = clampInt(Math.min(top, bottom), 0, h - 1);
            int y2 = clampInt(Math.max(top, bottom), 0, h - 1);
            for (int y = y1; y <= y2; y++) {
                int from = y * w + x1;
                int to = y * w + x2 + 1;
                bits.set(from, to);
            }
            return bits;
        }

        /**
         * Shift with the left button adds the mask, Shift with the right button removes it, and no
         * Shift replaces the selection. An undo step is always recorded, since each snapshot
         * includes the selection.
         */
        private void applySelectionMask(BitSet mask, int button, boolean shift) {
            ensureSelectionCapacity();
            if (mask == null) return;
            if (shift) {
                if (button == 1) {
                    ctx.selection.andNot(mask);
                } else {
                    ctx.selection.or(mask);
                }
            } else {
                ctx.selection.clear();
                ctx.selection.or(mask);
            }
            updateSelectionBounds();
            ctx.history.commit(snapshotState(ctx));
        }

        /**
         * Runs a fill unless the pixel is the one filled last in this drag; the pixel is
         * remembered even when the fill changes nothing.
         */
        private void fillAt(int px, int py) {
            if (px == lastFillX && py == lastFillY) return;
            lastFillX = px;
            lastFillY = py;
            floodFill(px, py, brushColor(gestureSecondary));
        }

        private void magicWandSelect(int px, int py, int button, boolean shift) {
            BitSet mask = wandContiguous ? wandMaskContiguous(px, py) : wandMaskGlobal(px, py);
            applySelectionMask(mask, button, shift);
        }

        /**
         * Selects every pixel whose ARGB value exactly equals the clicked one, anywhere in the
         * image.
         */
        private BitSet wandMaskGlobal(int px, int py) {
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            int target = ctx.image.getRGB(px, py);
            BitSet bits = new BitSet(w * h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (ctx.image.getRGB(x, y) == target) {
                        bits.set(y * w + x);
                    }
                }
            }
            return bits;
        }

        /**
         * Breadth-first search over the four neighbours of each pixel, starting from the clicked
         * one and keeping only pixels of exactly its color. Bounds and the visited flag are
         * checked when a position is taken from the queue, so a neighbour may be queued more than
         * once but is processed once.
         */
        private BitSet wandMaskContiguous(int startX, int startY) {
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            int target = ctx.image.getRGB(startX, startY);
            BitSet out = new BitSet(w * h);
            boolean[] visited = new boolean[w * h];
            ArrayDequeInt qx = new ArrayDequeInt();
            ArrayDequeInt qy = new ArrayDequeInt();
            qx.add(startX);
            qy.add(startY);
            while (!qx.isEmpty()) {
                int x = qx.remove();
                int y = qy.remove();
                if (x < 0 || y < 0 || x >= w || y >= h) continue;
                int idx = y * w + x;
                if (visited[idx]) continue;
                visited[idx] = true;
                if (ctx.image.getRGB(x, y) != target) continue;
                out.set(idx);
                qx.add(x + 1);
                qy.add(y);
                qx.add(x - 1);
                qy.add(y);
                qx.add(x);
                qy.add(y + 1);
                qx.add(x);
                qy.add(y - 1);
            }
            return out;
        }

        private boolean isShapeTool(Tool tool) {
            return tool == Tool.LINE || tool == Tool.RECT || tool == Tool.RECT_FILL || tool == Tool.CIRCLE || tool == Tool.CIRCLE_FILL;
        }

        /**
         * Applies the same Shift constraint as the preview and then draws the shape with the
         * brush, so mirror, selection and brush size all apply. The shape is one undo step,
         * recorded only if any pixel changed.
         */
        private void commitShape() {
            int x1 = shapeX1;
            int y1 = shapeY1;
            int x2 = shapeX2;
            int y2 = shapeY2;
            if (hasShiftDown()) {
                int[] end = constrainShapeEnd(x1, y1, x2, y2, activeTool);
                x2 = end[0];
                y2 = end[1];
            }
            if (activeTool == Tool.LINE) {
                drawLine(x1, y1, x2, y2);
            } else if (activeTool == Tool.RECT || activeTool == Tool.RECT_FILL) {
                drawRect(x1, y1, x2, y2, activeTool == Tool.RECT_FILL);
            } else if (activeTool == Tool.CIRCLE || activeTool == Tool.CIRCLE_FILL) {
                drawCircle(x1, y1, x2, y2, activeTool == Tool.CIRCLE_FILL);
            }
            if (gestureChanged) {
                ctx.history.commit(snapshotState(ctx));
            }
        }

        /**
         * Rectangles and circles become squares whose side is the larger of |dx| and |dy|,
         * extended in the drag's direction. Lines snap horizontal when |dx| >= 2|dy|, vertical
         * when |dy| >= 2|dx|, and to 45 degrees otherwise. Example from (10,10): an end of (20,13)
         * becomes (20,10), and (20,16) becomes (20,20). Results are clamped to the image, which
         * can cut a square short.
         */
        private int[] constrainShapeEnd(int x1, int y1, int x2, int y2, Tool tool) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            int sx = Integer.signum(dx);
            int sy = Integer.signum(dy);
            if (tool == Tool.RECT || tool == Tool.RECT_FILL || tool == Tool.CIRCLE || tool == Tool.CIRCLE_FILL) {
                int s = Math.max(adx, ady);
                return new int[]{clampInt(x1 + sx * s, 0, ctx.image.getWidth() - 1), clampInt(y1 + sy * s, 0, ctx.image.getHeight() - 1)};
            }
            if (tool == Tool.LINE) {
                if (adx >= ady * 2) {
                    return new int[]{clampInt(x2, 0, ctx.image.getWidth() - 1), clampInt(y1, 0, ctx.image.getHeight() - 1)};
                }
                if (ady >= adx * 2) {
                    return new int[]{clampInt(x1, 0, ctx.image.getWidth() - 1), clampInt(y2, 0, ctx.image.getHeight() - 1)};
                }
                int s = Math.max(adx, ady);
                return new int[]{clampInt(x1 + sx * s, 0, ctx.image.getWidth() - 1), clampInt(y1 + sy * s, 0, ctx.image.getHeight() - 1)};
            }
            return new int[]{clampInt(x2, 0, ctx.image.getWidth() - 1), clampInt(y2, 0, ctx.image.getHeight() - 1)};
        }

        /**
         * Joins successive drag points so a fast drag leaves no gaps between mouse events.
         */
        private void drawStroke(int x1, int y1, int x2, int y2) {
            drawLine(x1, y1, x2, y2);
        }

        /**
         * Bresenham's line steps one pixel at a time from start to end, both included, moving in
         * x, y or both according to the running error. Example: (0,0) to (3,1) brushes (0,0),
         * (1,0), (2,1) and (3,1).
         */
        private void drawLine(int x1, int y1, int x2, int y2) {
            int dx = Math.abs(x2 - x1);
            int dy = Math.abs(y2 - y1);
            int sx = x1 < x2 ? 1 : -1;
            int sy = y1 < y2 ? 1 : -1;
            int err = dx - dy;
            int x = x1;
            int y = y1;
            while (true) {
                applyBrush(x, y);
                if (x == x2 && y == y2) break;
                int e2 = 2 * err;
                if (e2 > -dy) {
                    err -= dy;
                    x += sx;
                }
                if (e2 < dx) {
                    err += dx;
                    y += sy;
                }
            }
        }

        /**
         * Corners are included in both the row and the column loops; painted keeps them from being
         * blended twice.
         */
        private void drawRect(int x1, int y1, int x2, int y2, boolean fill) {
            int left = Math.min(x1, x2);
            int right = Math.max(x1, x2);
            int top = Math.min(y1, y2);
            int bottom = Math.max(y1, y2);
            if (fill) {
                for (int y = top; y <= bottom; y++) {
                    for (int x = left; x <= right; x++) {
                        applyBrush(x, y);
                    }
                }
                return;
            }
            for (int x = left; x <= right; x++) {
                applyBrush(x, top);
                applyBrush(x, bottom);
            }
            for (int y = top; y <= bottom; y++) {
                applyBrush(left, y);
                applyBrush(right, y);
            }
        }

        /**
         * Draws an ellipse inscribed in the box with semi-axes a and b (each at least 1) centred
         * at (left + a, top + b). The outline is scanned by columns and then by rows, so steep and
         * flat parts both stay gap-free. Example for box (0,0)-(4,2): the columns give (0,1),
         * (1,0), (1,2), (2,0), (2,2), (3,0), (3,2) and (4,1); the rows add nothing new.
         */
        private void drawCircle(int x1, int y1, int x2, int y2, boolean fill) {
            int left = Math.min(x1, x2);
            int right = Math.max(x1, x2);
            int top = Math.min(y1, y2);
            int bottom = Math.max(y1, y2);
            // A zero-size box draws a single brush stamp.
            if (left == right && top == bottom) {
                applyBrush(left, top);
                return;
            }
            double a = Math.max(1.0, (right - left) / 2.0);
            double b = Math.max(1.0, (bottom - top) / 2.0);
            double cx = left + a;
            double cy = top + b;
            if (fill) {
                for (int x = left; x <= right; x++) {
                    double nx = (x - cx) / a;
                    double t = 1.0 - nx * nx;
                    if (t < 0) continue;
                    int dy = (int) Math.round(b * Math.sqrt(t));
                    int yTop = (int) Math.round(cy - dy);
                    int yBottom = (int) Math.round(cy + dy);
                    for (int y = yTop; y <= yBottom; y++) {
                        applyBrush(x, y);
                    }
                }
                return;
            }
            for (int x = left; x <= right; x++) {
                double nx = (x - cx) / a;
                double t = 1.0 - nx * nx;
                if (t < 0) continue;
                int dy = (int) Math.round(b * Math.sqrt(t));
                int yTop = (int) Math.round(cy - dy);
                int yBottom = (int) Math.round(cy + dy);
                applyBrush(x, yTop);
                applyBrush(x, yBottom);
            }
            for (int y = top; y <= bottom; y++) {
                double ny = (y - cy) / b;
                double t = 1.0 - ny * ny;
                if (t < 0) continue;
                int dx = (int) Math.round(a * Math.sqrt(t));
                int xLeft = (int) Math.round(cx - dx);
                int xRight = (int) Math.round(cx + dx);
                applyBrush(xLeft, y);
                applyBrush(xRight, y);
            }
        }

        /**
         * Stamps a square footprint brushSize wide. For even sizes the extra row and column go
         * right and down. Example: size 4 gives half = 1 and offsets -1..2.
         */
        private void applyBrush(int px, int py) {
            int half = Math.max(0, (brushSize - 1) / 2);
            for (int by = -half; by < brushSize - half; by++) {
                for (int bx = -half; bx < brushSize - half; bx++) {
                    putPixel(px + bx, py + by);
                }
            }
        }

        /**
         * Example: with mirrorX on a 32-wide image, pixel 5 also plots pixel 26. On an odd width
         * the middle column mirrors onto itself, and painted stops the second blend.
         */
        private void putPixel(int px, int py) {
            plot(px, py);
            if (mirrorX) plot(ctx.image.getWidth() - 1 - px, py);
            if (mirrorY) plot(px, ctx.image.getHeight() - 1 - py);
            if (mirrorX && mirrorY) plot(ctx.image.getWidth() - 1 - px, ctx.image.getHeight() - 1 - py);
        }

        // A pixel takes the brush once per gesture, so a stroke or shape with alpha does not darken where it overlaps itself
        private void plot(int px, int py) {
            // Pixels off the image are skipped, which lets brushes and shapes hang over the edges.
            if (px < 0 || py < 0 || px >= ctx.image.getWidth() || py >= ctx.image.getHeight()) return;
            // An active selection confines painting; without one, the whole image can be painted.
            if (isSelectionActive() && !isInSelection(px, py)) return;
            int idx = py * ctx.image.getWidth() + px;
            if (painted.get(idx)) return;
            painted.set(idx);
            // The eraser writes full transparency directly; other tools blend the brush color over
            // the pixel, so a translucent pencil tints rather than replaces.
            int src = activeTool == Tool.ERASER ? 0x00000000 : brushColor(gestureSecondary);
            int dst = ctx.image.getRGB(px, py);
            int out = activeTool == Tool.ERASER ? src : blendOver(dst, src);
            if (dst != out) {
                ctx.image.setRGB(px, py, out);
                gestureChanged = true;
                markImageDirty(ctx);
            }
        }

        /**
         * Replaces the four-connected region of pixels that exactly match the start color with
         * fillColor, written as is without blending, and stays inside the selection if there is
         * one. Returns at once when the start is off the image, outside the selection, or already
         * fillColor, where there is nothing to change.
         */
        private void floodFill(int startX, int startY, int fillColor) {
            if (startX < 0 || startY < 0 || startX >= ctx.image.getWidth() || startY >= ctx.image.getHeight()) {
                return;
            }
            if (isSelectionActive() && !isInSelection(startX, startY)) {
                return;
            }
            int target = ctx.image.getRGB(startX, startY);
            if (target == fillColor) return;
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            boolean[] visited = new boolean[w * h];
            ArrayDequeInt qx = new ArrayDequeInt();
            ArrayDequeInt qy = new ArrayDequeInt();
            qx.add(startX);
            qy.add(startY);
            while (!qx.isEmpty()) {
                int x = qx.remove();
                int y = qy.remove();
                if (x < 0 || y < 0 || x >= w || y >= h) continue;
                if (isSelectionActive() && !isInSelection(x, y)) continue;
                int idx = y * w + x;
                if (visited[idx]) continue;
                visited[idx] = true;
                if (ctx.image.getRGB(x, y) != target) continue;
                ctx.image.setRGB(x, y, fillColor);
                gestureChanged = true;
                markImageDirty(ctx);
                qx.add(x + 1);
                qy.add(y);
                qx.add(x - 1);
                qy.add(y);
                qx.add(x);
                qy.add(y + 1);
                qx.add(x);
                qy.add(y - 1);
            }
        }

        /**
         * While floating, the outline follows the float mask at the float's position; otherwise it
         * follows the stored selection. A rectangle being dragged is drawn on top as a plain
         * border.
         */
        private void drawSelection(IDrawContext ctx) {
            int w = this.ctx.image.getWidth();
            int h = this.ctx.image.getHeight();
            int ox = imageOriginX();
            int oy = imageOriginY();
            if (floating) {
                drawInvertedMaskOutline(ctx, floatMask, floatW, floatH, ox + floatX, oy + floatY);
            } else if (this.ctx.selection != null && !this.ctx.selection.isEmpty()) {
                drawInvertedMaskOutline(ctx, this.ctx.selection, w, h, ox, oy);
            }
            if (selecting) {
                int x1 = clampInt(Math.min(selX1, selX2), 0, w - 1);
                int x2 = clampInt(Math.max(selX1, selX2), 0, w - 1);
                int y1 = clampInt(Math.min(selY1, selY2), 0, h - 1);
                int y2 = clampInt(Math.max(selY1, selY2), 0, h - 1);
                drawInvertedBorder(ctx, ox + x1, oy + y1, ox + x2 + 1, oy + y2 + 1);
            }
        }

        /**
         * Four strips one unit wide. The side strips stop short of the top and bottom rows, so
         * each corner unit is inverted once, since inverting twice would restore it.
         */
        private void drawInvertedBorder(IDrawContext ctx, int x1, int y1, int x2, int y2) {
            if (x2 <= x1 || y2 <= y1) return;
            ctx.drawInvertedRect(x1, y1, x2, y1 + 1);
            ctx.drawInvertedRect(x1, y2 - 1, x2, y2);
            ctx.drawInvertedRect(x1, y1 + 1, x1 + 1, y2 - 1);
            ctx.drawInvertedRect(x2 - 1, y1 + 1, x2, y2 - 1);
        }

        /**
         * Inverts each mask pixel that lies on the mask's edge or touches an unselected neighbour,
         * which keeps the outline visible on any color. The cost grows with the number of selected
         * pixels.
         */
        private void drawInvertedMaskOutline(IDrawContext ctx, BitSet mask, int w, int h, int ox, int oy) {
            if (mask == null || mask.isEmpty() || w <= 0 || h <= 0) return;
            for (int idx = mask.nextSetBit(0); idx >= 0; idx = mask.nextSetBit(idx + 1)) {
                int x = idx % w;
                int y = idx / w;
                if (x < 0 || y < 0 || x >= w || y >= h) continue;
                if (isBorderPixel(mask, w, h, x, y)) {
                    ctx.drawInvertedRect(ox + x, oy + y, ox + x + 1, oy + y + 1);
                }
            }
        }

        /**
         * Does nothing, not even a commit, when the selection is already empty.
         */
        private void clearSelection(boolean commit) {
            selecting = false;
            pendingSelectionDrag = false;
            if (ctx.selection != null) {
                if (ctx.selection.isEmpty()) return;
                ctx.selection.clear();
            }
            selX1 = selY1 = selX2 = selY2 = 0;
            if (commit) {
                ctx.history.commit(snapshotState(ctx));
            }
        }

        /**
         * Returns false while pixels float, so Escape's cancel step runs before this one.
         */
        private boolean clearSelectionIfAny() {
            if (floating) return false;
            if (!isSelectionActive()) return false;
            clearSelection(true);
            return true;
        }

        /**
         * False while a new rectangle is being dragged; otherwise true whenever any bit is set.
         */
        private boolean isSelectionActive() {
            return !selecting && ctx.selection != null && !ctx.selection.isEmpty();
        }

        private boolean isInSelection(int x, int y) {
            if (!isSelectionActive()) return false;
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            if (x < 0 || y < 0 || x >= w || y >= h) return false;
            return ctx.selection.get(y * w + x);
        }

        /**
         * Sets every bit and records an undo step.
         */
        private void selectAll() {
            selecting = false;
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            ensureSelectionCapacity();
            ctx.selection.set(0, w * h);
            selX1 = 0;
            selY1 = 0;
            selX2 = Math.max(0, w - 1);
            selY2 = Math.max(0, h - 1);
            ctx.history.commit(snapshotState(ctx));
        }

        private void onSelectionChanged() {
            updateSelectionBounds();
        }

        /**
         * Creates a selection only when there is none. BitSet grows as needed, so an existing one
         * is kept as it is.
         */
        private void ensureSelectionCapacity() {
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            if (ctx.selection == null) {
                ctx.selection = new BitSet(w * h);
            }
        }

        /**
         * Scans the set bits for the bounding box that copy, lift, rotate and flip use. An empty
         * selection yields (0,0)-(0,0).
         */
        private void updateSelectionBounds() {
            if (ctx.selection == null || ctx.selection.isEmpty()) {
                selX1 = 0;
                selY1 = 0;
                selX2 = 0;
                selY2 = 0;
                return;
            }
            int w = ctx.image.getWidth();
            int h = ctx.image.getHeight();
            int minX = w;
            int minY = h;
            int maxX = 0;
            int maxY = 0;
            for (int idx = ctx.selection.nextSetBit(0); idx >= 0; idx = ctx.selection.nextSetBit(idx + 1)) {
                int x = idx % w;
                int y = idx / w;
                if (x < minX) minX = x;
                if (y < minY) minY = y;
                if (x > maxX) maxX = x;
                if (y > maxY) maxY = y;
            }
            selX1 = clampInt(minX, 0, w - 1);
            selY1 = clampInt(minY, 0, h - 1);
            selX2 = clampInt(maxX, 0, w - 1);
            selY2 = clampInt(maxY, 0, h - 1);
        }

        /**
         * Pixels on the image edge count as border first, which also keeps the neighbour indices
         * below inside their own row and inside the mask.
         */
        private boolean isBorderPixel(BitSet mask, int w, int h, int x, int y) {
            if (mask == null) return false;
            if (x < 0 || y < 0 || x >= w || y >= h) return false;
            int idx = y * w + x;
            if (!mask.get(idx)) return false;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) return true;
            return !mask.get(idx - 1) || !mask.get(idx + 1) || !mask.get(idx - w) || !mask.get(idx + w)
                    || !mask.get(idx - w - 1) || !mask.get(idx - w + 1) || !mask.get(idx + w - 1) || !mask.get(idx + w + 1);
        }

        private boolean isInFloating(int x, int y) {
            return floating && x >= floatX && y >= floatY && x < floatX + floatW && y < floatY + floatH;
        }

        /**
         * Records the press point and the float's position then; drags move the float by the
         * pointer's offset from that point.
         */
        private void beginFloatDrag(int mousePx, int mousePy) {
            draggingFloat = true;
            dragStartMouseX = mousePx;
            dragStartMouseY = mousePy;
            dragStartFloatX = floatX;
            dragStartFloatY = floatY;
        }

        private void syncSelectionToFloatingBounds() {
            updateSelectionFromFloatMask(floatX, floatY);
            updateSelectionBounds();
        }

        /**
         * Builds the float's drawable image from floatPixels when it is flagged dirty or the sizes
         * changed, for example after a rotation.
         */
        private void rebuildFloatImageIfDirty() {
            if (!floating || floatPixels == null || floatW <= 0 || floatH <= 0) return;
            if (!floatImageDirty && floatImage != null && floatImage.getWidth() == floatW && floatImage.getHeight() == floatH) {
                return;
            }
            BufferedImage out = new BufferedImage(floatW, floatH, BufferedImage.TYPE_INT_ARGB);
            out.setRGB(0, 0, floatW, floatH, floatPixels, 0, floatW);
            floatImage = out;
            floatImageDirty = false;
        }

        /**
         * Lifts the selected pixels inside the selection's bounding box into the float buffer;
         * unselected cells stay 0 and out of the mask. In cut mode the source pixels are cleared,
         * together with the selection, before the selection is rebuilt from the mask at the same
         * spot. In duplicate mode the image is left unchanged. No undo step is recorded here; the
         * commit on release records one.
         */
        private void beginFloatingFromSelection(boolean duplicate) {
            int left = Math.min(selX1, selX2);
            int right = Math.max(selX1, selX2);
            int top = Math.min(selY1, selY2);
            int bottom = Math.max(selY1, selY2);
            left = clampInt(left, 0, ctx.image.getWidth() - 1);
            right = clampInt(right, 0, ctx.image.getWidth() - 1);
            top = clampInt(top, 0, ctx.image.getHeight() - 1);
            bottom = clampInt(bottom, 0, ctx.image.getHeight() - 1);
            int w = Math.max(1, right - left + 1);
            int h = Math.max(1, bottom - top + 1);
            int[] px = new int[w * h];
            BitSet mask = new BitSet(w * h);
            ensureSelectionCapacity();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int imgX = left + x;
                    int imgY = top + y;
                    if (!isInSelection(imgX, imgY)) continue;
                    int idx = y * w + x;
                    mask.set(idx);
                    px[idx] = ctx.image.getRGB(imgX, imgY);
                }
            }
            floating = true;
            floatX = left;
            floatY = top;
            floatW = w;
            floatH = h;
            floatPixels = px;
            floatMask = mask;
            floatImageDirty = true;
            floatCutOriginX = left;
            floatCutOriginY = top;
            floatCutMode = !duplicate;
            if (!duplicate) {
                clearSelectedPixelsInBounds(left, top, w, h);
                markImageDirty(ctx);
            }
            updateSelectionFromFloatMask(floatX, floatY);
            updateSelectionBounds();
        }

        private void clearRectOnImage(int left, int top, int w, int h) {
            int maxX = ctx.image.getWidth();
            int maxY = ctx.image.getHeight();
            for (int y = 0; y < h; y++) {
                int yy = top + y;
                if (yy < 0 || yy >= maxY) continue;
                for (int x = 0; x < w; x++) {
                    int xx = left + x;
                    if (xx < 0 || xx >= maxX) continue;
                    ctx.image.setRGB(xx, yy, 0x00000000);
                }
            }
        }

        /**
         * Copies a w*h buffer onto the image at (left, top), skipping targets off the image. With
         * writeTransparent false, pixels of alpha 0 leave the image unchanged. No blending happens
         * in either case.
         */
        private void blitPixelsToImage(int left, int top, int w, int h, int[] pixels, boolean writeTransparent) {
            if (pixels == null) return;
            int maxX = ctx.image.getWidth();
            int maxY = ctx.image.getHeight();
            for (int y = 0; y < h; y++) {
                int yy = top + y;
                if (yy < 0 || yy >= maxY) continue;
                for (int x = 0; x < w; x++) {
                    int xx = left + x;
                    if (xx < 0 || xx >= maxX) continue;
                    int src = pixels[y * w + x];
                    if (!writeTransparent && ((src >>> 24) & 0xFF) == 0) continue;
                    ctx.image.setRGB(xx, yy, src);
                }
            }
        }

        /**
         * Like blitPixelsToImage but writes only cells set in the mask; with writeTransparent true
         * even fully transparent masked cells overwrite the image.
         */
        private void blitMaskedPixelsToImage(int left, int top, int w, int h, int[] pixels, BitSet mask, boolean writeTransparent) {
            if (pixels == null || mask == null) return;
            int maxX = ctx.image.getWidth();
            int maxY = ctx.image.getHeight();
            for (int y = 0; y < h; y++) {
                int yy = top + y;
                if (yy < 0 || yy >= maxY) continue;
                for (int x = 0; x < w; x++) {
                    int localIdx = y * w + x;
                    if (!mask.get(localIdx)) continue;
                    int xx = left + x;
                    if (xx < 0 || xx >= maxX) continue;
                    int src = pixels[localIdx];
                    if (!writeTransparent && ((src >>> 24) & 0xFF) == 0) continue;
                    ctx.image.setRGB(xx, yy, src);
                }
            }
        }

        /**
         * Clears the selected pixels inside the given box and then empties the whole selection.
         */
        private void clearSelectedPixelsInBounds(int left, int top, int w, int h) {
            if (ctx.selection == null || ctx.selection.isEmpty()) return;
            int maxX = ctx.image.getWidth();
            int maxY = ctx.image.getHeight();
            for (int y = 0; y < h; y++) {
                int yy = top + y;
                if (yy < 0 || yy >= maxY) continue;
                for (int x = 0; x < w; x++) {
                    int xx = left + x;
                    if (xx < 0 || xx >= maxX) continue;
                    if (!isInSelection(xx, yy)) continue;
                    ctx.image.setRGB(xx, yy, 0x00000000);
                }
            }
            ctx.selection.clear();
        }

        /**
         * Clears every selected pixel to transparent and leaves the selection bits set.
         */
        private void clearSelectedPixelsKeepSelection() {
            if (ctx.selection == null || ctx.selection.isEmpty()) return;
            int imgW = ctx.image.getWidth();
            int imgH = ctx.image.getHeight();
            for (int idx = ctx.selection.nextSetBit(0); idx >= 0; idx = ctx.selection.nextSetBit(idx + 1)) {
                int x = idx % imgW;
                int y = idx / imgW;
                if (x < 0 || y < 0 || x >= imgW || y >= imgH) continue;
                ctx.image.setRGB(x, y, 0x00000000);
            }
        }

        /**
         * Rebuilds the image selection from the float mask placed at (x, y). Cells that would fall
         * off the image are left out.
         */
        private void updateSelectionFromFloatMask(int x, int y) {
            ensureSelectionCapacity();
            ctx.selection.clear();
            if (floatMask == null || floatMask.isEmpty()) return;
            int imgW = ctx.image.getWidth();
            int imgH = ctx.image.getHeight();
            for (int idx = floatMask.nextSetBit(0); idx >= 0; idx = floatMask.nextSetBit(idx + 1)) {
                int lx = idx % floatW;
                int ly = idx / floatW;
                int xx = x + lx;
                int yy = y + ly;
                if (xx < 0 || yy < 0 || xx >= imgW || yy >= imgH) continue;
                ctx.selection.set(yy * imgW + xx);
            }
        }

        /**
         * Returns true only when a float existed and could be written; Enter uses this.
         */
        private boolean commitFloatingSelection() {
            if (!floating) return false;
            if (!canCommitFloatingSelection()) return false;
            commitFloatingSelectionInternal(false);
            return true;
        }

        /**
         * Writes the float's non-transparent pixels onto the image without blending and drops the
         * float, leaving the selection in the float's shape where it landed. An undo step is
         * recorded whenever float pixels existed, which makes a whole move one step.
         */
        private void commitFloatingSelectionInternal(boolean commitIfNoChange) {
            if (!floating) return;
            if (!canCommitFloatingSelection()) return;
            boolean changes = floatCutMode;
            if (floatPixels != null && floatW > 0 && floatH > 0) {
                blitPixelsToImage(floatX, floatY, floatW, floatH, floatPixels, false);
                changes = true;
            }
            markImageDirty(ctx);
            floating = false;
            draggingFloat = false;
            floatCutMode = false;
            floatPixels = null;
            floatMask = null;
            floatImage = null;
            floatImageDirty = false;
            if (changes || commitIfNoChange) {
                ctx.history.commit(snapshotState(ctx));
            }
        }

        /**
         * False when any masked cell of the float would land off the image. Example: with floatX
         * at -3 and the mask's first column set, xx = -3, so the float stays.
         */
        private boolean canCommitFloatingSelection() {
            if (!floating) return false;
            if (floatPixels == null || floatW <= 0 || floatH <= 0) return true;
            if (floatMask == null || floatMask.isEmpty()) return true;
            int imgW = ctx.image.getWidth();
            int imgH = ctx.image.getHeight();
            for (int idx = floatMask.nextSetBit(0); idx >= 0; idx = floatMask.nextSetBit(idx + 1)) {
                int lx = idx % floatW;
                int ly = idx / floatW;
                int xx = floatX + lx;
                int yy = floatY + ly;
                if (xx < 0 || yy < 0 || xx >= imgW || yy >= imgH) return false;
            }
            return true;
        }

        /**
         * A cut float is written back at its origin, fully transparent cells included, so the
         * image returns to its pixels before the lift, and the selection returns there too. A
         * duplicated float is simply dropped. No undo step is recorded.
         */
        private boolean cancelFloatingSelection() {
            if (!floating) return false;
            if (floatCutMode && floatPixels != null && floatMask != null) {
                blitMaskedPixelsToImage(floatCutOriginX, floatCutOriginY, floatW, floatH, floatPixels, floatMask, true);
                markImageDirty(ctx);
                updateSelectionFromFloatMask(floatCutOriginX, floatCutOriginY);
                updateSelectionBounds();
            }
            floating = false;
            draggingFloat = false;
            floatCutMode = false;
            floatPixels = null;
            floatMask = null;
            floatImage = null;
            floatImageDirty = false;
            return true;
        }

        /**
         * With a float, the float is dropped; in cut mode its pixels are already gone from the
         * image, so that removal is recorded. Without a float, the selected pixels are cleared,
         * the selection is kept, and an undo step is recorded.
         */
        private void deleteSelectionOrFloating() {
            if (floating) {
                boolean changed = floatCutMode;
                floating = false;
                draggingFloat = false;
                floatCutMode = false;
                floatPixels = null;
                floatMask = null;
                floatImage = null;
                floatImageDirty = false;
                clearSelection(false);
                if (changed) {
                    markImageDirty(ctx);
                    ctx.history.commit(snapshotState(ctx));
                }
                return;
            }
            if (!isSelectionActive()) return;
            clearSelectedPixelsKeepSelection();
            markImageDirty(ctx);
            ctx.history.commit(snapshotState(ctx));
        }

        private boolean cancelOrCommitFloatingSelectionIfActive(boolean commit) {
            if (!floating) return false;
            if (commit) {
                commitFloatingSelectionInternal(false);
            } else {
                cancelFloatingSelection();
            }
            return true;
        }

        /**
         * With a float, its buffer is copied; a cut then discards the float, recording it only in
         * cut mode. Without a float, the selection's bounding box is copied with unselected cells
         * left as 0, and a cut clears the selected pixels and records an undo step.
         */
        private void copySelectionToClipboard(boolean cut) {
            if (floating) {
                if (floatPixels != null) {
                    clipboard = new Clipboard(floatW, floatH, floatPixels.clone());
                }
                if (cut) {
                    boolean changed = floatCutMode;
                    floating = false;
                    draggingFloat = false;
                    floatCutMode = false;
                    floatPixels = null;
                    floatMask = null;
                    floatImage = null;
                    floatImageDirty = false;
                    clearSelection(false);
                    if (changed) {
                        markImageDirty(ctx);
                        ctx.history.commit(snapshotState(ctx));
                    }
                }
                return;
            }
            if (!isSelectionActive()) return;
            int left = Math.min(selX1, selX2);
            int right = Math.max(selX1, selX2);
            int top = Math.min(selY1, selY2);
            int bottom = Math.max(selY1, selY2);
            int w = Math.max(1, right - left + 1);
            int h = Math.max(1, bottom - top + 1);
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int imgX = left + x;
                    int imgY = top + y;
                    if (!isInSelection(imgX, imgY)) continue;
                    px[y * w + x] = ctx.image.getRGB(imgX, imgY);
                }
            }
            clipboard = new Clipboard(w, h, px);
            if (cut) {
                clearSelectedPixelsKeepSelection();
                markImageDirty(ctx);
                ctx.history.commit(snapshotState(ctx));
            }
        }

        /**
         * Writes the clipboard straight into the image at the pointer, shifted so it fits when it
         * can, and selects its non-transparent pixels. It then switches to the select tool, so a
         * following drag lifts the pasted pixels. Example: with an image 32 wide, a clipboard 10
         * wide and the pointer at pixel 30, x = clamp(30, 0, 22) = 22.
         */
        private void pasteClipboardAtLastMouse() {
            if (clipboard == null || clipboard.pixels == null || clipboard.width <= 0 || clipboard.height <= 0) {
                return;
            }
            int localX = clampInt(lastMouseX - imageOriginX(), 0, Math.max(0, ctx.image.getWidth() - 1));
            int localY = clampInt(lastMouseY - imageOriginY(), 0, Math.max(0, ctx.image.getHeight() - 1));
            int w = clipboard.width;
            int h = clipboard.height;
            int x = clampInt(localX, 0, Math.max(0, ctx.image.getWidth() - w));
            int y = clampInt(localY, 0, Math.max(0, ctx.image.getHeight() - h));
            ensureSelectionCapacity();
            ctx.selection.clear();
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    int src = clipboard.pixels[yy * w + xx];
                    if (((src >>> 24) & 0xFF) == 0) continue;
                    int ix = x + xx;
                    int iy = y + yy;
                    if (ix < 0 || iy < 0 || ix >= ctx.image.getWidth() || iy >= ctx.image.getHeight()) continue;
                    ctx.selection.set(iy * ctx.image.getWidth() + ix);
                }
            }
            blitPixelsToImage(x, y, w, h, clipboard.pixels, false);
            markImageDirty(ctx);
            updateSelectionBounds();
            ctx.history.commit(snapshotState(ctx));
            selecting = false;
            setTool(Tool.SELECT);
        }

        /**
         * Rotates the float clockwise: cell (x, y) goes to (newW-1-y, x). Example: in a 3x2 float,
         * (0,0) goes to (1,0), (2,0) to (1,2), and (0,1) to (0,0). The float is then pulled back
         * inside the image when it fits, and the selection follows.
         */
        private void rotateFloatingSelection90() {
            if (!floating) {
                rotateSelection90();
                return;
            }
            if (floatPixels == null || floatW <= 0 || floatH <= 0) return;
            int newW = floatH;
            int newH = floatW;
            int[] out = new int[newW * newH];
            for (int y = 0; y < floatH; y++) {
                for (int x = 0; x < floatW; x++) {
                    int src = floatPixels[y * floatW + x];
                    int dx = newW - 1 - y;
                    int dy = x;
                    out[dy * newW + dx] = src;
                }
            }
            BitSet newMask = null;
            if (floatMask != null) {
                newMask = new BitSet(newW * newH);
                for (int idx = floatMask.nextSetBit(0); idx >= 0; idx = floatMask.nextSetBit(idx + 1)) {
                    int x = idx % floatW;
                    int y = idx / floatW;
                    int dx = newW - 1 - y;
                    int dy = x;
                    newMask.set(dy * newW + dx);
                }
            }
            floatW = newW;
            floatH = newH;
            floatPixels = out;
            floatMask = newMask;
            floatImageDirty = true;
            floatX = clampInt(floatX, 0, Math.max(0, ctx.image.getWidth() - floatW));
            floatY = clampInt(floatY, 0, Math.max(0, ctx.image.getHeight() - floatH));
            syncSelectionToFloatingBounds();
        }

        /**
         * Mirrors the float's pixels and mask within its own rectangle; the position does not
         * change.
         */
        private void flipFloatingSelection(boolean horizontal) {
            if (!floating) {
                flipSelection(horizontal);
                return;
            }
            if (floatPixels == null || floatW <= 0 || floatH <= 0) return;
            int[] out = new int[floatW * floatH];
            for (int y = 0; y < floatH; y++) {
                for (int x = 0; x < floatW; x++) {
                    int sx = horizontal ? floatW - 1 - x : x;
                    int sy = horizontal ? y : floatH - 1 - y;
                    out[y * floatW + x] = floatPixels[sy * floatW + sx];
                }
            }
            BitSet newMask = null;
            if (floatMask != null) {
                newMask = new BitSet(floatW * floatH);
                for (int idx = floatMask.nextSetBit(0); idx >= 0; idx = floatMask.nextSetBit(idx + 1)) {
                    int x = idx % floatW;
                    int y = idx / floatW;
                    int dx = horizontal ? floatW - 1 - x : x;
                    int dy = horizontal ? y : floatH - 1 - y;
                    newMask.set(dy * floatW + dx);
                }
            }
            floatPixels = out;
            floatMask = newMask;
            floatImageDirty = true;
            syncSelectionToFloatingBounds();
        }

        /**
         * Rotates the selected pixels clockwise within the image, pinned at the top-left of their
         * bounding box and shifted left or up if they would overflow. The originals are cleared
         * first so the rotated pixels may overlap them. The mask is written with transparency
         * included, so transparent selected pixels stay transparent.
         */
        private void rotateSelection90() {
            if (!isSelectionActive() || floating) return;
            int left = Math.min(selX1, selX2);
            int right = Math.max(selX1, selX2);
            int top = Math.min(selY1, selY2);
            int bottom = Math.max(selY1, selY2);
            left = clampInt(left, 0, ctx.image.getWidth() - 1);
            right = clampInt(right, 0, ctx.image.getWidth() - 1);
            top = clampInt(top, 0, ctx.image.getHeight() - 1);
            bottom = clampInt(bottom, 0, ctx.image.getHeight() - 1);
            int w = Math.max(1, right - left + 1);
            int h = Math.max(1, bottom - top + 1);
            int[] src = new int[w * h];
            BitSet srcMask = new BitSet(w * h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int imgX = left + x;
                    int imgY = top + y;
                    if (!isInSelection(imgX, imgY)) continue;
                    int idx = y * w + x;
                    srcMask.set(idx);
                    src[idx] = ctx.image.getRGB(imgX, imgY);
                }
            }
            int newW = h;
            int newH = w;
            int[] out = new int[newW * newH];
            BitSet outMask = new BitSet(newW * newH);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int idx = y * w + x;
                    if (!srcMask.get(idx)) continue;
                    int v = src[idx];
                    int dx = newW - 1 - y;
                    int dy = x;
                    int didx = dy * newW + dx;
                    outMask.set(didx);
                    out[didx] = v;
                }
            }
            clearSelectedPixelsKeepSelection();
            int maxX = ctx.image.getWidth();
            int maxY = ctx.image.getHeight();
            int placeX = clampInt(left, 0, Math.max(0, maxX - newW));
            int placeY = clampInt(top, 0, Math.max(0, maxY - newH));
            blitMaskedPixelsToImage(placeX, placeY, newW, newH, out, outMask, true);
            ensureSelectionCapacity();
            ctx.selection.clear();
            for (int idx = outMask.nextSetBit(0); idx >= 0; idx = outMask.nextSetBit(idx + 1)) {
                int x = idx % newW;
                int y = idx / newW;
                int imgX = placeX + x;
                int imgY = placeY + y;
                if (imgX < 0 || imgY < 0 || imgX >= maxX || imgY >= maxY) continue;
                ctx.selection.set(imgY * maxX + imgX);
            }
            markImageDirty(ctx);
            updateSelectionBounds();
            ctx.history.commit(snapshotState(ctx));
            selecting = false;
        }

        /**
         * Mirrors the selected pixels within their bounding box: the originals are cleared, the
         * mirrored cells are written, transparency included, and the selection is rebuilt from the
         * mirrored mask, all as one undo step.
         */
        private void flipSelection(boolean horizontal) {
            if (!isSelectionActive() || floating) return;
            int left = Math.min(selX1, selX2);
            int right = Math.max(selX1, selX2);
            int top = Math.min(selY1, selY2);
            int bottom = Math.max(selY1, selY2);
            left = clampInt(left, 0, ctx.image.getWidth() - 1);
            right = clampInt(right, 0, ctx.image.getWidth() - 1);
            top = clampInt(top, 0, ctx.image.getHeight() - 1);
            bottom = clampInt(bottom, 0, ctx.image.getHeight() - 1);
            int w = Math.max(1, right - left + 1);
            int h = Math.max(1, bottom - top + 1);
            int[] src = new int[w * h];
            BitSet srcMask = new BitSet(w * h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int imgX = left + x;
                    int imgY = top + y;
                    if (!isInSelection(imgX, imgY)) continue;
                    int idx = y * w + x;
                    srcMask.set(idx);
                    src[idx] = ctx.image.getRGB(imgX, imgY);
                }
            }
            int[] out = new int[w * h];
            BitSet outMask = new BitSet(w * h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int sidx = y * w + x;
                    if (!srcMask.get(sidx)) continue;
                    int sx = horizontal ? w - 1 - x : x;
                    int sy = horizontal ? y : h - 1 - y;
                    int didx = sy * w + sx;
                    int ridx = y * w + x;
                    outMask.set(didx);
                    out[didx] = src[ridx];
                }
            }
            clearSelectedPixelsKeepSelection();
            blitMaskedPixelsToImage(left, top, w, h, out, outMask, true);
            ensureSelectionCapacity();
            ctx.selection.clear();
            int imgW = ctx.image.getWidth();
            int imgH = ctx.image.getHeight();
            for (int idx = outMask.nextSetBit(0); idx >= 0; idx = outMask.nextSetBit(idx + 1)) {
                int x = idx % w;
                int y = idx / w;
                int imgX = left + x;
                int imgY = top + y;
                if (imgX < 0 || imgY < 0 || imgX >= imgW || imgY >= imgH) continue;
                ctx.selection.set(imgY * imgW + imgX);
            }
            markImageDirty(ctx);
            updateSelectionBounds();
            ctx.history.commit(snapshotState(ctx));
        }

        /**
         * Applies commitShape's Shift constraint so the preview matches the result, and caps alpha
         * at 160 so the pixels underneath stay visible.
         */
        private void drawShapePreview(IDrawContext ctx) {
            if (!previewingShape) return;
            int x1 = shapeX1;
            int y1 = shapeY1;
            int x2 = shapeX2;
            int y2 = shapeY2;
            if (hasShiftDown()) {
                int[] end = constrainShapeEnd(x1, y1, x2, y2, activeTool);
                x2 = end[0];
                y2 = end[1];
            }
            int color = activeTool == Tool.ERASER ? 0x66000000 : brushColor(gestureSecondary);
            int a = (color >>> 24) & 0xFF;
            int previewAlpha = Math.min(a, 160);
            color = (color & 0x00FFFFFF) | (previewAlpha << 24);
            if (activeTool == Tool.LINE) {
                previewLine(ctx, x1, y1, x2, y2, color);
            } else if (activeTool == Tool.RECT || activeTool == Tool.RECT_FILL) {
                previewRect(ctx, x1, y1, x2, y2, activeTool == Tool.RECT_FILL, color);
            } else if (activeTool == Tool.CIRCLE || activeTool == Tool.CIRCLE_FILL) {
                previewCircle(ctx, x1, y1, x2, y2, activeTool == Tool.CIRCLE_FILL, color);
            }
        }

        /**
         * The same Bresenham walk as drawLine, so the preview covers exactly the pixels the
         * committed line will.
         */
        private void previewLine(IDrawContext ctx, int x1, int y1, int x2, int y2, int color) {
            int dx = Math.abs(x2 - x1);
            int dy = Math.abs(y2 - y1);
            int sx = x1 < x2 ? 1 : -1;
            int sy = y1 < y2 ? 1 : -1;
            int err = dx - dy;
            int x = x1;
            int y = y1;
            while (true) {
                previewBrush(ctx, x, y, color);
                if (x == x2 && y == y2) break;
                int e2 = 2 * err;
                if (e2 > -dy) {
                    err -= dy;
                    x += sx;
                }
                if (e2 < dx) {
                    err += dx;
                    y += sy;
                }
            }
        }

        private void previewRect(IDrawContext ctx, int x1, int y1, int x2, int y2, boolean fill, int color) {
            int left = Math.min(x1, x2);
            int right = Math.max(x1, x2);
            int top = Math.min(y1, y2);
            int bottom = Math.max(y1, y2);
            if (fill) {
                for (int y = top; y <= bottom; y++) {
                    for (int x = left; x <= right; x++) {
                        previewBrush(ctx, x, y, color);
                    }
                }
                return;
            }
            for (int x = left; x <= right; x++) {
                previewBrush(ctx, x, top, color);
                previewBrush(ctx, x, bottom, color);
            }
            for (int y = top; y <= bottom; y++) {
                previewBrush(ctx, left, y, color);
                previewBrush(ctx, right, y, color);
            }
        }

        /**
         * Follows drawCircle step for step, so the preview outline matches what release draws.
         */
        private void previewCircle(IDrawContext ctx, int x1, int y1, int x2, int y2, boolean fill, int color) {
            int left = Math.min(x1, x2);
            int right = Math.max(x1, x2);
            int top = Math.min(y1, y2);
            int bottom = Math.max(y1, y2);
            if (left == right && top == bottom) {
                previewBrush(ctx, left, top, color);
                return;
            }
            double a = Math.max(1.0, (right - left) / 2.0);
            double b = Math.max(1.0, (bottom - top) / 2.0);
            double cx = left + a;
            double cy = top + b;
            if (fill) {
                for (int x = left; x <= right; x++) {
                    double nx = (x - cx) / a;
                    double t = 1.0 - nx * nx;
                    if (t < 0) continue;
                    int dy = (int) Math.round(b * Math.sqrt(t));
                    int yTop = (int) Math.round(cy - dy);
                    int yBottom = (int) Math.round(cy + dy);
                    for (int y = yTop; y <= yBottom; y++) {
                        previewBrush(ctx, x, y, color);
                    }
                }
                return;
            }
            for (int x = left; x <= right; x++) {
                double nx = (x - cx) / a;
                double t = 1.0 - nx * nx;
                if (t < 0) continue;
                int dy = (int) Math.round(b * Math.sqrt(t));
                int yTop = (int) Math.round(cy - dy);
                int yBottom = (int) Math.round(cy + dy);
                previewBrush(ctx, x, yTop, color);
                previewBrush(ctx, x, yBottom, color);
            }
            for (int y = top; y <= bottom; y++) {
                double ny = (y - cy) / b;
                double t = 1.0 - ny * ny;
                if (t < 0) continue;
                int dx = (int) Math.round(a * Math.sqrt(t));
                int xLeft = (int) Math.round(cx - dx);
                int xRight = (int) Math.round(cx + dx);
                previewBrush(ctx, xLeft, y, color);
                previewBrush(ctx, xRight, y, color);
            }
        }

        /**
         * The same footprint as applyBrush, with even sizes extending right and down.
         */
        private void previewBrush(IDrawContext ctx, int px, int py, int color) {
            int half = Math.max(0, (brushSize - 1) / 2);
            for (int by = -half; by < brushSize - half; by++) {
                for (int bx = -half; bx < brushSize - half; bx++) {
                    previewPixel(ctx, px + bx, py + by, color);
                }
            }
        }

        /**
         * Fills one image pixel and its mirrored copies in screen space. Copies are skipped where
         * they coincide with the pixel itself, so translucent preview cells do not stack on the
         * centre lines.
         */
        private void previewPixel(IDrawContext ctx, int px, int py, int color) {
            if (px < 0 || py < 0 || px >= this.ctx.image.getWidth() || py >= this.ctx.image.getHeight()) return;
            if (isSelectionActive() && !isInSelection(px, py)) return;
            int ox = imageOriginX();
            int oy = imageOriginY();
            ctx.fill(ox + px, oy + py, ox + px + 1, oy + py + 1, color);
            if (mirrorX) {
                int mx = this.ctx.image.getWidth() - 1 - px;
                if (mx != px && (!isSelectionActive() || isInSelection(mx, py))) {
                    ctx.fill(ox + mx, oy + py, ox + mx + 1, oy + py + 1, color);
                }
            }
            if (mirrorY) {
                int my = this.ctx.image.getHeight() - 1 - py;
                if (my != py && (!isSelectionActive() || isInSelection(px, my))) {
                    ctx.fill(ox + px, oy + my, ox + px + 1, oy + my + 1, color);
                }
            }
            if (mirrorX && mirrorY) {
                int mx = this.ctx.image.getWidth() - 1 - px;
                int my = this.ctx.image.getHeight() - 1 - py;
                if ((mx != px || my != py) && (!isSelectionActive() || isInSelection(mx, my))) {
                    ctx.fill(ox + mx, oy + my, ox + mx + 1, oy + my + 1, color);
                }
            }
        }

        /**
         * Outlines the brush footprint at screen scale so the border is one screen unit at any
         * zoom; nothing is drawn while the pointer is off the image.
         */
        private void drawHoverCursor(IDrawContext ctx, int mouseX, int mouseY) {
            int px = mouseX - imageOriginX();
            int py = mouseY - imageOriginY();
            if (px < 0 || py < 0 || px >= this.ctx.image.getWidth() || py >= this.ctx.image.getHeight()) return;
            int half = Math.max(0, (brushSize - 1) / 2);
            int x1 = px - half;
            int y1 = py - half;
            int x2 = x1 + brushSize - 1;
            int y2 = y1 + brushSize - 1;
            int ox = imageOriginX();
            int oy = imageOriginY();
            float z = this.ctx.space != null ? this.ctx.space.getZoomLevel() : 1f;
            ctx.getMatrices().push();
            ctx.getMatrices().scale(1 / z, 1 / z, 1);
            ctx.fillBorder(Math.round((ox + x1) * z), Math.round((oy + y1) * z), Math.round((ox + x2 + 1) * z), Math.round((oy + y2 + 1) * z), 1, 0xCC000000);
            ctx.getMatrices().pop();
        }
    }

    /**
     * Full copy of one tab's pixels and selection; pixels are row-major width*height.
     */
    private record EditorState(int width, int height, int[] pixels, BitSet selection) {
    }

    /**
     * requestOpenPath and requestOpenImage each set exactly one of the two fields.
     */
    private record PendingOpen(Path path, BufferedImage image) {
    }

    @Override
    public DesktopWindowBehaviorProvider.DesktopWindowBehavior getDesktopWindowBehavior() {
        // Asks the desktop layer to hand new editor windows to an existing one; see
        // mergeIntoExistingDesktopWindow.
        return DesktopWindowBehaviorProvider.DesktopWindowBehavior.MERGE_INTO_EXISTING;
    }

    @Override
    public boolean mergeIntoExistingDesktopWindow(Screen existingScreen) {
        // Forwards this editor's path or image to an existing editor, which opens it as a tab.
        // Returns true for any existing editor, even with nothing to forward, and false for other
        // screens.
        if (existingScreen instanceof PixelArtEditorScreen existing) {
            if (initialPath != null) {
                existing.requestOpenPath(initialPath);
                return true;
            }
            if (initialImage != null) {
                existing.requestOpenImage(initialImage);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Normalises to an absolute path so openPath's equality check treats relative and ".." forms
     * of one file as the same tab; the raw path is used if that fails. Before init the request is
     * queued.
     */
    public void requestOpenPath(Path path) {
        if (path == null) return;
        Path normalized;
        try {
            normalized = path.toAbsolutePath().normalize();
        } catch (Exception ignored) {
            normalized = path;
        }
        if (tabsManager == null) {
            pendingOpens.add(new PendingOpen(normalized, null));
            return;
        }
        openPath(normalized, true);
    }

    /**
     * Null images are ignored. Before init the request is queued; afterwards the image opens as a
     * new untitled tab.
     */
    public void requestOpenImage(BufferedImage image) {
        if (image == null) return;
        if (tabsManager == null) {
            pendingOpens.add(new PendingOpen(null, image));
            return;
        }
        openImage(image, true);
    }
}
