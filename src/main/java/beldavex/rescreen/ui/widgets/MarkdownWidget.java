/*
 * Renders a Markdown string, which may contain some inline and block HTML, as a scrollable widget.
 * A flexmark parser turns the text into a node tree. A visitor then walks that tree at the
 * widget's current width and lays it out into RenderLines of positioned TextSegments. drawContent
 * paints those lines every frame, shifted by a smoothed scroll offset. Images, GIFs and SVGs load
 * in the background into static caches that every instance shares; their callbacks run through the
 * screen manager and flag a redraw, so the next draw rebuilds the layout at the real sizes and
 * keeps the scroll position. Tables go through a nested layout manager that lays out each cell
 * twice: once to measure it and once at its final column width.
 */
package beldavex.rescreen.ui.widgets;

import com.vladsch.flexmark.ast.AutoLink;
import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.BulletList;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.HardLineBreak;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.HtmlBlock;
import com.vladsch.flexmark.ast.HtmlInline;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.ListItem;
import com.vladsch.flexmark.ast.OrderedList;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.SoftLineBreak;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.ast.ThematicBreak;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListItem;
import com.vladsch.flexmark.ext.ins.Ins;
import com.vladsch.flexmark.ext.ins.InsExtension;
import com.vladsch.flexmark.ext.tables.TableBlock;
import com.vladsch.flexmark.ext.tables.TableBody;
import com.vladsch.flexmark.ext.tables.TableCell;
import com.vladsch.flexmark.ext.tables.TableHead;
import com.vladsch.flexmark.ext.tables.TableRow;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.ast.NodeVisitor;
import com.vladsch.flexmark.util.ast.VisitHandler;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.misc.Extension;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.lwjgl.TextRendererLwjgl;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.text.FontRegistry;
import beldavex.rescreen.text.StyledText;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.GifDecoder;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;

/**
 * The height given to the constructor is kept as a cap rather than a fixed size. The widget
 * shrinks to fit short content and scrolls when the content is taller than that cap.
 */
public class MarkdownWidget extends AnimatedWidget {

    /**
     * Always holds LF-only line endings, because setText normalises CRLF and CR before storing. An
     * empty string means there is nothing to lay out.
     */
    private String markdownText;
    /**
     * Lines are in top-to-bottom order, and each y is relative to the widget top before scrolling.
     * The whole list is rebuilt on every layout; it is never patched in place.
     */
    private final List<RenderLine> renderLines = new ArrayList<>();

    /**
     * One parser is shared by every instance and is built once in the static initialiser below.
     */
    private static final Parser PARSER;

    /**
     * drawContent sets this to the link segment under the mouse and resets it on every frame. A
     * click therefore acts on whatever the most recent draw found under the cursor.
     */
    TextSegment hoveredLink = null;
    /**
     * This flag is volatile because image-load callbacks set it through requestRedraw. drawContent
     * reads it and runs the actual rebuild.
     */
    private volatile boolean redrawNeeded = false;

    /**
     * These caps bound the shared static maps declared below. Each map evicts its least recently
     * accessed entry once it grows past its cap.
     */
    private static final int IMAGE_CACHE_MAX_ENTRIES = 80;
    private static final int GIF_CACHE_MAX_ENTRIES = 24;
    private static final int PLACEHOLDER_CACHE_MAX_ENTRIES = 180;
    private static final int IMAGE_STATE_MAX_ENTRIES = 256;
    private static final int GIF_STATE_MAX_ENTRIES = 128;

    /**
     * The third constructor argument, true, makes the LinkedHashMap order entries by access, so
     * removeEldestEntry drops the least recently used image once there are more than 80. The map
     * is wrapped as synchronized because load callbacks and layout both touch it, and it is
     * static, so all widgets share it.
     */
    private static final Map<String, BufferedImage> imageCache =
        Collections.synchronizedMap(new LinkedHashMap<>(IMAGE_CACHE_MAX_ENTRIES, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                return size() > IMAGE_CACHE_MAX_ENTRIES;
            }
        });
    /**
     * Decoded animated GIFs, keyed by URL, with at most 24 kept in LRU order. Full GIF loads fill
     * this map.
     */
    private static final Map<String, GifDecoder.GifImage> gifCache =
        Collections.synchronizedMap(new LinkedHashMap<>(GIF_CACHE_MAX_ENTRIES, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, GifDecoder.GifImage> eldest) {
                return size() > GIF_CACHE_MAX_ENTRIES;
            }
        });
    /**
     * Per-URL image load state. revealStart serves two purposes: for a loaded image it is the time
     * the reveal animation started, and for a failed one it is the time of the failure. Besides
     * the LRU cap, trimImageStates can also drop entries.
     */
    private static final Map<String, ImageLoadState> imageStates =
        Collections.synchronizedMap(new LinkedHashMap<>(IMAGE_STATE_MAX_ENTRIES, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ImageLoadState> eldest) {
                return size() > IMAGE_STATE_MAX_ENTRIES;
            }
        });
    /**
     * GIF counterpart of imageStates. It holds the full GIF, a first-frame preview, or a failure
     * mark for each URL.
     */
    private static final Map<String, GifLoadState> gifStates =
        Collections.synchronizedMap(new LinkedHashMap<>(GIF_STATE_MAX_ENTRIES, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, GifLoadState> eldest) {
                return size() > GIF_STATE_MAX_ENTRIES;
            }
        });
    /**
     * Scaled copies of stored placeholders. getLoadingPlaceholder builds the keys as
     * "url:state:WxH", so each displayed size of a URL gets its own entry.
     */
    private static final Map<String, BufferedImage> loadingPlaceholders =
        Collections.synchronizedMap(new LinkedHashMap<>(PLACEHOLDER_CACHE_MAX_ENTRIES, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                return size() > PLACEHOLDER_CACHE_MAX_ENTRIES;
            }
        });
    /**
     * These sets track URLs whose loads are in progress. add returns false when a URL is already
     * present, so two widgets or two rebuilds asking for the same URL start only one request.
     */
    private static final Set<String> loadingImages = ConcurrentHashMap.newKeySet();
    private static final Set<String> loadingGifPreviews = ConcurrentHashMap.newKeySet();
    private static final Set<String> loadingFullGifs = ConcurrentHashMap.newKeySet();

    /**
     * This side length is used for an image whose real size is not known yet and that has no
     * explicit or max size.
     */
    private static final int IMAGE_DEFAULT_SIZE = 96;
    /**
     * Placeholders are sampled at a quarter of the target size; the next constants give the floor
     * and the ceiling for that.
     */
    private static final int IMAGE_PLACEHOLDER_GRID = 4;
    private static final int IMAGE_PLACEHOLDER_SIZE = 24;
    /**
     * These bound each side of a placeholder bitmap to 12 to 48 pixels, so placeholders stay small
     * and look blurred once drawn scaled up.
     */
    private static final int IMAGE_BLUR_MIN = 12;
    private static final int IMAGE_BLUR_MAX = 48;
    /**
     * A fresh image is wiped in from top to bottom over 900 ms. After a failed load, a new attempt
     * for the same URL waits 8000 ms.
     */
    private static final long IMAGE_REVEAL_DURATION_MS = 900L;
    private static final long IMAGE_RETRY_COOLDOWN_MS = 8000L;
    /**
     * These are the size an SVG gets when it declares neither a viewBox nor width and height. 2048
     * caps each rasterised side on its own.
     */
    private static final int SVG_DEFAULT_WIDTH = 300;
    private static final int SVG_DEFAULT_HEIGHT = 150;
    private static final int SVG_MAX_SIZE = 2048;
    /**
     * These are the decode size limits passed to the loaders. Larger images are scaled down to
     * fit, keeping their aspect ratio.
     */
    private static final int MARKDOWN_IMAGE_MAX_WIDTH = 1200;
    private static final int MARKDOWN_IMAGE_MAX_HEIGHT = 1200;
    private static final int MARKDOWN_GIF_MAX_WIDTH = 640;
    private static final int MARKDOWN_GIF_MAX_HEIGHT = 640;
    /**
     * Group 1 is the optional "max-" prefix, group 2 is the dimension, and group 3 is the value up
     * to the next semicolon. For example, "max-width: 50%" gives the prefix, "width" and "50%".
     */
    private static final Pattern STYLE_SIZE_PATTERN = Pattern.compile("(max-)?(width|height)\\s*:\\s*([^;]+)");
    /**
     * Finds the first unsigned decimal number in a string, so "120px" yields 120 and "1.5em"
     * yields 1.5.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)");
    /**
     * Matches only the first opening svg tag, which is where the size attributes are read from.
     */
    private static final Pattern SVG_TAG_PATTERN = Pattern.compile("<svg[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Only double-quoted attribute values match this pattern; single-quoted or unquoted values are
     * not read.
     */
    private static final Pattern SVG_ATTR_PATTERN = Pattern.compile("([a-zA-Z]+)\\s*=\\s*\"([^\"]+)\"");
    private static final int MONO_WIDTH_MAX_ENTRIES = 1024;
    /**
     * Unscaled monospace widths, keyed by the exact string. The same cache serves every widget,
     * and clearCaches empties it.
     */
    private static final Map<String, Integer> monoWidthCache =
        Collections.synchronizedMap(new LinkedHashMap<>(MONO_WIDTH_MAX_ENTRIES, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
                return size() > MONO_WIDTH_MAX_ENTRIES;
            }
        });

    /**
     * scrollOffset is what gets drawn. tick eases it toward targetScrollOffset, and clampScroll
     * keeps both values within the content range.
     */
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;
    private int contentHeight = 0;
    /**
     * A positive value caps the widget height; zero or less lets the height follow the content.
     */
    private final int maxHeight;
    /**
     * requestRedraw(true) sets this, and rebuildContent reads it once and resets it. It keeps
     * loads that finish late from jumping the view back to the top.
     */
    private boolean preserveScrollOnRedraw = false;

    /**
     * A null colour means the theme colour is used instead. drawContent resolves these values on
     * every frame, so changing one takes effect without a relayout.
     */
    private Integer blockquoteBackgroundColor;
    private Integer blockquoteBorderColor;
    private Integer codeBlockBackgroundColor;
    private Integer inlineCodeBackgroundColor;
    private Integer tableBackgroundColor;
    private Integer tableBorderColor;
    private Integer linkColor;
    private Integer codeTextColor;
    /**
     * The inset on both sides of every code-block line, which is also used as the extra top
     * padding on the first line and the bottom padding on the last.
     */
    private int codeBlockPadding = 6;

    /**
     * BLOCKQUOTE and CODE_BLOCK are read from RenderLine.styles to paint line backgrounds. The
     * other styles are read per segment to pick the colour, font and decorations.
     */
    private enum Style {
        BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, SPOILER, CODE, LINK, BLOCKQUOTE, CODE_BLOCK
    }

    /**
     * This value picks the branch in drawContent's switch statement. Only TEXT and LIST_MARKER are
     * drawn with the line's scale applied.
     */
    private enum ElementType {
        TEXT, IMAGE, VIDEO, HR, LIST_MARKER, TABLE_BORDER, TABLE_BACKGROUND
    }

    /**
     * One drawable piece of the layout. x and y are relative to the widget, and y is measured
     * before scrolling. width and height are already multiplied by the line scale, so hit testing
     * can use them directly.
     */
    public static class TextSegment {
        public String text;
        public ElementType elementType = ElementType.TEXT;
        public EnumSet<Style> styles;
        public String url;
        public int x, y, width, height;
        /**
         * imageUrl is the source that gets loaded, while url is where a click goes. A linked image
         * has both set, and a plain image has only imageUrl.
         */
        String imageUrl;
        BufferedImage image;
        GifDecoder.GifImage gif;
        /**
         * This holds the monospace font for code when one is available; otherwise it is null and
         * the text goes through the default renderer.
         */
        Object font;

        public TextSegment(String text, EnumSet<Style> styles) {
            this.text = text;
            this.styles = styles;
        }
    }

    /**
     * Carries the data needed to cull, fill backgrounds and scale its segments. The segments keep
     * their own absolute positions, so moving a line does not move its segments.
     */
    private static class RenderLine {
        final List<TextSegment> segments = new ArrayList<>();
        int y;
        int height;
        /**
         * Set from the visitor's scale stack when the line is created; it is 1.0 except inside
         * headings. Text widths and line heights are multiplied by it.
         */
        float scale = 1.0f;
        int indentation = 0;
        int paddingLeft = 0;
        int paddingRight = 0;
        int paddingTop = 0;
        int paddingBottom = 0;
        EnumSet<Style> styles = EnumSet.noneOf(Style.class);
    }

    /**
     * placeholder is read by getLoadingPlaceholder. Once failed is true, revealStart holds the
     * failure time instead of a reveal start.
     */
    private static class ImageLoadState {
        BufferedImage image;
        BufferedImage placeholder;
        long revealStart;
        int width;
        int height;
        boolean failed;
    }

    /**
     * preview is a single still image shown until the full GIF arrives. Registering the full GIF
     * clears the preview.
     */
    private static class GifLoadState {
        GifDecoder.GifImage gif;
        BufferedImage preview;
        BufferedImage placeholder;
        long revealStart;
        int width;
        int height;
        boolean failed;
    }

    /**
     * Result of parseDataUri. After a failed decode, bytes is empty and text is null.
     */
    private static class DataUri {
        String mime;
        boolean base64;
        String text;
        byte[] bytes;
    }

    /**
     * Instead of writing to the output stream, this keeps the rasterised frame in a field, so
     * renderSvg can pass null as the output and read the image back with getImage.
     */
    private static class SvgTranscoder extends ImageTranscoder {
        private BufferedImage image;

        @Override
        public BufferedImage createImage(int w, int h) {
            return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        @Override
        public void writeImage(BufferedImage image, TranscoderOutput output) {
            this.image = image;
        }

        BufferedImage getImage() {
            return image;
        }
    }

    static {
        // The extensions add autolinks, strikethrough, ins (underline), tables and task lists. The
        // HtmlRenderer keys are kept in the same option set the parser is built from: HTML blocks
        // and inline HTML are not suppressed, and HTML comments are.
        MutableDataSet options = new MutableDataSet();
        options.set(Parser.EXTENSIONS, Arrays.asList(new Extension[]{AutolinkExtension.create(), StrikethroughExtension.create(), InsExtension.create(), TablesExtension.create(), TaskListExtension.create()}));
        options.set(HtmlRenderer.SUPPRESS_HTML_BLOCKS, false);
        options.set(HtmlRenderer.SUPPRESS_HTML_COMMENT_BLOCKS, true);
        options.set(HtmlRenderer.SUPPRESS_INLINE_HTML, false);
        options.set(HtmlRenderer.SUPPRESS_INLINE_HTML_COMMENTS, true);
        PARSER = Parser.builder(options).build();
    }

    /**
     * Laying out immediately means the first layout uses whatever width AnimatedWidget's
     * constructor stored.
     */
    public MarkdownWidget(String text, int x, int y, int width, int height) {
        super(x, y, width, height, "");
        // Turns off the base class's elevation animation for this widget.
        this.animateElevation = false;
        this.maxHeight = height;
        setText(text);
    }

    /**
     * Any new text resets the scroll to the top because the preserve flag is cleared before
     * rebuilding. Replacing CR as well as CRLF lets the parser see only LF.
     */
    public void setText(String text) {
        if (text == null) text = "";
        this.markdownText = text.replace("\r\n", "\n").replace("\r", "\n");
        preserveScrollOnRedraw = false;
        rebuildContent();
    }

    /**
     * Neither this setter nor the other colour setters relayout anything; drawContent picks the
     * new values up on the next frame.
     */
    public void setBlockquoteColors(Integer background, Integer border) {
        blockquoteBackgroundColor = background;
        blockquoteBorderColor = border;
    }

    public void setCodeColors(Integer blockBackground, Integer inlineBackground, Integer textColor) {
        codeBlockBackgroundColor = blockBackground;
        inlineCodeBackgroundColor = inlineBackground;
        codeTextColor = textColor;
    }

    public void setTableColors(Integer background, Integer border) {
        tableBackgroundColor = background;
        tableBorderColor = border;
    }

    public void setLinkColor(Integer color) {
        linkColor = color;
    }

    /**
     * Negative values are clamped to 0. The new padding changes positions only at the next layout,
     * such as a setText, a width change or a load-triggered redraw.
     */
    public void setCodeBlockPadding(int padding) {
        codeBlockPadding = Math.max(0, padding);
    }

    /**
     * Rebuilds every line from markdownText at the current width and then sets the widget height.
     * For example, if the last line sits at y=120 with height 9, the content height is 129; with
     * maxHeight 100 the widget becomes 100 tall and can scroll by 29.
     */
    private void rebuildContent() {
        renderLines.clear();
        hoveredLink = null;
        // The flag and both offsets are captured before anything is reset. This is what lets a
        // load-triggered rebuild put the view back where it was after resetting it.
        boolean preserveScroll = preserveScrollOnRedraw;
        float previousScrollOffset = scrollOffset;
        float previousTargetScrollOffset = targetScrollOffset;
        preserveScrollOnRedraw = false;
        // The redraw flag is cleared here at the start, so a load that finishes while this rebuild
        // is running flags a fresh rebuild for the next frame.
        redrawNeeded = false;
        if (!preserveScroll) {
            scrollOffset = 0;
            targetScrollOffset = 0;
        }

        // Empty text collapses the widget to zero height; the scroll offsets were already reset or
        // kept above.
        if (markdownText == null || markdownText.isEmpty()) {
            contentHeight = 0;
            setHeight(0);
            return;
        }

        Node document = PARSER.parse(markdownText);
        // The visitor gets the widget's current width as its wrap limit, which is why setWidth
        // triggers a rebuild.
        MarkdownVisitor visitor = new MarkdownVisitor(getWidth(), this);
        visitor.visit(document);
        renderLines.addAll(visitor.getLines());

        int totalHeight = 0;
        if (!renderLines.isEmpty()) {
            RenderLine lastLine = renderLines.getLast();
            // The height is taken from the last line only, which works because the visitor appends
            // lines in increasing y order.
            totalHeight = lastLine.y + lastLine.height;
        }
        contentHeight = totalHeight;
        if (maxHeight > 0) {
            setHeight(Math.min(maxHeight, contentHeight));
        } else {
            setHeight(contentHeight);
        }
        // Offsets are restored only after the new height is set, so clampScroll can pull them back
        // inside a range that may have shrunk.
        if (preserveScroll) {
            scrollOffset = previousScrollOffset;
            targetScrollOffset = previousTargetScrollOffset;
        }
        clampScroll();
    }

    /**
     * Only sets flags. The rebuild itself happens on the next drawContent, so several loads that
     * finish within one frame lead to a single relayout.
     */
    private void requestRedraw() {
        requestRedraw(false);
    }

    private void requestRedraw(boolean preserveScroll) {
        this.redrawNeeded = true;
        this.preserveScrollOnRedraw = preserveScroll;
    }

    /**
     * When animations are on, the offset covers a fraction of the remaining distance each tick
     * equal to speed times deltaTime. With a fraction of 0.2 and a target of 100, it goes 0, 20,
     * 36, and so on. It snaps to the target once less than half a pixel remains.
     */
    @Override
    public void tick() {
        super.tick();
        scrollOffset = Config.animationsEnabled ? scrollOffset + (targetScrollOffset - scrollOffset) * Config.globalScrollSpeed * Config.deltaTime : targetScrollOffset;
        if (Math.abs(targetScrollOffset - scrollOffset) < 0.5f) scrollOffset = targetScrollOffset;
        clampScroll();
    }

    /**
     * The allowed range is 0 up to the amount of content that doesn't fit. With content 129 and
     * height 100, both offsets are clamped to between 0 and 29, and when nothing overflows they
     * are pinned to 0.
     */
    private void clampScroll() {
        int maxScroll = Math.max(0, contentHeight - getHeight());
        targetScrollOffset = Math.max(0, Math.min(targetScrollOffset, maxScroll));
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
    }

    /**
     * Rebuilds first if a load asked for it, then resolves the colours and clips drawing to the
     * widget bounds. For each visible line it paints the line backgrounds, then draws each segment
     * in a translated local frame whose origin is the segment's top-left corner.
     */
    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (redrawNeeded) {
            rebuildContent();
        }
        int globalTextColor = ThemeManager.getColor(ThemeColor.text);
        int globalDarkTextColor = ThemeManager.getColor(ThemeColor.textDark);
        int elementBackgroundColor = ThemeManager.getColor(ThemeColor.elementBackground);
        int elementBorderColor = ThemeManager.getColor(ThemeColor.elementBorder);
        int syntaxComment = ThemeManager.getColor(ThemeColor.syntaxComment);
        // With no override, the blockquote fill is the theme element background with its alpha
        // replaced by 0x22.
        int blockquoteBackground = blockquoteBackgroundColor != null ? blockquoteBackgroundColor : withAlpha(elementBackgroundColor, 0x22);
        int blockquoteBorder = blockquoteBorderColor != null ? blockquoteBorderColor : elementBorderColor;
        int codeBlockBackground = codeBlockBackgroundColor != null ? codeBlockBackgroundColor : ThemeManager.getColor(ThemeColor.inClickableBackground);
        int inlineCodeBackground = inlineCodeBackgroundColor != null ? inlineCodeBackgroundColor : ThemeManager.getColor(ThemeColor.inClickableBackground);
        int tableBackground = tableBackgroundColor != null ? tableBackgroundColor : elementBackgroundColor;
        int tableBorder = tableBorderColor != null ? tableBorderColor : elementBorderColor;
        int codeText = codeTextColor != null ? codeTextColor : syntaxComment;
        Accent linkAccent = ThemeManager.getAccent("calm");
        int linkAccentColor = linkColor != null ? linkColor : linkAccent.getAccentColor();
        ctx.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        // Cleared before the loop, so a link counts as hovered only if this frame found the mouse
        // over it.
        hoveredLink = null;
        boolean isMouseOverWidget = isMouseOver(mouseX, mouseY);
        for (RenderLine line : renderLines) {
            float lineTop = getY() + line.y - scrollOffset;
            float lineBottom = lineTop + line.height;
            // Lines lying entirely above or below the visible window are skipped. Lines that only
            // partly overlap it are drawn, and the scissor trims them.
            if (lineBottom < getY() || lineTop > getY() + getHeight()) {
                continue;
            }
            if (line.styles.contains(Style.BLOCKQUOTE)) {
                // The quote fill begins 8 px left of the indent and runs to the right edge. The
                // bar on top of it is 3 px wide, from 5 to 2 px left of the indent.
                ctx.fill(getX() + line.indentation - 8, (int) lineTop, getX() + getWidth(), (int) lineBottom, blockquoteBackground);
                ctx.fill(getX() + line.indentation - 5, (int) lineTop, getX() + line.indentation - 2, (int) lineBottom, blockquoteBorder);
            }
            if (line.styles.contains(Style.CODE_BLOCK)) {
                ctx.fill(getX() + line.indentation, (int) lineTop, getX() + getWidth(), (int) lineBottom, codeBlockBackground);
            }
            for (TextSegment segment : line.segments) {
                float segmentX = getX() + segment.x;
                float segmentY = getY() + segment.y - scrollOffset;
                // Compares screen coordinates with the segment's scrolled position. Both edges
                // count as inside.
                boolean isHovered = isMouseOverWidget && mouseX >= segmentX && mouseX <= segmentX + segment.width && mouseY >= segmentY && mouseY <= segmentY + segment.height;
                EnumSet<Style> styles = segment.styles;
                boolean isBold = styles.contains(Style.BOLD);
                boolean isItalic = styles.contains(Style.ITALIC);
                // An image inside a link has a url but no LINK style, so the url check is what
                // makes a linked image show a hover frame.
                boolean isLink = styles.contains(Style.LINK) || segment.url != null;
                boolean isSpoiler = styles.contains(Style.SPOILER);
                boolean isCode = styles.contains(Style.CODE);
                int color = globalTextColor;
                if (isLink) {
                    color = linkAccentColor;
                    if (isHovered) hoveredLink = segment;
                }
                // Inline code takes the code colour even inside a link, because this check comes
                // after the link colour is set.
                if (isCode) {
                    color = codeText;
                }
                TextRenderer.FontStyle fontStyle = TextRenderer.FontStyle.REGULAR;
                if (isBold && isItalic) fontStyle = TextRenderer.FontStyle.BOLD_ITALIC;
                else if (isBold) fontStyle = TextRenderer.FontStyle.BOLD;
                else if (isItalic) fontStyle = TextRenderer.FontStyle.ITALIC;
                // Every branch draws relative to 0,0 after this translate, and the matching pop
                // after the switch restores the matrix for the next segment.
                ctx.getMatrices().push();
                ctx.getMatrices().translate(segmentX, segmentY, 0);
                switch (segment.elementType) {
                    case TEXT, LIST_MARKER -> {
                        // The segment's width and height already include the scale, so they are
                        // divided by it to get back to local units. For a heading at scale 1.8
                        // with a segment height of 16, the local height is 16 / 1.8, which
                        // truncates to 8.
                        float scale = line.scale;
                        ctx.getMatrices().scale(scale, scale, 1.0f);
                        // Code-block lines already got a full-width fill earlier, so only inline
                        // code gets a per-segment background.
                        if (isCode && !line.styles.contains(Style.CODE_BLOCK)) {
                            ctx.fill(0, 0, (int) (segment.width / scale), (int) (segment.height / scale), inlineCodeBackground);
                        }
                        // A spoiler is covered by a fixed opaque fill until the mouse is over it.
                        if (isSpoiler && !isHovered) {
                            ctx.fill(0, 0, (int) (segment.width / scale), (int) (segment.height / scale), 0xFF333333);
                        } else {
                            // A segment with a font, meaning monospace code, is drawn through
                            // StyledText; any other segment gets a style prefix chosen by its font
                            // style, placed in front of its text.
                            if (segment.font != null) {
                                ctx.drawStyledText(new StyledText(segment.text, color, segment.font), 0, 0, color, Config.shadow);
                            } else {
                                String s = switch (fontStyle) {
                                    case BOLD -> "\u00a7l";
                                    case ITALIC -> "\u00a7o";
                                    case BOLD_ITALIC -> "\u00a7l\u00a7o";
                                    default -> "\u00a7r";
                                };
                                String symbol = s;
                                ctx.drawText(symbol + segment.text, 0, 0, color, Config.shadow);
                            }
                        }
                        // A 1-px bar along the bottom edge in the text colour. Hovering over a
                        // link draws this underline too.
                        if (styles.contains(Style.UNDERLINE) || (isLink && isHovered)) {
                            ctx.fill(0, (int) (segment.height / scale) - 1, (int) (segment.width / scale), (int) (segment.height / scale), color);
                        }
                        // A 1-px bar at half the local height.
                        if (styles.contains(Style.STRIKETHROUGH)) {
                            ctx.fill(0, (int) (segment.height / scale) / 2, (int) (segment.width / scale), (int) (segment.height / scale) / 2 + 1, color);
                        }
                    }
                    case IMAGE -> {
                        // This is null unless a load state stored a placeholder bitmap; the lookup
                        // key includes the segment size.
                        BufferedImage placeholder = getLoadingPlaceholder(segment.imageUrl, elementBackgroundColor, globalDarkTextColor, segment.width, segment.height);
                        if (segment.gif != null) {
                            // The GIF frame is chosen from wall-clock time, so all widgets showing
                            // the same GIF stay in step.
                            GifDecoder.GifFrame frame = segment.gif.getFrameAtTime(System.currentTimeMillis());
                            BufferedImage frameImage = frame != null ? frame.image : null;
                            long revealStart = getRevealStart(segment.imageUrl, true);
                            drawProgressiveImage(ctx, frameImage, placeholder, (int) segmentX, (int) segmentY, segment.width, segment.height, revealStart);
                        } else {
                            if (segment.image != null) {
                                long revealStart = getRevealStart(segment.imageUrl, false);
                                drawProgressiveImage(ctx, segment.image, placeholder, (int) segmentX, (int) segmentY, segment.width, segment.height, revealStart);
                            } else if (placeholder != null) {
                                ctx.drawBufferedImage(placeholder, 0, 0, segment.width, segment.height);
                            }
                        }
                        // A hovered linked image gets a 2-px frame in the link colour instead of
                        // an underline.
                        if (isLink && isHovered) {
                            int hoverColor = linkAccentColor;
                            ctx.fill(0, 0, segment.width, 2, hoverColor);
                            ctx.fill(0, segment.height - 2, segment.width, segment.height, hoverColor);
                            ctx.fill(0, 2, 2, segment.height - 2, hoverColor);
                            ctx.fill(segment.width - 2, 2, segment.width, segment.height - 2, hoverColor);
                        }
                    }
                    // Videos are not played; a card with a 22-px play box placed 6 px above centre
                    // and a centred label below it stands in for them. Clicking the card opens its
                    // url, because handleVideo sets one.
                    case VIDEO -> {
                        ctx.fill(0, 0, segment.width, segment.height, elementBackgroundColor);
                        ctx.fillBorder(0, 0, segment.width, segment.height, 1, elementBorderColor);
                        int playSize = 22;
                        int playX = (segment.width - playSize) / 2;
                        int playY = (segment.height - playSize) / 2 - 6;
                        ctx.fill(playX, playY, playX + playSize, playY + playSize, elementBorderColor);
                        ctx.drawText(">", playX + 9, playY + 6, globalTextColor, Config.shadow);
                        String videoLabel = "Video";
                        ctx.drawText(videoLabel, (segment.width - TextRenderer.tr.getWidth(videoLabel)) / 2, playY + playSize + 6, globalDarkTextColor, Config.shadow);
                    }
                    // A 1-px rule across the middle of the segment.
                    case HR -> ctx.fill(0, segment.height / 2, segment.width, segment.height / 2 + 1, globalDarkTextColor);
                    case TABLE_BORDER -> ctx.fill(0, 0, segment.width, segment.height, tableBorder);
                    case TABLE_BACKGROUND -> ctx.fill(0, 0, segment.width, segment.height, tableBackground);
                }
                ctx.getMatrices().pop();
            }
        }
        ctx.disableScissor();
    }

    /**
     * The event is consumed only when the mouse is over the widget and the content overflows, so
     * otherwise the scroll passes through to whatever is underneath. Each wheel unit moves 20 px,
     * and a positive amount scrolls toward the top.
     */
    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        if (isMouseOver(mouseX, mouseY) && contentHeight > getHeight()) {
            // Only the target moves; tick eases the drawn offset toward it.
            targetScrollOffset -= (float) (verticalAmount * 20.0);
            clampScroll();
            return true;
        }
        return false;
    }

    /**
     * Any mouse button opens the link found under the cursor by the last draw, using the system
     * browser. If the URL fails to parse or the browse call throws, an error notification is shown
     * and the click goes to the base class.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (hoveredLink != null && hoveredLink.url != null) {
            try {
                Desktop.getDesktop().browse(new URI(hoveredLink.url));
                return true;
            } catch (Exception e) {
                new Notification("Failed To Open Link", e.getMessage(), Notification.Type.ERROR);
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Wrapping depends on width, so any actual change relayouts everything. A repeated call with
     * the same width costs nothing. Unless a redraw that keeps the scroll is pending, the rebuild
     * resets the scroll.
     */
    @Override
    public void setWidth(int width) {
        if (getWidth() != width) {
            super.setWidth(width);
            rebuildContent();
        }
    }

    /**
     * Left empty, so the widget draws no frame of its own.
     */
    @Override
    public void drawBorder(IDrawContext ctx) {
    }

    /**
     * Left empty, so the widget has no background fill and only blockquote, code and table fills
     * appear.
     */
    @Override
    public void drawBackground(IDrawContext ctx) {
    }

    /**
     * Because every cache here is static, this affects every instance. Emptying the in-progress
     * sets also means the next layout can start a fresh request for a URL whose earlier request
     * has not finished yet.
     */
    public static void clearCaches() {
        imageCache.clear();
        gifCache.clear();
        imageStates.clear();
        gifStates.clear();
        loadingPlaceholders.clear();
        loadingImages.clear();
        loadingGifPreviews.clear();
        loadingFullGifs.clear();
        monoWidthCache.clear();
    }

    /**
     * Keeps the RGB bytes and replaces the alpha byte, so withAlpha(0xFF202020, 0x22) gives
     * 0x22202020.
     */
    private static int withAlpha(int color, int alpha) {
        int rgb = color & 0x00FFFFFF;
        return (alpha << 24) | rgb;
    }

    /**
     * Interpolates each ARGB channel linearly, with t clamped to 0..1 and the result truncated. At
     * t=0.5, red values of 0x00 and 0xFF mix to 127.5, which truncates to 0x7F.
     */
    private static int mixColors(int colorA, int colorB, float t) {
        float clamped = Math.max(0.0f, Math.min(1.0f, t));
        int aA = (colorA >>> 24) & 0xFF;
        int rA = (colorA >>> 16) & 0xFF;
        int gA = (colorA >>> 8) & 0xFF;
        int bA = colorA & 0xFF;
        int aB = (colorB >>> 24) & 0xFF;
        int rB = (colorB >>> 16) & 0xFF;
        int gB = (colorB >>> 8) & 0xFF;
        int bB = colorB & 0xFF;
        int a = (int) (aA + (aB - aA) * clamped);
        int r = (int) (rA + (rB - rA) * clamped);
        int g = (int) (gA + (gB - gA) * clamped);
        int b = (int) (bA + (bB - bA) * clamped);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Each side becomes the target size divided by 4, where the target is at least 24, and the
     * result is clamped to 12..48. A width of 96 gives 24, 400 gives 48 and 10 gives 12. Each
     * pixel mixes the two colours by a sine wave over x, a cosine wave over y and a diagonal
     * gradient, and the seed shifts the phase in steps of 0.001.
     */
    private static BufferedImage buildPlaceholder(int width, int height, int baseColor, int accentColor, int seed) {
        int w = Math.max(IMAGE_BLUR_MIN, Math.min(IMAGE_BLUR_MAX, Math.max(width, IMAGE_PLACEHOLDER_SIZE) / IMAGE_PLACEHOLDER_GRID));
        int h = Math.max(IMAGE_BLUR_MIN, Math.min(IMAGE_BLUR_MAX, Math.max(height, IMAGE_PLACEHOLDER_SIZE) / IMAGE_PLACEHOLDER_GRID));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        float seedOffset = (seed % 1000) * 0.001f;
        for (int y = 0; y < h; y++) {
            float fy = (float) y / Math.max(1, h - 1);
            for (int x = 0; x < w; x++) {
                float fx = (float) x / Math.max(1, w - 1);
                float waveX = (float) (Math.sin((fx * 2.6f + seedOffset) * Math.PI) * 0.5 + 0.5);
                float waveY = (float) (Math.cos((fy * 2.2f - seedOffset) * Math.PI) * 0.5 + 0.5);
                float gradient = fx * 0.55f + fy * 0.45f;
                // The weights add up to 1.15, so dividing by 1.15 keeps the mix roughly within
                // 0..1 before the clamp.
                float mix = Math.min(1.0f, Math.max(0.0f, (waveX * 0.45f + waveY * 0.35f + gradient * 0.35f) / 1.15f));
                int color = mixColors(baseColor, accentColor, mix);
                image.setRGB(x, y, color);
            }
        }
        return image;
    }

    /**
     * A quarter-size copy, clamped to 12..48 per side but never larger than the source. A 40x400
     * source gives 12x48, and an 8x8 source stays 8x8.
     */
    private static BufferedImage buildStatePlaceholder(BufferedImage source) {
        if (source == null) return null;
        int targetWidth = Math.max(IMAGE_BLUR_MIN, Math.min(IMAGE_BLUR_MAX, source.getWidth() / IMAGE_PLACEHOLDER_GRID));
        int targetHeight = Math.max(IMAGE_BLUR_MIN, Math.min(IMAGE_BLUR_MAX, source.getHeight() / IMAGE_PLACEHOLDER_GRID));
        targetWidth = Math.min(targetWidth, source.getWidth());
        targetHeight = Math.min(targetHeight, source.getHeight());
        return scaleImage(source, targetWidth, targetHeight);
    }

    /**
     * Returns the input unchanged when it is null or the target size is not positive. Otherwise it
     * draws the image bilinearly into a new ARGB image and never modifies the source.
     */
    private static BufferedImage scaleImage(BufferedImage image, int width, int height) {
        if (image == null || width <= 0 || height <= 0) return image;
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    /**
     * Returns -1 when the value has no digits. A value containing % is resolved against reference,
     * so "50%" with a reference of 400 gives 200. "120px" gives 120 and "1.5em" rounds to 2.
     */
    private static int parseSizeValue(String value, int reference) {
        if (value == null || value.isBlank()) return -1;
        Matcher matcher = NUMBER_PATTERN.matcher(value);
        if (!matcher.find()) return -1;
        double number = Double.parseDouble(matcher.group(1));
        if (value.contains("%")) {
            return (int) Math.round(reference * (number / 100.0));
        }
        return (int) Math.round(number);
    }

    /**
     * The monospace font is used only with the LWJGL text renderer and only when the registry
     * loaded a mono font.
     */
    private boolean isMonoFontAvailable() {
        return TextRenderer.tr instanceof TextRendererLwjgl && FontRegistry.MONO_FONT != null;
    }

    /**
     * Returns the unscaled width; callers multiply it by the line scale. Without the mono font the
     * regular-style width is cached under the same key.
     */
    private int getMonoWidth(String text) {
        if (text == null || text.isEmpty()) return 0;
        Integer cached = monoWidthCache.get(text);
        if (cached != null) return cached;
        int width;
        if (TextRenderer.tr instanceof TextRendererLwjgl lwjgl && FontRegistry.MONO_FONT != null) {
            width = lwjgl.getWidth(text, FontRegistry.MONO_FONT);
        } else {
            width = TextRenderer.tr.getWidth(text, TextRenderer.FontStyle.REGULAR);
        }
        monoWidthCache.put(text, width);
        return width;
    }

    /**
     * Looks in the image state first and then the GIF state for a stored placeholder, and scales
     * it to the requested size. computeIfAbsent on the synchronized map means each size of each
     * URL is scaled at most once until it is evicted. Returns null when there is no URL, the size
     * is not positive, or neither state holds a placeholder.
     */
    private BufferedImage getLoadingPlaceholder(String url, int baseColor, int accentColor, int width, int height) {
        if (url == null || width <= 0 || height <= 0) return null;
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        BufferedImage statePlaceholder = null;
        ImageLoadState imageState = imageStates.get(url);
        if (imageState != null && imageState.placeholder != null) {
            statePlaceholder = imageState.placeholder;
        } else {
            GifLoadState gifState = gifStates.get(url);
            if (gifState != null && gifState.placeholder != null) {
                statePlaceholder = gifState.placeholder;
            }
        }
        if (statePlaceholder != null) {
            String key = url + ":state:" + safeWidth + "x" + safeHeight;
            BufferedImage placeholder = statePlaceholder;
            return loadingPlaceholders.computeIfAbsent(key, k -> scaleImage(placeholder, safeWidth, safeHeight));
        }
        return null;
    }

    /**
     * The update runs inside compute, which holds the synchronized map's lock, so it cannot
     * interleave with another writer. The reveal time is set only on first registration or when
     * resetReveal is true, so redisplaying a cached image does not replay the wipe. A success also
     * clears any earlier failure mark.
     */
    private void registerImageState(String url, BufferedImage image, boolean resetReveal) {
        if (url == null || image == null) return;
        imageStates.compute(url, (key, existing) -> {
            ImageLoadState state = existing == null ? new ImageLoadState() : existing;
            state.image = image;
            state.width = image.getWidth();
            state.height = image.getHeight();
            state.placeholder = null;
            if (state.revealStart == 0 || resetReveal) {
                state.revealStart = System.currentTimeMillis();
            }
            state.failed = false;
            return state;
        });
        trimImageStates();
    }

    /**
     * Does nothing unless frame 0 has a bitmap, since the stored size comes from that frame. The
     * preview is cleared because the full GIF replaces it.
     */
    private void registerGifState(String url, GifDecoder.GifImage gif, boolean resetReveal) {
        if (url == null || gif == null || gif.getFrameCount() == 0) return;
        GifDecoder.GifFrame frame = gif.getFrame(0);
        if (frame == null || frame.image == null) return;
        gifStates.compute(url, (key, existing) -> {
            GifLoadState state = existing == null ? new GifLoadState() : existing;
            state.gif = gif;
            state.preview = null;
            state.width = frame.image.getWidth();
            state.height = frame.image.getHeight();
            state.placeholder = null;
            if (state.revealStart == 0 || resetReveal) {
                state.revealStart = System.currentTimeMillis();
            }
            state.failed = false;
            return state;
        });
        trimGifStates();
    }

    /**
     * Leaves any full GIF already in the state untouched, so a late preview cannot overwrite it.
     * The stored size becomes the preview's size.
     */
    private void registerGifPreviewState(String url, BufferedImage preview, boolean resetReveal) {
        if (url == null || preview == null) return;
        gifStates.compute(url, (key, existing) -> {
            GifLoadState state = existing == null ? new GifLoadState() : existing;
            state.preview = preview;
            state.width = preview.getWidth();
            state.height = preview.getHeight();
            state.placeholder = null;
            if (state.revealStart == 0 || resetReveal) {
                state.revealStart = System.currentTimeMillis();
            }
            state.failed = false;
            return state;
        });
        trimGifStates();
    }

    /**
     * Sorts a snapshot of the entries by revealStart, oldest first, and removes just enough of
     * them to get back to the cap. Entries with a null value sort as time 0 and are removed first.
     */
    private static void trimImageStates() {
        if (imageStates.size() <= IMAGE_STATE_MAX_ENTRIES) return;
        List<Map.Entry<String, ImageLoadState>> entries = new ArrayList<>(imageStates.entrySet());
        entries.sort(Comparator.comparingLong(entry -> entry.getValue() != null ? entry.getValue().revealStart : 0L));
        int removeCount = imageStates.size() - IMAGE_STATE_MAX_ENTRIES;
        for (int i = 0; i < removeCount && i < entries.size(); i++) {
            imageStates.remove(entries.get(i).getKey());
        }
    }

    private static void trimGifStates() {
        if (gifStates.size() <= GIF_STATE_MAX_ENTRIES) return;
        List<Map.Entry<String, GifLoadState>> entries = new ArrayList<>(gifStates.entrySet());
        entries.sort(Comparator.comparingLong(entry -> entry.getValue() != null ? entry.getValue().revealStart : 0L));
        int removeCount = gifStates.size() - GIF_STATE_MAX_ENTRIES;
        for (int i = 0; i < removeCount && i < entries.size(); i++) {
            gifStates.remove(entries.get(i).getKey());
        }
    }

    /**
     * Returns true only within 8 s of a recorded failure. For a failure at t=1000, a request at
     * 5000 is skipped because 4000 < 8000, while one at 9500 goes ahead.
     */
    private static boolean shouldSkipLoad(String url, boolean gif) {
        long now = System.currentTimeMillis();
        if (gif) {
            GifLoadState state = gifStates.get(url);
            return state != null && state.failed && now - state.revealStart < IMAGE_RETRY_COOLDOWN_MS;
        }
        ImageLoadState state = imageStates.get(url);
        return state != null && state.failed && now - state.revealStart < IMAGE_RETRY_COOLDOWN_MS;
    }

    /**
     * Keeps any image or GIF already stored in the state and only stamps the failure flag and time
     * that shouldSkipLoad reads.
     */
    private void markLoadFailed(String url, boolean gif) {
        long now = System.currentTimeMillis();
        if (gif) {
            gifStates.compute(url, (key, existing) -> {
                GifLoadState state = existing == null ? new GifLoadState() : existing;
                state.failed = true;
                state.revealStart = now;
                return state;
            });
        } else {
            imageStates.compute(url, (key, existing) -> {
                ImageLoadState state = existing == null ? new ImageLoadState() : existing;
                state.failed = true;
                state.revealStart = now;
                return state;
            });
        }
    }

    /**
     * Matches a case-sensitive "data:" prefix.
     */
    private boolean isDataUri(String url) {
        return url != null && url.startsWith("data:");
    }

    /**
     * Ignores case. The ".svg" suffix must end the whole string, so a remote URL followed by a
     * query string is not treated as SVG; a data URI counts as SVG by its mime prefix.
     */
    private boolean isSvgUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.endsWith(".svg") || lower.startsWith("data:image/svg+xml");
    }

    /**
     * Strips the query before checking the extension, so "clip.MP4?t=5" counts as a video. Only
     * the four listed extensions are recognised.
     */
    private static boolean isVideoUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        int queryIndex = lower.indexOf('?');
        if (queryIndex >= 0) {
            lower = lower.substring(0, queryIndex);
        }
        return lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mov") || lower.endsWith(".m4v");
    }

    /**
     * The metadata is everything between "data:" and the first comma, and only a trailing
     * ";base64" is removed from it. "data:image/png;base64,AAAA" gives mime "image/png" with
     * base64 set. Other parameters such as a charset stay in the mime string. Text payloads are
     * URL-decoded, which also turns '+' into a space.
     */
    private DataUri parseDataUri(String url) {
        if (!isDataUri(url)) return null;
        int comma = url.indexOf(',');
        if (comma < 0) return null;
        String meta = url.substring(5, comma);
        String dataPart = url.substring(comma + 1);
        boolean base64 = meta.endsWith(";base64");
        String mime = meta;
        if (base64) {
            mime = meta.substring(0, meta.length() - 7);
        }
        if (mime.isBlank()) {
            mime = "text/plain";
        }
        DataUri data = new DataUri();
        data.mime = mime;
        data.base64 = base64;
        try {
            if (base64) {
                data.bytes = Base64.getDecoder().decode(dataPart);
            } else {
                data.text = URLDecoder.decode(dataPart, StandardCharsets.UTF_8);
                data.bytes = data.text.getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException ignored) {
            data.text = null;
            data.bytes = new byte[0];
        }
        return data;
    }

    /**
     * Picks one of three routes. A data URI is decoded and rasterised on the common pool, as SVG
     * when its mime contains "svg" and through ImageIO otherwise. A remote SVG is fetched as text,
     * rasterised, and turns any failure into null. Any other URL goes to HttpUtils with the size
     * limits. A null or empty URL completes at once with null.
     */
    private CompletableFuture<BufferedImage> loadImageAdvanced(String url, int maxWidth, int maxHeight) {
        if (url == null || url.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        DataUri data = parseDataUri(url);
        if (data != null) {
            if (data.mime.contains("svg")) {
                String svg = data.text != null ? data.text : new String(data.bytes, StandardCharsets.UTF_8);
                return CompletableFuture.supplyAsync(() -> fitImage(renderSvg(svg, -1, -1), maxWidth, maxHeight));
            }
            return CompletableFuture.supplyAsync(() -> fitImage(loadRasterImage(data.bytes), maxWidth, maxHeight));
        }
        if (isSvgUrl(url)) {
            return HttpUtils.get(url)
                    .thenApply(fetchedSvg -> fitImage(renderSvg(fetchedSvg, -1, -1), maxWidth, maxHeight))
                    .exceptionally(ignored -> null);
        }
        return HttpUtils.loadImage(url, maxWidth, maxHeight);
    }

    /**
     * Only scales down, keeping the aspect ratio; a limit of zero or less means no limit on that
     * side. A 2400x600 image under 1200x1200 gets ratio 0.5 and becomes 1200x300.
     */
    private BufferedImage fitImage(BufferedImage image, int maxWidth, int maxHeight) {
        if (image == null) return null;
        if ((maxWidth > 0 && image.getWidth() > maxWidth) || (maxHeight > 0 && image.getHeight() > maxHeight)) {
            float widthRatio = maxWidth > 0 ? (float) maxWidth / image.getWidth() : Float.MAX_VALUE;
            float heightRatio = maxHeight > 0 ? (float) maxHeight / image.getHeight() : Float.MAX_VALUE;
            float ratio = Math.min(widthRatio, heightRatio);
            int targetWidth = Math.max(1, Math.round(image.getWidth() * ratio));
            int targetHeight = Math.max(1, Math.round(image.getHeight() * ratio));
            return scaleImage(image, targetWidth, targetHeight);
        }
        return image;
    }

    /**
     * ImageIO.read returns null for formats it cannot read, and any exception is also turned into
     * null.
     */
    private BufferedImage loadRasterImage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
            return ImageIO.read(stream);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A size of -1 means the dimension is not given. If both are missing the intrinsic size is
     * used, and if one is given the other keeps the aspect ratio. With an intrinsic size of
     * 300x150 and a requested width of 600, the height becomes 300. The 2048 cap is applied to
     * each side separately, so hitting it on one side changes the aspect ratio.
     */
    private BufferedImage renderSvg(String svg, int width, int height) {
        if (svg == null || svg.isBlank()) return null;
        int[] svgSize = extractSvgSize(svg);
        int intrinsicWidth = svgSize[0] > 0 ? svgSize[0] : SVG_DEFAULT_WIDTH;
        int intrinsicHeight = svgSize[1] > 0 ? svgSize[1] : SVG_DEFAULT_HEIGHT;
        if (width <= 0 && height <= 0) {
            width = intrinsicWidth;
            height = intrinsicHeight;
        } else if (width > 0 && height <= 0) {
            height = Math.max(1, Math.round(intrinsicHeight * ((float) width / intrinsicWidth)));
        } else if (height > 0 && width <= 0) {
            width = Math.max(1, Math.round(intrinsicWidth * ((float) height / intrinsicHeight)));
        }
        width = Math.min(width, SVG_MAX_SIZE);
        height = Math.min(height, SVG_MAX_SIZE);
        SvgTranscoder transcoder = new SvgTranscoder();
        if (width > 0) {
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) width);
        }
        if (height > 0) {
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) height);
        }
        try {
            TranscoderInput input = new TranscoderInput(new StringReader(svg));
            transcoder.transcode(input, null);
            return transcoder.getImage();
        } catch (TranscoderException ignored) {
            return null;
        }
    }

    /**
     * Returns a width and height, with -1 for any side that is unknown. The viewBox wins when it
     * has four parts and a positive size, so viewBox "0 0 24 24" with width "48" gives 24x24.
     * Percentages resolve against the defaults, so width="50%" gives 150.
     */
    private int[] extractSvgSize(String svg) {
        if (svg == null) return new int[]{-1, -1};
        Matcher tagMatcher = SVG_TAG_PATTERN.matcher(svg);
        if (!tagMatcher.find()) return new int[]{-1, -1};
        String tag = tagMatcher.group();
        Matcher attrMatcher = SVG_ATTR_PATTERN.matcher(tag);
        String width = null;
        String height = null;
        String viewBox = null;
        while (attrMatcher.find()) {
            String attr = attrMatcher.group(1).toLowerCase();
            String value = attrMatcher.group(2);
            if ("width".equals(attr)) {
                width = value;
            } else if ("height".equals(attr)) {
                height = value;
            } else if ("viewbox".equals(attr)) {
                viewBox = value;
            }
        }
        if (viewBox != null) {
            // Commas are treated as spaces, so "0,0,24,24" parses the same as "0 0 24 24".
            String[] parts = viewBox.replaceAll("[,]", " ").trim().split("\\s+");
            if (parts.length >= 4) {
                int vw = MarkdownWidget.parseSizeValue(parts[2], SVG_DEFAULT_WIDTH);
                int vh = MarkdownWidget.parseSizeValue(parts[3], SVG_DEFAULT_HEIGHT);
                if (vw > 0 && vh > 0) {
                    return new int[]{vw, vh};
                }
            }
        }
        int w = MarkdownWidget.parseSizeValue(width, SVG_DEFAULT_WIDTH);
        int h = MarkdownWidget.parseSizeValue(height, SVG_DEFAULT_HEIGHT);
        return new int[]{w, h};
    }

    /**
     * Returns 0 when there is no URL or no state; drawProgressiveImage draws an image with a
     * reveal time of 0 in full straight away.
     */
    private long getRevealStart(String url, boolean gif) {
        if (url == null) return 0L;
        if (gif) {
            GifLoadState state = gifStates.get(url);
            return state != null ? state.revealStart : 0L;
        }
        ImageLoadState state = imageStates.get(url);
        return state != null ? state.revealStart : 0L;
    }

    /**
     * Wipes the image in from the top. progress is elapsed time divided by 900 ms, so at 450 ms a
     * 100-px image shows its top 50 rows over the placeholder. A reveal time in the future draws
     * nothing. absX and absY are the segment's screen position, used for the scissor while drawing
     * happens at the translated origin.
     */
    private void drawProgressiveImage(IDrawContext ctx, BufferedImage image, BufferedImage placeholder, int absX, int absY, int width, int height, long revealStart) {
        if (image == null) return;
        if (revealStart <= 0L) {
            ctx.drawBufferedImage(image, 0, 0, width, height);
            return;
        }
        float progress = (System.currentTimeMillis() - revealStart) / (float) IMAGE_REVEAL_DURATION_MS;
        if (progress >= 1.0f) {
            ctx.drawBufferedImage(image, 0, 0, width, height);
            return;
        }
        if (progress <= 0.0f) {
            return;
        }
        if (placeholder != null) {
            ctx.drawBufferedImage(placeholder, 0, 0, width, height);
        }
        // At least one row is shown as soon as progress is positive.
        int revealHeight = Math.max(1, (int) (height * progress));
        ctx.enableScissor(absX, absY, absX + width, absY + revealHeight);
        ctx.drawBufferedImage(image, 0, 0, width, height);
        ctx.disableScissor();
    }

    /**
     * If both sizes are given they are used as they are; if one is given, the other follows the
     * image's aspect ratio; if neither is, the natural size is used. The result is then shrunk to
     * the max width and then the max height, keeping its aspect ratio. An 800x400 image given
     * width 200 becomes 200x100, and with a max height of 50 it becomes 100x50.
     */
    private void applyImageSizing(TextSegment segment, int imageWidth, int imageHeight, int specifiedWidth, int specifiedHeight, int maxWidth, int maxHeight) {
        int baseWidth = Math.max(1, imageWidth);
        int baseHeight = Math.max(1, imageHeight);
        float width;
        float height;
        if (specifiedWidth > 0 && specifiedHeight > 0) {
            width = specifiedWidth;
            height = specifiedHeight;
        } else if (specifiedWidth > 0) {
            width = specifiedWidth;
            height = baseHeight * (width / baseWidth);
        } else if (specifiedHeight > 0) {
            height = specifiedHeight;
            width = baseWidth * (height / baseHeight);
        } else {
            width = baseWidth;
            height = baseHeight;
        }
        if (maxWidth > 0 && width > maxWidth) {
            float scale = maxWidth / width;
            width *= scale;
            height *= scale;
        }
        if (maxHeight > 0 && height > maxHeight) {
            float scale = maxHeight / height;
            width *= scale;
            height *= scale;
        }
        segment.width = Math.max(1, Math.round(width));
        segment.height = Math.max(1, Math.round(height));
    }

    /**
     * Walks the flexmark tree with a cursor made of currentX and currentY plus stacks for style,
     * scale and indentation. Each handler pushes its state, visits its children and pops the state
     * again. startNewLine appends a line and moves currentY past it at once, so currentY is always
     * the y of the next line. Any node type without a handler below has its children visited by
     * the base visitor.
     */
    private static class MarkdownVisitor extends NodeVisitor {
        /**
         * initialMaxWidth is the full wrap width. currentMaxWidth is what remains for the current
         * line after its indent and padding, and startNewLine recomputes it.
         */
        private final int initialMaxWidth;
        private int currentMaxWidth;
        private final MarkdownWidget widget;
        private final List<RenderLine> lines = new ArrayList<>();
        /**
         * The bottom entry is an empty set that popStyle never removes, so peek always works.
         */
        private final Stack<EnumSet<Style>> styleStack = new Stack<>();
        private final Stack<Float> scaleStack = new Stack<>();
        private final Stack<Integer> listIndentStack = new Stack<>();
        /**
         * For ordered lists the top entry is the next number to print; bullet lists push 0 here
         * only to keep the push and pop pairs matched.
         */
        private final Stack<Integer> listCounter = new Stack<>();
        private int currentX = 0;
        private int currentY = 0;
        private RenderLine currentLine;
        /**
         * Top padding for the first code-block line, which the next startNewLine that creates a
         * code-block line uses up.
         */
        private int pendingCodeBlockTopPadding = 0;
        private int pendingCodeBlockBottomPadding = 0;

        /**
         * Used only by HTML p, div and center elements, to shift their lines after layout.
         */
        private enum Alignment { LEFT, CENTER, RIGHT }

        /**
         * Each handler sends its node type to the private visit overload for it. The first line is
         * created here, so processText and the other handlers always find a currentLine unless
         * beginBlock has cleared it.
         */
        public MarkdownVisitor(int maxWidth, MarkdownWidget widget) {
            this.initialMaxWidth = maxWidth;
            this.currentMaxWidth = maxWidth;
            this.widget = widget;
            styleStack.push(EnumSet.noneOf(Style.class));
            scaleStack.push(1.0f);
            listIndentStack.push(0);
            addHandler(new VisitHandler<>(Text.class, this::visit));
            addHandler(new VisitHandler<>(StrongEmphasis.class, this::visit));
            addHandler(new VisitHandler<>(Emphasis.class, this::visit));
            addHandler(new VisitHandler<>(Strikethrough.class, this::visit));
            addHandler(new VisitHandler<>(Ins.class, this::visit));
            addHandler(new VisitHandler<>(Link.class, this::visit));
            addHandler(new VisitHandler<>(AutoLink.class, this::visit));
            addHandler(new VisitHandler<>(Code.class, this::visit));
            addHandler(new VisitHandler<>(FencedCodeBlock.class, this::visit));
            addHandler(new VisitHandler<>(Heading.class, this::visit));
            addHandler(new VisitHandler<>(Paragraph.class, this::visit));
            addHandler(new VisitHandler<>(SoftLineBreak.class, this::visit));
            addHandler(new VisitHandler<>(HardLineBreak.class, this::visit));
            addHandler(new VisitHandler<>(BlockQuote.class, this::visit));
            addHandler(new VisitHandler<>(BulletList.class, this::visit));
            addHandler(new VisitHandler<>(OrderedList.class, this::visit));
            addHandler(new VisitHandler<>(ListItem.class, this::visit));
            addHandler(new VisitHandler<>(TaskListItem.class, this::visit));
            addHandler(new VisitHandler<>(ThematicBreak.class, this::visit));
            addHandler(new VisitHandler<>(TableBlock.class, this::visit));
            addHandler(new VisitHandler<>(Image.class, this::visit));
            addHandler(new VisitHandler<>(HtmlInline.class, this::visit));
            addHandler(new VisitHandler<>(HtmlBlock.class, this::visit));
            startNewLine(false);
        }

        /**
         * Drops the trailing empty line unless it is the only line. The widget measures content
         * height from the last line, so this removes empty space at the bottom.
         */
        public List<RenderLine> getLines() {
            if (currentLine != null && currentLine.segments.isEmpty() && lines.size() > 1) lines.remove(currentLine);
            return lines;
        }

        /**
         * A paragraph break adds a 4-px gap only after a line that has content, so consecutive
         * breaks do not stack gaps. The base height is 9 × scale plus any code padding, so a scale
         * of 1.8 gives 16. Images grow this height later and move currentY by the same amount.
         */
        private void startNewLine(boolean isParagraphBreak) {
            if (isParagraphBreak && currentLine != null && !currentLine.segments.isEmpty()) currentY += 4;
            int indent = listIndentStack.peek();
            currentLine = new RenderLine();
            currentLine.scale = scaleStack.peek();
            currentLine.y = currentY;
            currentLine.indentation = indent;
            currentLine.styles.addAll(styleStack.peek());
            // Code-block lines get horizontal padding on every line, but the pending vertical
            // padding only on the line that uses it up.
            if (currentLine.styles.contains(Style.CODE_BLOCK)) {
                currentLine.paddingLeft = widget.codeBlockPadding;
                currentLine.paddingRight = widget.codeBlockPadding;
                currentLine.paddingTop = pendingCodeBlockTopPadding;
                currentLine.paddingBottom = pendingCodeBlockBottomPadding;
                pendingCodeBlockTopPadding = 0;
                pendingCodeBlockBottomPadding = 0;
            }
            currentLine.height = (int) (9.0f * currentLine.scale) + currentLine.paddingTop + currentLine.paddingBottom;
            lines.add(currentLine);
            currentX = indent + currentLine.paddingLeft;
            currentMaxWidth = initialMaxWidth - indent - currentLine.paddingLeft - currentLine.paddingRight;
            currentY += currentLine.height;
        }

        /**
         * Gives back an empty trailing line's height so a block does not start below a blank line,
         * or adds a 4-px gap after real content. Setting currentLine to null makes the next
         * producer start a fresh line.
         */
        private void beginBlock() {
            if (currentLine != null && currentLine.segments.isEmpty()) {
                lines.remove(currentLine);
                currentY -= currentLine.height;
            }
            if (currentLine != null && !currentLine.segments.isEmpty()) {
                currentY += 4;
            }
            currentLine = null;
        }


        /**
         * Only code gets a specific font object; everything else returns null and is drawn with a
         * style prefix.
         */
        private Object resolveFont(EnumSet<Style> styles) {
            if (styles.contains(Style.CODE) && widget.isMonoFontAvailable()) {
                return FontRegistry.MONO_FONT;
            }
            return null;
        }

        /**
         * Needs a non-null currentLine because it multiplies by that line's scale; the result is
         * truncated to an int.
         */
        private int measureTextWidth(String text, EnumSet<Style> styles) {
            if (text == null || text.isEmpty()) return 0;
            if (styles.contains(Style.CODE) && widget.isMonoFontAvailable()) {
                return (int) (widget.getMonoWidth(text) * currentLine.scale);
            }
            return (int) (TextRenderer.tr.getWidth(text, getFontStyle(styles)) * currentLine.scale);
        }

        private TextRenderer.FontStyle getFontStyle(EnumSet<Style> styles) {
            boolean isBold = styles.contains(Style.BOLD);
            boolean isItalic = styles.contains(Style.ITALIC);
            if (isBold && isItalic) return TextRenderer.FontStyle.BOLD_ITALIC;
            if (isBold) return TextRenderer.FontStyle.BOLD;
            if (isItalic) return TextRenderer.FontStyle.ITALIC;
            return TextRenderer.FontStyle.REGULAR;
        }

        /**
         * Splits the text on spaces and tabs and keeps each separator as a token of its own. Only
         * non-blank tokens wrap, and only when the line already holds something, so a word wider
         * than the line sits alone and overflows, and trailing spaces never cause a wrap. "hello
         * world" becomes "hello", " " and "world", which merge into one segment when they fit.
         */
        private void processText(String text, EnumSet<Style> styles, String url) {
            if (text == null || text.isEmpty()) return;
            if (currentLine == null) startNewLine(false);
            // Newlines inside one text node become spaces, since line breaks come from separate
            // break nodes.
            String normalizedText = text.replace('\n', ' ').replace('\r', ' ');
            StringTokenizer tokenizer = new StringTokenizer(normalizedText, " \t", true);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int tokenWidth = measureTextWidth(token, styles);
                // The bounds are recomputed for every token because a wrap in the previous
                // iteration starts a line whose padding may differ.
                int lineStartX = listIndentStack.peek() + currentLine.paddingLeft;
                int lineEndX = lineStartX + currentMaxWidth;
                if (!token.trim().isEmpty() && currentX > lineStartX && currentX + tokenWidth > lineEndX) {
                    startNewLine(false);
                    lineStartX = listIndentStack.peek() + currentLine.paddingLeft;
                    lineEndX = lineStartX + currentMaxWidth;
                }
                if (!currentLine.segments.isEmpty()) {
                    TextSegment last = currentLine.segments.getLast();
                    // A token joins the previous segment when the type, style and url all match
                    // and the combined text, measured as a whole, still fits. That keeps the
                    // segment count low and uses the measured width of the whole run instead of a
                    // sum of pieces.
                    if (last.elementType == ElementType.TEXT && last.styles.equals(styles) && Objects.equals(last.url, url)) {
                        String mergedText = last.text + token;
                        int mergedWidth = measureTextWidth(mergedText, styles);
                        if (last.x + mergedWidth <= lineEndX) {
                            currentX -= last.width;
                            last.text = mergedText;
                            last.width = mergedWidth;
                            currentX += last.width;
                            continue;
                        }
                    }
                }
                // Cloning the style set stops later style pushes from changing segments that are
                // already placed.
                TextSegment newSegment = new TextSegment(token, styles.clone());
                newSegment.elementType = ElementType.TEXT;
                newSegment.url = url;
                newSegment.font = resolveFont(styles);
                newSegment.x = currentX;
                newSegment.y = currentLine.y + currentLine.paddingTop;
                newSegment.width = tokenWidth;
                newSegment.height = (int) (9.0f * currentLine.scale);
                currentLine.segments.add(newSegment);
                currentX += newSegment.width;
            }
        }

        /**
         * Code lines are cut by characters instead of words, and each cut-off remainder goes on a
         * new line. The width is read once at the start; later lines in the same block share the
         * indent and padding, so they get the same width.
         */
        private void processCodeLine(String text, EnumSet<Style> styles, String url) {
            if (text == null) text = "";
            if (currentLine == null) startNewLine(false);
            int maxWidth = currentMaxWidth;
            String remaining = text;
            while (!remaining.isEmpty()) {
                int fit = getMaxFitIndex(remaining, maxWidth, styles);
                String part = remaining.substring(0, fit);
                if (!part.isEmpty()) {
                    TextSegment segment = new TextSegment(part, styles.clone());
                    segment.elementType = ElementType.TEXT;
                    segment.url = url;
                    segment.font = resolveFont(styles);
                    segment.x = currentX;
                    segment.y = currentLine.y + currentLine.paddingTop;
                    segment.width = measureTextWidth(part, styles);
                    segment.height = (int) (9.0f * currentLine.scale);
                    currentLine.segments.add(segment);
                    currentX += segment.width;
                }
                remaining = remaining.substring(fit);
                if (!remaining.isEmpty()) {
                    startNewLine(false);
                }
            }
        }

        /**
         * Binary search for the longest prefix whose measured width is at most maxWidth, using the
         * upper middle so the loop ends. If ten 6-px characters face a limit of 40, the answer is
         * 6 (36 px). The result is never below 1, so processCodeLine always makes progress even
         * when one character is too wide.
         */
        private int getMaxFitIndex(String text, int maxWidth, EnumSet<Style> styles) {
            if (text == null || text.isEmpty()) return 0;
            int totalWidth = measureTextWidth(text, styles);
            if (totalWidth <= maxWidth) return text.length();
            int low = 1;
            int high = text.length();
            while (low < high) {
                int mid = (low + high + 1) / 2;
                String part = text.substring(0, mid);
                int width = measureTextWidth(part, styles);
                if (width <= maxWidth) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            return Math.max(1, low);
        }

        /**
         * Grows the last code line by the bottom padding and pushes currentY down by the same
         * amount, so the next line starts below the padding.
         */
        private void applyCodeBlockBottomPadding() {
            if (currentLine == null || !currentLine.styles.contains(Style.CODE_BLOCK)) return;
            int previousHeight = currentLine.height;
            currentLine.paddingBottom = widget.codeBlockPadding;
            currentLine.height = (int) (9.0f * currentLine.scale) + currentLine.paddingTop + currentLine.paddingBottom;
            currentY += currentLine.height - previousHeight;
        }

        /**
         * Inside a link, it walks up the ancestors to the nearest Link or AutoLink to find the
         * target. For a Link that is its destination; for an AutoLink it is the link's own text.
         */
        private void visit(Text textNode) {
            EnumSet<Style> styles = styleStack.peek();
            String url = null;
            if (styles.contains(Style.LINK)) {
                Node parent = textNode.getParent();
                while (parent != null && !(parent instanceof Link) && !(parent instanceof AutoLink)) {
                    parent = parent.getParent();
                }
                if (parent instanceof Link) {
                    url = ((Link) parent).getUrl().toString();
                } else if (parent != null) {
                    url = ((AutoLink) parent).getText().toString();
                }
            }
            processText(textNode.getChars().toString(), styles, url);
        }

        /**
         * When a paragraph is the only child of a list item, its content continues on the marker's
         * line, and a new line is started only if another item follows. Any other paragraph opens
         * with a paragraph break.
         */
        private void visit(Paragraph p) {
            if (p.getParent() instanceof ListItem && p.getPrevious() == null && p.getNext() == null) {
                visitChildren(p);
                if (p.getParent().getNext() != null) {
                    startNewLine(false);
                }
            } else {
                startNewLine(true);
                visitChildren(p);
            }
        }

        /**
         * A hard break starts a new line with no paragraph gap.
         */
        private void visit(HardLineBreak b) {
            startNewLine(false);
        }

        /**
         * A soft break becomes a single unlinked space in the current style, so wrapped source
         * lines join into one paragraph.
         */
        private void visit(SoftLineBreak b) {
            processText(" ", styleStack.peek(), null);
        }

        /**
         * Each inline style handler pushes its style, visits its children and pops it again, so
         * nested emphasis builds up, for example BOLD plus ITALIC inside bold italic text.
         */
        private void visit(StrongEmphasis node) {
            pushStyle(Style.BOLD);
            visitChildren(node);
            popStyle();
        }

        private void visit(Emphasis node) {
            pushStyle(Style.ITALIC);
            visitChildren(node);
            popStyle();
        }

        private void visit(Strikethrough node) {
            pushStyle(Style.STRIKETHROUGH);
            visitChildren(node);
            popStyle();
        }

        private void visit(Ins node) {
            pushStyle(Style.UNDERLINE);
            visitChildren(node);
            popStyle();
        }

        private void visit(Link node) {
            pushStyle(Style.LINK);
            visitChildren(node);
            popStyle();
        }

        private void visit(AutoLink node) {
            pushStyle(Style.LINK);
            visitChildren(node);
            popStyle();
        }

        /**
         * Inline code is added as text with the CODE style, so it wraps at spaces like ordinary
         * words and does not use the character-level cutting of code blocks.
         */
        private void visit(Code node) {
            pushStyle(Style.CODE);
            processText(node.getText().toString(), styleStack.peek(), null);
            popStyle();
        }

        /**
         * The code style is pushed before the first line is created, so that line already carries
         * CODE_BLOCK and takes the pending top padding. The style is popped before the closing
         * paragraph break, so the line after the block is a normal one.
         */
        private void visit(FencedCodeBlock node) {
            beginBlock();
            EnumSet<Style> codeBlockStyle = styleStack.peek().clone();
            codeBlockStyle.add(Style.CODE);
            codeBlockStyle.add(Style.CODE_BLOCK);
            styleStack.push(codeBlockStyle);
            pendingCodeBlockTopPadding = widget.codeBlockPadding;
            startNewLine(false);
            String content = node.getContentChars().toString();
            // Removing the final newline stops split from producing a blank last line.
            if (content.endsWith("\n")) {
                content = content.substring(0, content.length() - 1);
            }
            // An empty block still shows one padded line with its background.
            if (content.isEmpty()) {
                applyCodeBlockBottomPadding();
                popStyle();
                startNewLine(true);
                return;
            }
            // The -1 limit keeps blank lines inside the code, and they still get a line of height
            // with the background.
            String[] lines = content.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (!line.isEmpty()) {
                    processCodeLine(line, styleStack.peek(), null);
                }
                if (i < lines.length - 1) {
                    startNewLine(false);
                }
            }
            applyCodeBlockBottomPadding();
            popStyle();
            startNewLine(true);
        }

        /**
         * The first startNewLine adds the gap. Its line is then removed and currentY rewound, so
         * the gap stays and the heading line is created again with the heading scale. Levels 1 to
         * 4 get scales from 1.8 down to 1.2, and levels 5 and 6 stay at 1.0.
         */
        private void visit(Heading node) {
            startNewLine(true);
            float fontScale = switch (node.getLevel()) {
                case 1 -> 1.8f;
                case 2 -> 1.5f;
                case 3 -> 1.3f;
                case 4 -> 1.2f;
                default -> 1.0f;
            };
            float scale = fontScale;
            scaleStack.push(scale);
            lines.remove(currentLine);
            currentY -= currentLine.height;
            startNewLine(false);
            visitChildren(node);
            scaleStack.pop();
            startNewLine(true);
        }

        /**
         * Quote lines are indented by 10 px and carry BLOCKQUOTE, so drawContent paints the fill
         * and the bar to the left of that indent.
         */
        private void visit(BlockQuote quote) {
            startNewLine(true);
            pushStyle(Style.BLOCKQUOTE);
            listIndentStack.push(listIndentStack.peek() + 10);
            visitChildren(quote);
            listIndentStack.pop();
            popStyle();
            startNewLine(true);
        }

        /**
         * Each list level adds 20 px of indent, and item markers sit in that gutter.
         */
        private void visit(BulletList list) {
            startNewLine(true);
            listIndentStack.push(listIndentStack.peek() + 20);
            listCounter.push(0);
            visitChildren(list);
            listCounter.pop();
            listIndentStack.pop();
            startNewLine(true);
        }

        /**
         * The list's start number is pushed, so a list starting at 3 numbers its items 3, 4, 5 and
         * so on.
         */
        private void visit(OrderedList list) {
            startNewLine(true);
            listIndentStack.push(listIndentStack.peek() + 20);
            listCounter.push(list.getStartNumber());
            visitChildren(list);
            listCounter.pop();
            listIndentStack.pop();
            startNewLine(true);
        }

        /**
         * The marker sits 20 px left of the current indent and does not move currentX, so the
         * item's text starts at the indent. Ordered items use and then increment the top counter.
         * A task item replaces its marker with a checkbox label, after the counter has already
         * advanced.
         */
        private void visit(ListItem item) {
            startNewLine(false);
            String markerText;
            if (item.getParent() instanceof OrderedList) {
                int count = listCounter.pop();
                markerText = count + ". ";
                listCounter.push(count + 1);
            } else {
                markerText = "\u2022 ";
            }
            if (item instanceof TaskListItem) {
                markerText = ((TaskListItem) item).isItemDoneMarker() ? "[x] " : "[ ] ";
            }
            TextSegment marker = new TextSegment(markerText, styleStack.peek());
            marker.elementType = ElementType.LIST_MARKER;
            marker.x = listIndentStack.peek() - 20;
            marker.y = currentLine.y + currentLine.paddingTop;
            marker.width = measureTextWidth(markerText, styleStack.peek());
            marker.height = (int) (9.0f * currentLine.scale);
            currentLine.segments.add(marker);
            visitChildren(item);
        }

        /**
         * Task items go through the same path as list items; the ListItem handler checks the
         * actual type to choose the checkbox marker.
         */
        private void visit(TaskListItem item) {
            visit((ListItem) item);
        }

        /**
         * The rule gets a line of its own between two paragraph breaks. Its width runs from the
         * indent to currentMaxWidth.
         */
        private void visit(ThematicBreak hr) {
            startNewLine(true);
            TextSegment segment = new TextSegment("", styleStack.peek());
            segment.elementType = ElementType.HR;
            segment.x = listIndentStack.peek();
            segment.y = currentLine.y + currentLine.height / 2;
            segment.width = currentMaxWidth - segment.x;
            segment.height = 1;
            currentLine.segments.add(segment);
            startNewLine(true);
        }

        /**
         * An image is treated as a block, and centred, when it is the only child of a paragraph
         * and nothing has been placed on the current line yet. An image inside a Link takes the
         * link's destination as its click target.
         */
        private void visit(Image image) {
            String url = image.getUrl().toString();
            String linkUrl = null;
            if (image.getParent() instanceof Link) {
                linkUrl = ((Link) image.getParent()).getUrl().toString();
            }
            boolean isBlock = image.getParent() instanceof Paragraph && image.getPrevious() == null && image.getNext() == null;
            handleImage(url, linkUrl, -1, -1, -1, -1, isBlock && currentLine.segments.isEmpty());
        }

        /**
         * The table's lines are built separately and appended in one go, and then the cursor is
         * set below the last of them. An empty table only advances the cursor by 4 px.
         */
        private void visit(TableBlock table) {
            beginBlock();
            currentMaxWidth = initialMaxWidth - listIndentStack.peek();
            int tableBlockStartX = listIndentStack.peek();
            int tableBlockStartY = currentY;
            TableLayoutManager tableLayout = new TableLayoutManager(table, this);
            List<RenderLine> generatedTableLines = tableLayout.generateFinalRenderLines(tableBlockStartX, tableBlockStartY);
            lines.addAll(generatedTableLines);
            if (!generatedTableLines.isEmpty()) {
                RenderLine lastTableLine = generatedTableLines.getLast();
                currentY = lastTableLine.y + lastTableLine.height;
            } else {
                currentY = tableBlockStartY + 4;
            }
            currentX = listIndentStack.peek();
            startNewLine(true);
        }

        /**
         * Each inline HTML node is parsed on its own, so a tag's style applies only to content
         * inside that same node.
         */
        private void visit(HtmlInline html) {
            processHtml(html.getChars().toString());
        }

        private void visit(HtmlBlock html) {
            processHtml(html.getChars().toString());
        }

        /**
         * A video URL is handed to handleVideo first. A cached image or GIF gets its real size;
         * otherwise a size is reserved and a load starts, unless one is already running or the URL
         * is in its failure cooldown. Callbacks run through the screen manager: they store the
         * result, register its state with a fresh reveal and ask for a rebuild that keeps the
         * scroll, and that rebuild then finds the cached image.
         */
        private void handleImage(String url, String linkUrl, int specifiedWidth, int specifiedHeight, int maxWidth, int maxHeight, boolean isCentered) {
            if (url == null || url.isEmpty()) return;
            if (currentLine == null) startNewLine(false);

            if (MarkdownWidget.isVideoUrl(url)) {
                handleVideo(url, isCentered);
                return;
            }

            TextSegment segment = new TextSegment("", styleStack.peek());
            segment.elementType = ElementType.IMAGE;
            segment.imageUrl = url;
            segment.url = linkUrl;
            // Only a ".gif" suffix, ignoring case, picks the GIF path; a query after the extension
            // sends the URL down the image path.
            boolean isGif = url.toLowerCase().endsWith(".gif");

            int imageWidth = IMAGE_DEFAULT_SIZE;
            int imageHeight = IMAGE_DEFAULT_SIZE;
            boolean loaded = false;
            boolean loadedFromCache = false;

            // GIFs are looked up first as a full GIF state, then as a preview state, then in
            // gifCache.
            if (isGif) {
                GifLoadState gifState = gifStates.get(url);
                if (gifState != null && gifState.gif != null && gifState.gif.getFrameCount() > 0) {
                    segment.gif = gifState.gif;
                    GifDecoder.GifFrame f = segment.gif.getFrame(0);
                    if (f != null && f.image != null) { imageWidth = f.image.getWidth(); imageHeight = f.image.getHeight(); loaded = true; loadedFromCache = true; }
                } else if (gifState != null && gifState.preview != null) {
                    segment.image = gifState.preview;
                    imageWidth = gifState.preview.getWidth();
                    imageHeight = gifState.preview.getHeight();
                    loaded = true;
                    loadedFromCache = true;
                } else if (gifCache.containsKey(url)) {
                    segment.gif = gifCache.get(url);
                    if (segment.gif.getFrameCount() > 0) {
                        GifDecoder.GifFrame f = segment.gif.getFrame(0);
                        if (f != null && f.image != null) { imageWidth = f.image.getWidth(); imageHeight = f.image.getHeight(); loaded = true; loadedFromCache = true; }
                    }
                }
            } else {
                if (imageCache.containsKey(url)) {
                    segment.image = imageCache.get(url);
                    imageWidth = segment.image.getWidth();
                    imageHeight = segment.image.getHeight();
                    loaded = true;
                    loadedFromCache = true;
                }
            }

            // The reserved size comes from the given size, else the max size capped at 96, else
            // 96, and is then fitted to the max size keeping its aspect ratio. With only maxWidth
            // 50 given, the reservation is 50x96.
            if (!loaded) {
                segment.width = specifiedWidth > 0 ? specifiedWidth : (maxWidth > 0 ? Math.min(maxWidth, IMAGE_DEFAULT_SIZE) : IMAGE_DEFAULT_SIZE);
                segment.height = specifiedHeight > 0 ? specifiedHeight : (maxHeight > 0 ? Math.min(maxHeight, IMAGE_DEFAULT_SIZE) : IMAGE_DEFAULT_SIZE);
                if (maxWidth > 0 && segment.width > maxWidth) {
                    float scale = (float) maxWidth / segment.width;
                    segment.width = maxWidth;
                    segment.height = Math.max(1, Math.round(segment.height * scale));
                }
                if (maxHeight > 0 && segment.height > maxHeight) {
                    float scale = (float) maxHeight / segment.height;
                    segment.height = maxHeight;
                    segment.width = Math.max(1, Math.round(segment.width * scale));
                }

                // The preview and the full GIF are requested in parallel, so a still image can
                // appear before every frame has been decoded. Only a failed full load marks the
                // URL as failed.
                if (isGif) {
                    if (!shouldSkipLoad(url, true) && loadingGifPreviews.add(url)) {
                        HttpUtils.loadGifPreview(url, MARKDOWN_GIF_MAX_WIDTH, MARKDOWN_GIF_MAX_HEIGHT).thenAccept(previewImage ->
                                ScreenManager.getInstance().execute(() -> {
                                    loadingGifPreviews.remove(url);
                                    if (previewImage != null) {
                                        widget.registerGifPreviewState(url, previewImage, true);
                                        widget.requestRedraw(true);
                                    }
                                }));
                    }
                    if (!shouldSkipLoad(url, true) && loadingFullGifs.add(url)) {
                        HttpUtils.loadGif(url, MARKDOWN_GIF_MAX_WIDTH, MARKDOWN_GIF_MAX_HEIGHT).thenAccept(loadedGif ->
                                ScreenManager.getInstance().execute(() -> {
                                    loadingFullGifs.remove(url);
                                    if (loadedGif != null && loadedGif.getFrameCount() > 0) {
                                        gifCache.put(url, loadedGif);
                                        widget.registerGifState(url, loadedGif, true);
                                        widget.requestRedraw(true);
                                    } else {
                                        widget.markLoadFailed(url, true);
                                    }
                                }));
                    }
                } else {
                    if (!shouldSkipLoad(url, false) && loadingImages.add(url)) {
                        widget.loadImageAdvanced(url, MARKDOWN_IMAGE_MAX_WIDTH, MARKDOWN_IMAGE_MAX_HEIGHT).thenAccept(loadedImage ->
                                ScreenManager.getInstance().execute(() -> {
                                    loadingImages.remove(url);
                                    if (loadedImage != null) {
                                        imageCache.put(url, loadedImage);
                                        widget.registerImageState(url, loadedImage, true);
                                        widget.requestRedraw(true);
                                    } else {
                                        widget.markLoadFailed(url, false);
                                    }
                                }));
                    }
                }
            } else {
                // Re-registering on a cache hit passes resetReveal=false, so an image that has
                // already been revealed is not wiped in again.
                if (isGif) {
                    if (segment.gif != null) {
                        widget.registerGifState(url, segment.gif, !loadedFromCache);
                    } else if (segment.image != null) {
                        widget.registerGifPreviewState(url, segment.image, !loadedFromCache);
                    }
                } else {
                    widget.registerImageState(url, segment.image, !loadedFromCache);
                }
                widget.applyImageSizing(segment, imageWidth, imageHeight, specifiedWidth, specifiedHeight, maxWidth, maxHeight);
            }

            // Wraps like a word: only when something is already on the line and the image would
            // pass the right edge. A centred image skips this check and gets its own line below.
            int lineStartX = listIndentStack.peek() + currentLine.paddingLeft;
            int lineEndX = lineStartX + currentMaxWidth;
            if (!isCentered && currentX > lineStartX && currentX + segment.width > lineEndX) {
                startNewLine(false);
            }
            int lineContentWidth = initialMaxWidth - listIndentStack.peek() - currentLine.paddingLeft - currentLine.paddingRight;
            // Shrinks the image to the line's content width, keeping its aspect ratio. With a
            // content width of 300, a 600x200 image becomes 300x100.
            if (segment.width > lineContentWidth) {
                float ratio = (float) lineContentWidth / segment.width;
                segment.height = (int) (segment.height * ratio);
                segment.width = lineContentWidth;
            }
            lineStartX = listIndentStack.peek() + currentLine.paddingLeft;
            // A centred image always starts on a fresh line, is centred in the content width and
            // closes its line afterwards. Inline images just move currentX forward.
            if (isCentered && currentX > lineStartX) {
                startNewLine(false);
                lineStartX = listIndentStack.peek() + currentLine.paddingLeft;
                lineContentWidth = initialMaxWidth - listIndentStack.peek() - currentLine.paddingLeft - currentLine.paddingRight;
            }
            segment.y = currentLine.y + currentLine.paddingTop;
            if (isCentered) {
                segment.x = lineStartX + (lineContentWidth - segment.width) / 2;
            } else {
                segment.x = currentX;
                currentX += segment.width;
            }
            int originalLineHeight = currentLine.height;
            // The line grows to the image height and currentY moves by the growth, so later lines
            // sit below the image.
            currentLine.height = Math.max(currentLine.height, segment.height);
            currentY += currentLine.height - originalLineHeight;
            currentLine.segments.add(segment);
            if (isCentered) startNewLine(false);
        }

        /**
         * Videos get a fixed card, up to 360 px wide and 120 px tall, and clicking it opens the
         * video URL. A centred card gets a currentX that puts it in the middle of the available
         * width but never left of the indent.
         */
        private void handleVideo(String url, boolean isCentered) {
            TextSegment segment = new TextSegment("", styleStack.peek());
            segment.elementType = ElementType.VIDEO;
            segment.url = url;
            segment.imageUrl = url;
            int availableWidth = Math.max(1, currentMaxWidth);
            segment.width = Math.min(360, availableWidth);
            segment.height = 120;

            if (isCentered) {
                currentX = Math.max(listIndentStack.peek(), (currentMaxWidth - segment.width) / 2);
            }

            int lineStartX = listIndentStack.peek() + currentLine.paddingLeft;
            int lineEndX = lineStartX + currentMaxWidth;
            if (!isCentered && currentX > lineStartX && currentX + segment.width > lineEndX) {
                startNewLine(false);
            }
            segment.x = currentX;
            segment.y = currentLine.y + currentLine.paddingTop;
            currentLine.segments.add(segment);
            currentX += segment.width;

            int originalLineHeight = currentLine.height;
            currentLine.height = Math.max(currentLine.height, segment.height);
            currentY += currentLine.height - originalLineHeight;
            currentLine.paddingBottom = Math.max(currentLine.paddingBottom, 4);
            if (isCentered) startNewLine(false);
        }

        /**
         * Reads the width and height attributes, with percentages taken against the line's content
         * width. Size declarations in the style attribute come after them and override them, while
         * "max-" values become limits. Values that parse to zero or less are ignored. The image is
         * centred when its parent is centre-aligned and holds nothing but this one element.
         */
        private void handleHtmlImage(Element element) {
            String url = element.attr("src");
            String linkUrl = null;
            if (element.parent() != null && "a".equalsIgnoreCase(element.parent().tagName())) {
                linkUrl = element.parent().attr("href");
            }

            int specifiedWidth = -1;
            int specifiedHeight = -1;
            int maxWidth = -1;
            int maxHeight = -1;
            int lineContentWidth = initialMaxWidth - listIndentStack.peek();
            if (currentLine != null) {
                lineContentWidth = initialMaxWidth - listIndentStack.peek() - currentLine.paddingLeft - currentLine.paddingRight;
            }

            try {
                if (element.hasAttr("width")) {
                    specifiedWidth = MarkdownWidget.parseSizeValue(element.attr("width"), lineContentWidth);
                }
                if (element.hasAttr("height")) {
                    specifiedHeight = MarkdownWidget.parseSizeValue(element.attr("height"), lineContentWidth);
                }
            } catch (NumberFormatException ignored) {}

            String styleAttr = element.attr("style");
            if (styleAttr != null && !styleAttr.isBlank()) {
                Matcher matcher = STYLE_SIZE_PATTERN.matcher(styleAttr.toLowerCase());
                while (matcher.find()) {
                    boolean isMax = matcher.group(1) != null;
                    String dimension = matcher.group(2);
                    String value = matcher.group(3);
                    int parsed = MarkdownWidget.parseSizeValue(value, lineContentWidth);
                    if (parsed <= 0) continue;
                    if ("width".equals(dimension)) {
                        if (isMax) maxWidth = parsed; else specifiedWidth = parsed;
                    } else if ("height".equals(dimension)) {
                        if (isMax) maxHeight = parsed; else specifiedHeight = parsed;
                    }
                }
            }

            boolean isCentered = false;
            Element parent = element.parent();
            if (parent != null) {
                String style = parent.attr("style").toLowerCase();
                String align = parent.attr("align").toLowerCase();
                // This centring check looks for "text-align:center" with no space, unlike the p,
                // div and center handling, which looks for a space after the colon.
                if ((style.contains("text-align:center") || "center".equals(align) || parent.tagName().equalsIgnoreCase("center")) && parent.text().trim().isEmpty() && parent.children().size() == 1) {
                    isCentered = true;
                }
            }

            handleImage(url, linkUrl, specifiedWidth, specifiedHeight, maxWidth, maxHeight, isCentered);
        }

        /**
         * Jsoup wraps the fragment in a body element, and only the body's children are laid out.
         */
        private void processHtml(String html) {
            Document doc = Jsoup.parseBodyFragment(html);
            processJsoupNodeList(doc.body().childNodes());
        }

        private void processJsoupNodeList(List<?> nodeList) {
            for (Object node : nodeList) {
                processJsoupNode(node);
            }
        }

        /**
         * Moves each line in the given range right by the gap between the available width and the
         * line's content span, or half that gap when centring. A line spanning 0 to 100 in 300 px
         * at indent 0 moves 100 px when centred. Empty lines, quote lines, list lines and lines
         * with no free room are left where they are.
         */
        private void alignLines(int startIndex, int endIndex, Alignment alignment) {
            if (alignment == Alignment.LEFT || startIndex < 0) return;
            for (int i = startIndex; i < endIndex && i < lines.size(); i++) {
                RenderLine line = lines.get(i);
                if (line.segments.isEmpty() || line.styles.contains(Style.BLOCKQUOTE) || line.segments.stream().anyMatch(s -> s.elementType == ElementType.LIST_MARKER)) continue;

                int minX = line.segments.stream().mapToInt(s -> s.x).min().orElse(0);
                int maxX = line.segments.stream().mapToInt(s -> s.x + s.width).max().orElse(0);
                int totalWidth = maxX - minX;
                int availableWidth = initialMaxWidth - line.indentation;
                int offset = 0;

                if (alignment == Alignment.CENTER) {
                    offset = (availableWidth - totalWidth) / 2;
                } else {
                    offset = availableWidth - totalWidth;
                }

                if (offset > 0) {
                    for (TextSegment seg : line.segments) {
                        // Subtracting minX and adding the indentation puts the left edge at indent
                        // + offset, no matter where the run started.
                        seg.x += offset - minX + line.indentation;
                    }
                }
            }
        }

        /**
         * Text nodes are added in the current style without a url. Style tags push a style around
         * their children, and an a element passes its href only to direct text children, so text
         * in nested elements shows as a link without a target. Unknown tags add no style but still
         * lay out their children, while br and img have no children laid out.
         */
        private void processJsoupNode(Object node) {
            if (node instanceof TextNode) {
                processText(((TextNode) node).text(), styleStack.peek(), null);
            } else if (node instanceof Element) {
                Element element = (Element) node;
                String tag = element.tagName().toLowerCase();
                boolean stylePushed = true;

                switch (tag) {
                    case "b", "strong" -> pushStyle(Style.BOLD);
                    case "i", "em" -> pushStyle(Style.ITALIC);
                    case "u", "ins" -> pushStyle(Style.UNDERLINE);
                    case "s", "strike", "del" -> pushStyle(Style.STRIKETHROUGH);
                    case "code" -> pushStyle(Style.CODE);
                    case "a" -> pushStyle(Style.LINK);
                    case "br" -> {
                        startNewLine(false);
                        stylePushed = false;
                    }
                    case "p", "div", "center" -> {
                        // lineStart ends up at the index of the line this block opens. If the
                        // previous last line was empty it is included in the range, which does no
                        // harm because alignLines skips empty lines. With no lines at all, -1
                        // becomes 0.
                        int lineStart = lines.size() - 1;
                        startNewLine(true);
                        if (lineStart < 0 || !lines.get(lineStart).segments.isEmpty()) lineStart++;
                        Alignment alignment = Alignment.LEFT;
                        String alignAttr = element.attr("align").toLowerCase();
                        String styleAttr = element.attr("style").toLowerCase();
                        if (tag.equals("center") || "center".equals(alignAttr) || styleAttr.contains("text-align: center")) {
                            alignment = Alignment.CENTER;
                        } else if ("right".equals(alignAttr) || styleAttr.contains("text-align: right")) {
                            alignment = Alignment.RIGHT;
                        }
                        processJsoupNodeList(element.childNodes());
                        if (alignment != Alignment.LEFT) alignLines(lineStart, lines.size(), alignment);
                        stylePushed = false;
                    }
                    case "img" -> {
                        handleHtmlImage(element);
                        stylePushed = false;
                    }
                    default -> stylePushed = false;
                }
                if (stylePushed) {
                    if("a".equals(tag)) {
                        String href = element.attr("href");
                        for(Object child : element.childNodes()) {
                            if(child instanceof TextNode) processText(((TextNode)child).text(), styleStack.peek(), href);
                            else processJsoupNode(child);
                        }
                    } else {
                        processJsoupNodeList(element.childNodes());
                    }
                    popStyle();
                } else if (!tag.equals("p") && !tag.equals("br") && !tag.equals("img") && !tag.equals("div") && !tag.equals("center")) {
                    processJsoupNodeList(element.childNodes());
                }
            }
        }

        /**
         * First lays out each cell at unlimited width to find its natural width, and keeps the
         * widest cell per column. Then it shrinks all columns by one factor if the table would not
         * fit, lays each cell out again at its column width to get row heights, and builds the
         * lines: one for the background and top border, then a content line and a bottom-border
         * line per row.
         */
        private static class TableLayoutManager {
            private final TableBlock tableNode;
            private final MarkdownVisitor parentVisitor;
            private final List<List<List<RenderLine>>> cellLines = new ArrayList<>();
            private final List<Integer> columnWidths = new ArrayList<>();
            private final List<Integer> rowHeights = new ArrayList<>();
            private int columnCount = 0;

            TableLayoutManager(TableBlock tableNode, MarkdownVisitor parentVisitor) {
                this.tableNode = tableNode;
                this.parentVisitor = parentVisitor;
            }

            public List<RenderLine> generateFinalRenderLines(int tableStartX, int tableStartY) {
                parseAndMeasure();
                calculateColumnWidths();
                layoutCellsAndRows();
                List<RenderLine> tableRenderLines = new ArrayList<>();
                if (columnWidths.isEmpty()) return tableRenderLines;
                int cellPadding = 4;
                // The width is the column widths plus one pixel per border plus 4 px of padding on
                // each side of every column. Columns of 50 and 70 give 120 + 3 + 16 = 139.
                int totalTableWidth = columnWidths.stream().mapToInt(Integer::intValue).sum() + (columnCount + 1) + columnCount * cellPadding * 2;
                int totalTableHeight = rowHeights.stream().mapToInt(Integer::intValue).sum();

                RenderLine tableBackgroundAndBorderLine = new RenderLine();
                tableBackgroundAndBorderLine.y = tableStartY;
                tableBackgroundAndBorderLine.height = totalTableHeight;
                tableBackgroundAndBorderLine.indentation = parentVisitor.listIndentStack.peek();
                tableBackgroundAndBorderLine.scale = parentVisitor.scaleStack.peek();
                tableBackgroundAndBorderLine.styles.addAll(parentVisitor.styleStack.peek());

                TextSegment background = new TextSegment("", tableBackgroundAndBorderLine.styles);
                background.elementType = ElementType.TABLE_BACKGROUND;
                background.x = tableStartX;
                background.y = tableStartY;
                background.width = totalTableWidth;
                background.height = totalTableHeight;
                tableBackgroundAndBorderLine.segments.add(background);

                TextSegment borderTop = new TextSegment("", tableBackgroundAndBorderLine.styles);
                borderTop.elementType = ElementType.TABLE_BORDER;
                borderTop.x = tableStartX;
                borderTop.y = tableStartY;
                borderTop.width = totalTableWidth;
                borderTop.height = 1;
                tableBackgroundAndBorderLine.segments.add(borderTop);

                tableRenderLines.add(tableBackgroundAndBorderLine);
                int currentLineY = tableStartY;
                // Cell segments are copied into one content line per row, shifted to the cell
                // origin plus padding. The cell visitors laid them out starting from 0,0.
                for (int r = 0; r < cellLines.size(); r++) {
                    int rowHeight = rowHeights.get(r);
                    int rowStartX = tableStartX;
                    RenderLine rowContentLine = new RenderLine();
                    rowContentLine.y = currentLineY;
                    rowContentLine.height = rowHeight;
                    rowContentLine.indentation = parentVisitor.listIndentStack.peek();
                    rowContentLine.scale = parentVisitor.scaleStack.peek();
                    rowContentLine.styles.addAll(parentVisitor.styleStack.peek());
                    TextSegment borderLeft = new TextSegment("", rowContentLine.styles);
                    borderLeft.elementType = ElementType.TABLE_BORDER;
                    borderLeft.x = rowStartX;
                    borderLeft.y = currentLineY;
                    borderLeft.width = 1;
                    borderLeft.height = rowHeight;
                    rowContentLine.segments.add(borderLeft);
                    // Moves past the 1-px left border before placing the first cell.
                    rowStartX++;
                    for (int c = 0; c < cellLines.get(r).size(); c++) {
                        List<RenderLine> linesInCell = cellLines.get(r).get(c);
                        int cellContentX = rowStartX + cellPadding;
                        for (RenderLine lineInCell : linesInCell) {
                            for (TextSegment seg : lineInCell.segments) {
                                TextSegment newSeg = new TextSegment(seg.text, seg.styles);
                                newSeg.elementType = seg.elementType;
                                newSeg.url = seg.url;
                                newSeg.x = cellContentX + seg.x;
                                newSeg.y = currentLineY + cellPadding + seg.y;
                                newSeg.width = seg.width;
                                newSeg.height = seg.height;
                                newSeg.image = seg.image;
                                newSeg.imageUrl = seg.imageUrl;
                                newSeg.gif = seg.gif;
                                rowContentLine.segments.add(newSeg);
                            }
                        }
                        // Moves past the column and its padding on both sides, draws the 1-px
                        // divider there and moves past it, so the next cell starts after the
                        // divider.
                        rowStartX += columnWidths.get(c) + cellPadding * 2;
                        TextSegment borderVertical = new TextSegment("", rowContentLine.styles);
                        borderVertical.elementType = ElementType.TABLE_BORDER;
                        borderVertical.x = rowStartX;
                        borderVertical.y = currentLineY;
                        borderVertical.width = 1;
                        borderVertical.height = rowHeight;
                        rowContentLine.segments.add(borderVertical);
                        rowStartX++;
                    }
                    tableRenderLines.add(rowContentLine);
                    // The separator is drawn on its own 1-px line, on the row's last pixel row.
                    RenderLine rowBottomBorderLine = new RenderLine();
                    rowBottomBorderLine.y = currentLineY + rowHeight;
                    rowBottomBorderLine.height = 1;
                    rowBottomBorderLine.indentation = parentVisitor.listIndentStack.peek();
                    rowBottomBorderLine.scale = parentVisitor.scaleStack.peek();
                    rowBottomBorderLine.styles.addAll(parentVisitor.styleStack.peek());
                    TextSegment borderBottom = new TextSegment("", rowBottomBorderLine.styles);
                    borderBottom.elementType = ElementType.TABLE_BORDER;
                    borderBottom.x = tableStartX;
                    borderBottom.y = currentLineY + rowHeight - 1;
                    borderBottom.width = totalTableWidth;
                    borderBottom.height = 1;
                    rowBottomBorderLine.segments.add(borderBottom);
                    tableRenderLines.add(rowBottomBorderLine);
                    currentLineY += rowHeight;
                }
                return tableRenderLines;
            }

            /**
             * Head rows come before body rows, so row indexes here line up with the list
             * layoutCellsAndRows rebuilds. The column count is the largest number of child nodes
             * in any row, but only TableCell children get entries in cellLines. Each cell is laid
             * out at Integer.MAX_VALUE width so it never wraps, and its width is the span from the
             * first segment to the end of the last.
             */
            private void parseAndMeasure() {
                Node headNode = tableNode.getChildOfType(TableHead.class);
                Node bodyNode = tableNode.getChildOfType(TableBody.class);
                List<TableRow> rows = new ArrayList<>();
                if (headNode != null) headNode.getChildren().forEach(child -> { if (child instanceof TableRow) rows.add((TableRow) child); });
                if (bodyNode != null) bodyNode.getChildren().forEach(child -> { if (child instanceof TableRow) rows.add((TableRow) child); });
                columnCount = rows.stream().mapToInt(r -> {
                    long count = r.getChildren().spliterator().getExactSizeIfKnown();
                    if (count < 0L) {
                        int c = 0;
                        for (Node ignored : r.getChildren()) c++;
                        return c;
                    }
                    return (int) count;
                }).max().orElse(0);
                for (int i = 0; i < columnCount; i++) columnWidths.add(0);
                for (TableRow rowNode : rows) {
                    List<List<RenderLine>> rowCellLines = new ArrayList<>();
                    int col = 0;
                    for (Node cellNode : rowNode.getChildren()) {
                        if (!(cellNode instanceof TableCell)) continue;
                        MarkdownVisitor cellVisitor = new MarkdownVisitor(Integer.MAX_VALUE, parentVisitor.widget);
                        cellVisitor.visit(cellNode);
                        List<RenderLine> lines = cellVisitor.getLines();
                        rowCellLines.add(lines);
                        int maxLineWidth = 0;
                        for (RenderLine line : lines) {
                            int lineWidth = 0;
                            if (!line.segments.isEmpty()) {
                                TextSegment first = line.segments.getFirst();
                                TextSegment last = line.segments.get(line.segments.size() - 1);
                                lineWidth = (last.x + last.width) - first.x;
                            }
                            maxLineWidth = Math.max(maxLineWidth, lineWidth);
                        }
                        if (col < columnWidths.size()) columnWidths.set(col, Math.max(columnWidths.get(col), maxLineWidth));
                        col++;
                    }
                    cellLines.add(rowCellLines);
                }
            }

            /**
             * Scales every column by one factor only when the natural widths plus padding and
             * borders exceed the width available to the table, truncating the results. For two
             * columns of 150 in 200 px, padding and borders take 19 px, so the factor is 181/300
             * and each column becomes 90.
             */
            private void calculateColumnWidths() {
                int cellPadding = 4;
                int bordersWidth = columnCount + 1;
                int totalPaddingWidth = columnCount * cellPadding * 2;
                int contentWidth = columnWidths.stream().mapToInt(Integer::intValue).sum();
                int availableWidth = parentVisitor.currentMaxWidth;
                if (contentWidth + totalPaddingWidth + bordersWidth > availableWidth && contentWidth > 0) {
                    double scale = (double) (availableWidth - totalPaddingWidth - bordersWidth) / contentWidth;
                    for (int i = 0; i < columnCount; i++) columnWidths.set(i, (int) (columnWidths.get(i) * scale));
                }
            }

            /**
             * Lays each cell out again with a visitor limited to its column width and keeps the
             * tallest cell per row. The row height adds 8 for the 4-px padding above and below the
             * cell. The cells list holds only TableCell children, matching the order used when
             * cellLines was built.
             */
            private void layoutCellsAndRows() {
                Node headNode = tableNode.getChildOfType(TableHead.class);
                Node bodyNode = tableNode.getChildOfType(TableBody.class);
                List<TableRow> rows = new ArrayList<>();
                if (headNode != null) headNode.getChildren().forEach(child -> { if (child instanceof TableRow) rows.add((TableRow) child); });
                if (bodyNode != null) bodyNode.getChildren().forEach(child -> { if (child instanceof TableRow) rows.add((TableRow) child); });
                for (int r = 0; r < cellLines.size(); r++) {
                    int maxRowHeight = 0;
                    TableRow rowNode = rows.get(r);
                    List<Node> cells = new ArrayList<>();
                    rowNode.getChildren().forEach(child -> { if (child instanceof TableCell) cells.add(child); });
                    for (int c = 0; c < cellLines.get(r).size(); c++) {
                        int colWidth = columnWidths.get(c);
                        Node cellNode = cells.get(c);
                        MarkdownVisitor cellVisitor = new MarkdownVisitor(colWidth, parentVisitor.widget);
                        cellVisitor.visit(cellNode);
                        List<RenderLine> reLayoutedLines = cellVisitor.getLines();
                        cellLines.get(r).set(c, reLayoutedLines);
                        int cellHeight = 0;
                        if (!reLayoutedLines.isEmpty()) {
                            RenderLine lastLine = reLayoutedLines.getLast();
                            cellHeight = lastLine.y + lastLine.height;
                        }
                        maxRowHeight = Math.max(maxRowHeight, cellHeight);
                    }
                    rowHeights.add(maxRowHeight + 8);
                }
            }
        }

        /**
         * pushStyle adds to a copy of the current set so outer levels stay unchanged. popStyle
         * never removes the base entry, so peek always works even if pops outnumber pushes.
         */
        private void pushStyle(Style s) { EnumSet<Style> newSet = styleStack.peek().clone(); newSet.add(s); styleStack.push(newSet); }
        private void popStyle() { if (styleStack.size() > 1) styleStack.pop(); }
    }
}
