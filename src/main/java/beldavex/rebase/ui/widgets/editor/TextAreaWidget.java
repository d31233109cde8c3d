/*
 * Keeps the document as a list of line builders and, after every change, derives the joined text,
 * a cached line snapshot, the search matches and a dirty flag for the visual layout. Every edit
 * goes through one private routine that clamps to the length limit, deletes, inserts, records an
 * undo action and then refreshes those derived values. The layout arrays map visual rows to (line,
 * start column) and are rebuilt lazily on the next geometry query or draw, so scrolling, hit
 * testing and painting all read the same rows. Each frame lays out, clamps the scroll, runs plugin
 * pre-draw hooks, updates brackets, paints gutter, rows, cursor, scrollbar, search box and image
 * preview, then runs plugin post-draw hooks.
 */
package beldavex.rebase.ui.widgets.editor;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.glfw.GLFW;

import beldavex.rebase.ui.widgets.editor.plugins.BracketService;
import beldavex.rebase.ui.widgets.editor.plugins.ColorTransformer;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rebase.ui.widgets.editor.plugins.EditorUndoManager;
import beldavex.rebase.ui.widgets.editor.plugins.SyntaxHighlighter;
import beldavex.rebase.ui.widgets.editor.plugins.impl.RainbowBracketsPlugin;
import beldavex.rebase.ui.widgets.editor.plugins.impl.StandardSyntaxHighlighter;
import beldavex.rebase.ui.widgets.editor.plugins.impl.StandardUndoRedoPlugin;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.ClipboardHandler;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.ITextRenderer;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.HttpUtils;

/**
 * A multi-line text editor: a list of lines with a cursor and a selection, keyboard and mouse editing, word wrap,
 * a line-number gutter, search, and {@link EditorPlugin}s. Plugins see keys and typed characters first (in
 * {@link EditorPlugin#getOrder()} order; true consumes), hear every change, and draw before and after the text.
 * {@link SyntaxHighlighter}s colour each line (called with the language), {@link ColorTransformer}s recolour it,
 * the {@link BracketService} is kept current, edits are recorded in the {@link EditorUndoManager}, and plugins that are
 * also {@link TextLineDecoration}s draw on each visible line. A new editor has the standard undo, bracket and
 * syntax plugins; it colours nothing until a language is set.
 *
 * <p>Positions are (line, column) with columns counting chars. {@link #performInsert} and {@link #performDelete} edit
 * without notifying (the undo manager notifies once after replaying); user edits, {@link #replaceRange} and
 * {@link #setText} notify plugins and {@link #onChange}.
 */
public class TextAreaWidget extends AnimatedWidget {

    public record SelectionStats(int lines, int chars, int words) {
    }

    public record SelectionRange(int startLine, int startCol, int endLine, int endCol) {
    }

    private static final int PADDING = 5;
    private static final int LINE_HEIGHT = 11;
    private static final int MONO_CHAR_WIDTH = 6;
    private static final int TAB_SIZE = 4;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final long DOUBLE_CLICK_MS = 300L;
    /**
     * Matches markdown image syntax, an exclamation mark, bracketed alt text and a parenthesised
     * http or https address; group 1 is the address used as the preview key.
     */
    private static final Pattern MARKDOWN_IMAGE = Pattern.compile("!\\[[^\\]]*]\\((https?://[^)\\s]+)\\)");
    /**
     * Shared by every editor and keyed by image address, so one download serves all editors; it is
     * emptied whole once it holds more than 64 entries.
     */
    private static final Map<String, CompletableFuture<BufferedImage>> PREVIEWS = new ConcurrentHashMap<>();
    /**
     * Width cache for chars below 256, where -1 means not yet measured; chars at or above 256 are
     * measured on every call.
     */
    private static final int[] CHAR_WIDTHS = new int[256];
    /**
     * The renderer the width cache was filled with; when TextRenderer.getTr() returns a different
     * object, the cache is reset to -1.
     */
    private static ITextRenderer charWidthsOf;

    /**
     * Receives the full joined text through notifyTextChanged after user edits, replaceRange and
     * setText; null means nobody listens.
     */
    public Consumer<String> onChange;

    /**
     * Holds at least one line at all times, and no line contains a newline: setText splits on
     * newlines and multi-line inserts split before adding lines.
     */
    private final List<StringBuilder> lines = new ArrayList<>(List.of(new StringBuilder()));
    private final List<EditorPlugin> plugins = new CopyOnWriteArrayList<>();
    /**
     * The lines joined with single newlines, rebuilt by contentChanged after each edit; being
     * volatile, a read from another thread sees the latest assignment.
     */
    private volatile String text = "";
    /**
     * Immutable copy of the lines built on first request and set back to null by contentChanged,
     * so repeated calls between edits return the same list.
     */
    private List<String> snapshot;

    /**
     * The selection runs between the anchor and the cursor; when both positions are equal nothing
     * is selected.
     */
    private int cursorLine, cursorCol, anchorLine, anchorCol;
    /**
     * Pixel offset within the row that vertical moves aim for, so Up and Down through a short line
     * return to the original column afterwards; -1 means take it from the cursor.
     */
    private int preferredX = -1;
    private float scrollX, scrollY;

    private boolean wordWrap, monospace, readOnly, markdownImagePreview;
    private boolean showLineNumbers, dimNonMatchingLines, showSearchNavigation, showCursorLineHighlight, showSearchMatchHighlight;
    private String placeholder = "";
    private String language;
    private String uploadProjectId, uploadCategory;
    private int maxLength = Integer.MAX_VALUE;

    private String searchQuery = "";
    private final List<int[]> matches = new ArrayList<>();
    private final BitSet matchLines = new BitSet();
    private int matchIndex = -1;
    private int navPrevX = -1, navNextX = -1, navY = -1;

    /**
     * Visual layout: rowLine[r] is the line shown in row r, rowStart[r] its first column,
     * lineFirstRow[l] the first row of line l. A line wrapped at column 12 followed by a short
     * line gives rowLine {0,0,1}, rowStart {0,12,0}, lineFirstRow {0,2}.
     */
    private int[] rowLine = new int[0], rowStart = new int[0], lineFirstRow = new int[0];
    private int rowCount;
    private int maxLineWidth;
    /**
     * Set by text and setting changes; while wrapping, a content width differing from layoutWidth
     * also forces a rebuild.
     */
    private boolean layoutDirty = true;
    private int layoutWidth = -1;

    /**
     * Per-line highlight cache indexed by line number: the key is the line content the colours
     * were computed for, so a line whose content moved or changed is recomputed on draw.
     */
    private final List<String> colorKeys = new ArrayList<>();
    private final List<int[]> colorValues = new ArrayList<>();
    /**
     * Combined value of two theme colours; when it differs from the current theme the cache is
     * cleared.
     */
    private int colorThemeStamp;

    private boolean dragging;
    private long lastClickTime;
    /**
     * Position of the last click, compared with the next click to detect a double click on the
     * same place.
     */
    private int lastClickLine = -1, lastClickCol = -1;
    private long blinkStart = System.currentTimeMillis();
    /**
     * Cursor position last passed to the BracketService; -1 forces the next draw to pass it again.
     */
    private int bracketCursorLine = -1, bracketCursorCol = -1;

    public TextAreaWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        setCursorHoverReactive(true);
        // Each registration re-sorts the plugin list by order, so the sequence of these calls does
        // not decide which plugin sees keys first.
        registerPlugin(new StandardUndoRedoPlugin());
        registerPlugin(new RainbowBracketsPlugin());
        registerPlugin(new StandardSyntaxHighlighter());
    }

    // --- Plugins ---

    public void registerPlugin(EditorPlugin plugin) {
        // The same plugin object is never added twice; sorting after the add keeps the list
        // ordered for the key, char and draw loops.
        if (plugin == null || plugins.contains(plugin)) return;
        plugins.add(plugin);
        plugins.sort(Comparator.comparingInt(EditorPlugin::getOrder));
        // onAttach runs after the plugin is already in the sorted list, so lookups made from it
        // can find it.
        plugin.onAttach(this);
        pluginsChanged();
    }

    public void unregisterPlugin(EditorPlugin plugin) {
        if (plugin != null && plugins.remove(plugin)) {
            plugin.onRemoved();
            pluginsChanged();
        }
    }

    private void pluginsChanged() {
        // Cached colours may come from a highlighter that was just added or removed, so they are
        // dropped and recomputed on the next draw.
        clearColorCache();
        BracketService brackets = bracketService();
        if (brackets != null) {
            // Brackets are matched only for a set language other than "plain", the same rule
            // prepareBrackets checks.
            brackets.setEnabled(language != null && !"plain".equals(language));
            brackets.markDirty();
            bracketCursorLine = -1;
        }
    }

    private EditorUndoManager undoManager() {
        // Returns the first undo manager in plugin order; later ones are never used for recording
        // or for undo and redo.
        for (EditorPlugin plugin : plugins) if (plugin instanceof EditorUndoManager undo) return undo;
        return null;
    }

    private BracketService bracketService() {
        for (EditorPlugin plugin : plugins) if (plugin instanceof BracketService brackets) return brackets;
        return null;
    }

    // --- Text ---

    public String getText() {
        return text;
    }

    /** Replaces the whole text (clamping the cursor, clearing the undo history) and notifies when it changed. */
    public void setText(String value) {
        String clean = normalize(value);
        // The length limit is applied before comparing, so text longer than maxLength that equals
        // the current text after truncation changes nothing.
        if (clean.length() > maxLength) clean = clean.substring(0, maxLength);
        // Equal text returns early, keeping the undo history and sending no notification.
        if (clean.equals(text)) return;
        lines.clear();
        // The -1 limit keeps trailing empty strings, so "a\n" gives two lines, the second empty.
        for (String line : clean.split("\n", -1)) lines.add(new StringBuilder(line));
        // The cursor keeps its old position, clamped into the new text, and the selection
        // collapses onto it.
        cursorLine = clampLine(cursorLine);
        cursorCol = clampCol(cursorLine, cursorCol);
        anchorLine = cursorLine;
        anchorCol = cursorCol;
        contentChanged();
        EditorUndoManager undo = undoManager();
        // The history is cleared after contentChanged because its recorded positions refer to the
        // replaced text.
        if (undo != null) undo.clear();
        notifyTextChanged();
    }

    public List<String> getLinesSnapshot() {
        // Built lazily because the bracket service asks for the snapshot on every draw, while
        // edits happen far less often.
        if (snapshot == null) {
            List<String> copy = new ArrayList<>(lines.size());
            for (StringBuilder line : lines) copy.add(line.toString());
            snapshot = List.copyOf(copy);
        }
        return snapshot;
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getLineLength(int line) {
        return line >= 0 && line < lines.size() ? lines.get(line).length() : 0;
    }

    public String getCurrentLineText() {
        return lines.get(cursorLine).toString();
    }

    /** The identifier characters (letters, digits, '_') right before the cursor. */
    public String getWordBeforeCursor() {
        StringBuilder line = lines.get(cursorLine);
        int start = cursorCol;
        while (start > 0 && isIdentifierChar(line.charAt(start - 1))) start--;
        return line.substring(start, cursorCol);
    }

    /** Inserts at the cursor (a selection is dropped, not replaced) and leaves the cursor after the text; does not notify. */
    public void performInsert(String insert, boolean recordUndo) {
        // The anchor is ignored here and edit moves it to the cursor, so any selection is left in
        // the text and deselected.
        edit(cursorLine, cursorCol, cursorLine, cursorCol, insert, recordUndo);
    }

    /** Deletes a range and leaves the cursor at its start; does not notify. */
    public void performDelete(int startLine, int startCol, int endLine, int endCol, boolean recordUndo) {
        // The two ends may come in either order and out of range; orderedRange clamps them into
        // the text and puts the earlier first.
        int[] range = orderedRange(startLine, startCol, endLine, endCol);
        edit(range[0], range[1], range[2], range[3], "", recordUndo);
    }

    /** Replaces a range with text (one undo step), leaves the cursor after it and notifies. */
    public void replaceRange(int startLine, int startCol, int endLine, int endCol, String newText) {
        int[] range = orderedRange(startLine, startCol, endLine, endCol);
        // Recorded as a single undo action even when it both removes and inserts text.
        boolean changed = edit(range[0], range[1], range[2], range[3], newText, true);
        ensureCursorVisible();
        if (changed) notifyTextChanged();
    }

    /** Tells the plugins and {@link #onChange} about the current text. */
    public void notifyTextChanged() {
        String current = text;
        for (EditorPlugin plugin : plugins) plugin.onTextChanged(current);
        if (onChange != null) onChange.accept(current);
    }

    /** Replaces an ordered, clamped range, within maxLength; the cursor ends after the new text. True when the text changed. */
    private boolean edit(int sl, int sc, int el, int ec, String newText, boolean recordUndo) {
        // Line endings in the new text are normalised first, so pasted CRLF text becomes plain
        // newline separated lines.
        String inserted = normalize(newText);
        String removed = rangeText(sl, sc, el, ec);
        // Room is the limit minus the length left after removal. With maxLength 10, an 8-char text
        // and 2 chars removed, room is 4 and "abcdef" is cut to "abcd"; a negative room cuts the
        // insertion to nothing.
        int room = maxLength - (text.length() - removed.length());
        if (inserted.length() > room) inserted = inserted.substring(0, Math.max(0, room));
        // Deleting first keeps (sl, sc) valid as the insertion point, because the deletion only
        // removes text after it.
        if (!removed.isEmpty()) deleteRaw(sl, sc, el, ec);
        int[] end = insertRaw(sl, sc, inserted);
        // The cursor and anchor both end after the inserted text, so every edit leaves no
        // selection.
        cursorLine = anchorLine = end[0];
        cursorCol = anchorCol = end[1];
        preferredX = -1;
        // Nothing removed and nothing inserted, as with Backspace at the very start, records no
        // undo action and skips contentChanged.
        if (removed.isEmpty() && inserted.isEmpty()) return false;
        EditorUndoManager undo = recordUndo ? undoManager() : null;
        if (undo != null) {
            // The undo action type follows from which side is empty: insert only, delete only, or
            // a replace carrying both texts.
            if (removed.isEmpty()) undo.addInsertAction(sl, sc, inserted);
            else if (inserted.isEmpty()) undo.addDeleteAction(sl, sc, el, ec, removed);
            else undo.addReplaceAction(sl, sc, el, ec, removed, inserted);
        }
        contentChanged();
        return true;
    }

    /**
     * On several lines, the first line keeps its prefix up to sc, takes the suffix of the last
     * line from ec, and the lines between and the last line are removed.
     */
    private void deleteRaw(int sl, int sc, int el, int ec) {
        StringBuilder first = lines.get(sl);
        if (sl == el) {
            first.delete(sc, ec);
            return;
        }
        StringBuilder last = lines.get(el);
        first.setLength(sc);
        first.append(last, ec, last.length());
        lines.subList(sl + 1, el + 1).clear();
    }

    /**
     * On one line the text is inserted in place; the returned position is where the inserted text
     * ends.
     */
    private int[] insertRaw(int line, int col, String insert) {
        StringBuilder target = lines.get(line);
        if (insert.indexOf('\n') < 0) {
            target.insert(col, insert);
            return new int[]{line, col + insert.length()};
        }
        String[] parts = insert.split("\n", -1);
        // The rest of the target line after the insertion point moves to the end of the last new
        // line: "abXY" with "1\n2" inserted at column 2 becomes "ab1" and "2XY", and the cursor
        // goes to line+1, column 1.
        String tail = target.substring(col);
        target.setLength(col);
        target.append(parts[0]);
        List<StringBuilder> added = new ArrayList<>(parts.length - 1);
        for (int i = 1; i < parts.length; i++) added.add(new StringBuilder(parts[i]));
        added.getLast().append(tail);
        lines.addAll(line + 1, added);
        return new int[]{line + parts.length - 1, parts[parts.length - 1].length()};
    }

    /**
     * Joins the covered pieces with newlines, matching how text joins lines, so removed text can
     * be reinserted unchanged.
     */
    private String rangeText(int sl, int sc, int el, int ec) {
        if (sl == el) return lines.get(sl).substring(sc, ec);
        StringBuilder out = new StringBuilder(lines.get(sl).substring(sc));
        for (int i = sl + 1; i < el; i++) out.append('\n').append(lines.get(i));
        return out.append('\n').append(lines.get(el), 0, ec).toString();
    }

    /**
     * Rebuilds the joined text from every line, so each edit costs time in proportion to the whole
     * document.
     */
    private void contentChanged() {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) all.append('\n');
            all.append(lines.get(i));
        }
        text = all.toString();
        snapshot = null;
        layoutDirty = true;
        BracketService brackets = bracketService();
        if (brackets != null) brackets.markDirty();
        bracketCursorLine = -1;
        // Matches are recomputed against the new text while a query is active, keeping search
        // highlights aligned with edits.
        if (!searchQuery.isEmpty()) {
            runSearch();
            // When edits remove matches, the current index is pulled back to the last one,
            // becoming -1 when none remain.
            if (matchIndex >= matches.size()) matchIndex = matches.size() - 1;
        }
        resetBlink();
    }

    private static String normalize(String value) {
        // CRLF is replaced before lone CR, so a CRLF pair becomes one newline rather than two.
        return value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n');
    }

    // --- Cursor and selection ---

    public int getCursorLine() {
        return cursorLine;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    public void setCursor(int line, int col) {
        // Collapses any selection; the column is clamped inside moveTo against the clamped line.
        moveTo(clampLine(line), col, false);
    }

    /** Selects from (startLine, startCol), the anchor, to (endLine, endCol), where the cursor goes. */
    public void setSelection(int startLine, int startCol, int endLine, int endCol) {
        anchorLine = clampLine(startLine);
        anchorCol = clampCol(anchorLine, startCol);
        // The cursor end goes through moveTo with extend, which keeps the anchor set just above.
        moveTo(clampLine(endLine), endCol, true);
    }

    public boolean hasActiveSelection() {
        return anchorLine != cursorLine || anchorCol != cursorCol;
    }

    /** The selection in document order, or null when nothing is selected. */
    public SelectionRange getSelectionRange() {
        if (!hasActiveSelection()) return null;
        int[] r = orderedRange(anchorLine, anchorCol, cursorLine, cursorCol);
        return new SelectionRange(r[0], r[1], r[2], r[3]);
    }

    public SelectionStats getSelectionStats() {
        SelectionRange range = getSelectionRange();
        if (range == null) return new SelectionStats(0, 0, 0);
        String selected = rangeText(range.startLine(), range.startCol(), range.endLine(), range.endCol());
        int words = 0;
        // Trimming first stops leading whitespace from producing an empty first token; the isEmpty
        // check covers a selection of whitespace only, which counts as zero words.
        for (String token : selected.trim().split("\\s+")) if (!token.isEmpty()) words++;
        // The line count is inclusive, so a selection ending at column 0 of the next line counts
        // that line too.
        return new SelectionStats(range.endLine() - range.startLine() + 1, selected.length(), words);
    }

    private void moveTo(int line, int col, boolean extend) {
        cursorLine = clampLine(line);
        cursorCol = clampCol(cursorLine, col);
        // Without extend the anchor follows the cursor, which drops the selection.
        if (!extend) {
            anchorLine = cursorLine;
            anchorCol = cursorCol;
        }
        // preferredX is cleared here; moveRows sets it again after calling this method.
        preferredX = -1;
        ensureCursorVisible();
        resetBlink();
    }

    private int clampLine(int line) {
        return Math.max(0, Math.min(line, lines.size() - 1));
    }

    private int clampCol(int line, int col) {
        return Math.max(0, Math.min(col, lines.get(line).length()));
    }

    private int[] orderedRange(int sl, int sc, int el, int ec) {
        sl = clampLine(sl);
        el = clampLine(el);
        sc = clampCol(sl, sc);
        ec = clampCol(el, ec);
        // A reversed range is swapped, so callers may pass a selection dragged backwards.
        if (sl > el || (sl == el && sc > ec)) return new int[]{el, ec, sl, sc};
        return new int[]{sl, sc, el, ec};
    }

    private String selectedText() {
        SelectionRange r = getSelectionRange();
        return r == null ? "" : rangeText(r.startLine(), r.startCol(), r.endLine(), r.endCol());
    }

    // --- Settings ---

    public void setLanguage(String language) {
        // A null language turns off highlighting and bracket matching; pluginsChanged drops cached
        // colours so the next draw uses the new language.
        this.language = language;
        pluginsChanged();
    }

    public void setMonospace(boolean monospace) {
        this.monospace = monospace;
        layoutDirty = true;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
        // Wrapped rows never scroll sideways, so a horizontal offset kept from before would hide
        // the start of each row.
        this.scrollX = 0;
        layoutDirty = true;
    }

    public void setShowLineNumbers(boolean show) {
        this.showLineNumbers = show;
        layoutDirty = true;
    }

    public void setDimNonMatchingLines(boolean dim) {
        this.dimNonMatchingLines = dim;
    }

    public void setShowSearchNavigation(boolean show) {
        this.showSearchNavigation = show;
    }

    public void setShowCursorLineHighlight(boolean show) {
        this.showCursorLineHighlight = show;
    }

    public void setShowSearchMatchHighlight(boolean show) {
        this.showSearchMatchHighlight = show;
    }

    // --- Search ---

    /** Highlights the (case-insensitive) matches and scrolls to the first one at or after the cursor; nextMatch() selects it. */
    public void search(String query) {
        searchQuery = query == null ? "" : query;
        // Resetting the index means the next nextMatch call picks the first match from the cursor
        // rather than continuing an old position.
        matchIndex = -1;
        runSearch();
        if (matches.isEmpty()) return;
        // Only scrolls so the match is centred; the cursor and selection stay where they are until
        // nextMatch.
        int[] first = matches.get(firstMatchFromCursor());
        scrollToRow(rowOf(first[0], first[1]));
    }

    /** Selects the next match, wrapping around; the first call after a search selects the first match from the cursor. */
    public void nextMatch() {
        if (matches.isEmpty()) return;
        // Wraps from the last match to the first through the modulo.
        selectMatch(matchIndex < 0 ? firstMatchFromCursor() : (matchIndex + 1) % matches.size());
    }

    private void previousMatch() {
        if (matches.isEmpty()) return;
        // Adding the match count before the modulo keeps the index non-negative: from index 0 with
        // 5 matches this gives 4.
        selectMatch(matchIndex < 0 ? firstMatchFromCursor() : (matchIndex - 1 + matches.size()) % matches.size());
    }

    private void selectMatch(int index) {
        matchIndex = index;
        int[] m = matches.get(index);
        // The anchor goes to the match start and the cursor to its end, all on the match line.
        setSelection(m[0], m[1], m[0], m[2]);
    }

    private int firstMatchFromCursor() {
        // Starting from the selection start means a match that is already selected is found again
        // rather than skipped.
        SelectionRange sel = getSelectionRange();
        int line = sel != null ? sel.startLine() : cursorLine;
        int col = sel != null ? sel.startCol() : cursorCol;
        for (int i = 0; i < matches.size(); i++) {
            int[] m = matches.get(i);
            if (m[0] > line || (m[0] == line && m[1] >= col)) return i;
        }
        // With no match after the cursor the search wraps to the first match in the document.
        return 0;
    }

    private void runSearch() {
        matches.clear();
        matchLines.clear();
        if (searchQuery.isEmpty()) return;
        // Both needle and line are lowercased with Locale.ROOT, so matching ignores case the same
        // way under every default locale.
        String needle = searchQuery.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lines.size(); i++) {
            String hay = lines.get(i).toString().toLowerCase(Locale.ROOT);
            // The next search resumes after the end of the previous match, so matches never
            // overlap: "aa" in "aaa" is found once, at column 0.
            for (int at = hay.indexOf(needle); at >= 0; at = hay.indexOf(needle, at + needle.length())) {
                matches.add(new int[]{i, at, at + needle.length()});
                matchLines.set(i);
            }
        }
    }

    // --- Geometry ---

    public float getScrollOffsetY() {
        return scrollY;
    }

    public void setScrollOffsetY(float offset) {
        ensureLayout();
        // Clamped with the layout brought up to date first, because the limit depends on the
        // current row count.
        scrollY = Math.max(0f, Math.min(offset, maxScrollY()));
    }

    public int getLineHeight() {
        return LINE_HEIGHT;
    }

    public int getGutterWidthValue() {
        if (!showLineNumbers) return 0;
        // Room for the digits of the line count, at least 2, measured with '0', plus 12 pixels for
        // the separator gap; 150 lines reserve three digit widths.
        return Math.max(2, String.valueOf(lines.size()).length()) * charWidth('0') + 12;
    }

    public int getContentStartX() {
        return getX() + PADDING + getGutterWidthValue();
    }

    public int getContentEndX() {
        return getX() + getWidth() - PADDING - SCROLLBAR_WIDTH;
    }

    public int getVisibleContentTop() {
        return getY() + PADDING;
    }

    public int getVisibleContentBottom() {
        return getY() + getHeight() - PADDING;
    }

    public int getLineScreenY(int line) {
        ensureLayout();
        // Gives the y of a line's first visual row, which may lie outside the visible area when
        // scrolled away.
        return rowY(lineFirstRow[clampLine(line)]);
    }

    public int getColumnScreenX(int line, int col) {
        ensureLayout();
        int l = clampLine(line);
        int c = clampCol(l, col);
        int row = rowOf(l, c);
        // Measures from the start of the wrapped row containing the column, not from the line
        // start, so wrapped lines get the right x.
        return getContentStartX() - Math.round(scrollX) + advance(lines.get(l), rowStart[row], c);
    }

    public int getCursorScreenX() {
        return getColumnScreenX(cursorLine, cursorCol);
    }

    public int getCursorScreenY() {
        ensureLayout();
        return rowY(rowOf(cursorLine, cursorCol));
    }

    private int rowY(int row) {
        // Row 0 sits at the content top; the rounded vertical scroll moves every row up by the
        // same amount.
        return getVisibleContentTop() + row * LINE_HEIGHT - Math.round(scrollY);
    }

    private int viewHeight() {
        return Math.max(LINE_HEIGHT, getVisibleContentBottom() - getVisibleContentTop());
    }

    private int contentWidth() {
        return getContentEndX() - getContentStartX();
    }

    private float maxScrollY() {
        // Zero when all rows fit, so short documents never scroll.
        return Math.max(0, rowCount * LINE_HEIGHT - viewHeight());
    }

    private float maxScrollX() {
        // Leaves two monospace widths beyond the longest line; wrapping needs no horizontal
        // scroll.
        return wordWrap ? 0 : Math.max(0, maxLineWidth - contentWidth() + MONO_CHAR_WIDTH * 2);
    }

    private void ensureLayout() {
        int width = contentWidth();
        // Unwrapped rows do not depend on width, so only a wrapped layout is rebuilt on resize.
        if (!layoutDirty && (!wordWrap || width == layoutWidth)) return;
        layoutDirty = false;
        layoutWidth = width;
        // Room for one row per line plus spare; addRow doubles the arrays when wrapping needs
        // more.
        int capacity = lines.size() + 16;
        rowLine = new int[capacity];
        rowStart = new int[capacity];
        lineFirstRow = new int[lines.size()];
        rowCount = 0;
        maxLineWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            StringBuilder line = lines.get(i);
            lineFirstRow[i] = rowCount;
            addRow(i, 0);
            // Lines stay single rows when wrap is off, or when the area is narrower than two
            // monospace chars, where wrapping would give near one-char rows.
            if (!wordWrap || width < MONO_CHAR_WIDTH * 2) {
                maxLineWidth = Math.max(maxLineWidth, advance(line, 0, line.length()));
                continue;
            }
            int start = 0, used = 0, lastBreak = -1;
            for (int c = 0; c < line.length(); c++) {
                int w = charAdvance(line.charAt(c));
                // The c > start condition gives every row at least one char, so a char wider than
                // the whole width does not loop forever.
                if (used + w > width && c > start) {
                    // Breaks after the last whitespace of the row when there is one, else before
                    // the char that overflowed. At width 30 with 6-pixel chars, "ab cdef" becomes
                    // rows "ab " and "cdef".
                    start = lastBreak > start ? lastBreak : c;
                    addRow(i, start);
                    // The chars already scanned past the new row start are measured again, so the
                    // width count covers the new row only.
                    used = advance(line, start, c);
                    lastBreak = -1;
                }
                used += w;
                // A break is allowed after any whitespace char, so the whitespace stays at the end
                // of the upper row.
                if (Character.isWhitespace(line.charAt(c))) lastBreak = c + 1;
            }
        }
    }

    private void addRow(int line, int start) {
        if (rowCount == rowLine.length) {
            // Doubling works because the arrays start with at least 16 slots, so rowCount is never
            // 0 here.
            rowLine = Arrays.copyOf(rowLine, rowCount * 2);
            rowStart = Arrays.copyOf(rowStart, rowCount * 2);
        }
        rowLine[rowCount] = line;
        rowStart[rowCount++] = start;
    }

    private int rowEnd(int row) {
        // A row ends where the next row of the same line starts; the last row of a line ends at
        // the line length.
        return row + 1 < rowCount && rowLine[row + 1] == rowLine[row] ? rowStart[row + 1] : lines.get(rowLine[row]).length();
    }

    private int rowOf(int line, int col) {
        ensureLayout();
        int row = lineFirstRow[line];
        while (row + 1 < rowCount && rowLine[row + 1] == line && rowStart[row + 1] <= col) row++;
        return row;
    }

    /** The column of a row nearest to a pixel offset from the row's start. */
    private int colAt(int row, int px) {
        StringBuilder line = lines.get(rowLine[row]);
        int end = rowEnd(row);
        // Only the last row of a line may return its end column, since rowOf would map the end of
        // any earlier row to the next row.
        boolean lastRowOfLine = end == line.length();
        int x = 0;
        for (int c = rowStart[row]; c < end; c++) {
            int w = charAdvance(line.charAt(c));
            // The column is chosen by the nearer char edge: a point before the middle of a char
            // lands before it.
            if (px < x + w / 2) return c;
            x += w;
        }
        // An empty row returns its start; a non-final row falls back to the column before the wrap
        // point.
        return lastRowOfLine || end == rowStart[row] ? end : end - 1;
    }

    private int[] positionAt(double mouseX, double mouseY) {
        ensureLayout();
        int row = (int) Math.floor((mouseY - getVisibleContentTop() + scrollY) / LINE_HEIGHT);
        // Points above or below the text map to the first or last row, so dragging past the edges
        // keeps selecting.
        row = Math.max(0, Math.min(row, rowCount - 1));
        int col = colAt(row, (int) Math.round(mouseX - getContentStartX() + scrollX));
        return new int[]{rowLine[row], col};
    }

    private void ensureCursorVisible() {
        ensureLayout();
        int row = rowOf(cursorLine, cursorCol);
        int top = row * LINE_HEIGHT;
        // Scrolls vertically only as far as needed to bring the cursor row fully into view.
        if (top < scrollY) scrollY = top;
        else if (top + LINE_HEIGHT > scrollY + viewHeight()) scrollY = top + LINE_HEIGHT - viewHeight();
        if (!wordWrap) {
            int x = advance(lines.get(cursorLine), 0, cursorCol);
            int width = Math.max(MONO_CHAR_WIDTH, contentWidth());
            // Horizontal scrolling leaves a margin of four monospace chars before the cursor when
            // moving left or past the right edge.
            if (x < scrollX) scrollX = Math.max(0, x - MONO_CHAR_WIDTH * 4);
            else if (x > scrollX + width - MONO_CHAR_WIDTH) scrollX = x - width + MONO_CHAR_WIDTH * 4;
        }
        clampScroll();
    }

    private void scrollToRow(int row) {
        // Puts the row in the middle of the view, then clamps so the first and last rows do not
        // scroll past the edges.
        scrollY = row * LINE_HEIGHT - viewHeight() / 2f;
        clampScroll();
    }

    private void clampScroll() {
        scrollY = Math.max(0f, Math.min(scrollY, maxScrollY()));
        scrollX = Math.max(0f, Math.min(scrollX, maxScrollX()));
    }

    private int visibleRows() {
        return Math.max(1, viewHeight() / LINE_HEIGHT);
    }

    private int advance(CharSequence line, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) x += charAdvance(line.charAt(i));
        return x;
    }

    private int charAdvance(char c) {
        // A tab is a fixed width of TAB_SIZE spaces wherever it stands, not a jump to the next tab
        // stop.
        if (monospace) return c == '\t' ? TAB_SIZE * MONO_CHAR_WIDTH : MONO_CHAR_WIDTH;
        return c == '\t' ? TAB_SIZE * charWidth(' ') : charWidth(c);
    }

    private static int charWidth(char c) {
        ITextRenderer tr = TextRenderer.getTr();
        if (c >= CHAR_WIDTHS.length) return tr.getWidth(String.valueOf(c));
        if (tr != charWidthsOf) {
            Arrays.fill(CHAR_WIDTHS, -1);
            charWidthsOf = tr;
        }
        if (CHAR_WIDTHS[c] < 0) CHAR_WIDTHS[c] = tr.getWidth(String.valueOf(c));
        return CHAR_WIDTHS[c];
    }

    // --- Keyboard ---

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        if (!visible || !active || !focused) return false;
        // Plugins get the key first in their order; the first to return true ends handling.
        for (EditorPlugin plugin : plugins) {
            if (plugin.keyPressed(key, scancode, mods)) return true;
        }
        boolean ctrl = (mods & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        boolean alt = (mods & GLFW.GLFW_MOD_ALT) != 0;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                if (hasActiveSelection()) {
                    moveTo(cursorLine, cursorCol, false);
                    return true;
                }
                // Escape with a selection only collapses it; otherwise it goes to the superclass
                // only when the inherited onEscape list has entries.
                return !onEscape.isEmpty() && super.keyPressed(key, scancode, mods);
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // A read-only editor does not consume Enter, unlike Backspace and Delete, which
                // are consumed and ignored.
                if (readOnly) return false;
                StringBuilder line = lines.get(cursorLine);
                // Auto-indent copies the current line's leading spaces and tabs, but no more than
                // lie before the cursor: "    foo" with the cursor at column 2 inserts a newline
                // and two spaces.
                int indent = 0;
                while (indent < line.length() && (line.charAt(indent) == ' ' || line.charAt(indent) == '\t')) indent++;
                userEdit("\n" + line.substring(0, Math.min(indent, cursorCol)));
            }
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                if (readOnly) return true;
                if (hasActiveSelection()) {
                    userEdit("");
                } else {
                    // Without a selection the anchor is set to the target so userEdit deletes the
                    // char or word between target and cursor; at a document edge the target is the
                    // cursor and nothing changes.
                    int[] target = key == GLFW.GLFW_KEY_BACKSPACE
                            ? (ctrl ? previousWord(cursorLine, cursorCol) : step(cursorLine, cursorCol, -1))
                            : (ctrl ? nextWord(cursorLine, cursorCol) : step(cursorLine, cursorCol, 1));
                    anchorLine = target[0];
                    anchorCol = target[1];
                    userEdit("");
                }
            }
            case GLFW.GLFW_KEY_TAB -> {
                if (readOnly || ctrl || alt) return false;
                indent(shift);
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
                boolean left = key == GLFW.GLFW_KEY_LEFT;
                SelectionRange sel = getSelectionRange();
                // A plain Left or Right with a selection jumps to its start or end instead of
                // stepping.
                if (sel != null && !shift && !ctrl) {
                    moveTo(left ? sel.startLine() : sel.endLine(), left ? sel.startCol() : sel.endCol(), false);
                } else {
                    // Ctrl moves by words, Shift keeps the anchor and extends the selection.
                    int[] target = left ? (ctrl ? previousWord(cursorLine, cursorCol) : step(cursorLine, cursorCol, -1))
                            : (ctrl ? nextWord(cursorLine, cursorCol) : step(cursorLine, cursorCol, 1));
                    moveTo(target[0], target[1], shift);
                }
            }
            case GLFW.GLFW_KEY_UP -> moveRows(-1, shift);
            case GLFW.GLFW_KEY_DOWN -> moveRows(1, shift);
            case GLFW.GLFW_KEY_PAGE_UP -> moveRows(-visibleRows(), shift);
            case GLFW.GLFW_KEY_PAGE_DOWN -> moveRows(visibleRows(), shift);
            case GLFW.GLFW_KEY_HOME -> {
                if (ctrl) {
                    moveTo(0, 0, shift);
                } else {
                    StringBuilder line = lines.get(cursorLine);
                    int first = 0;
                    while (first < line.length() && Character.isWhitespace(line.charAt(first))) first++;
                    // Home alternates between the first non-whitespace column and column 0: on "
                    // x" it goes to 3, then to 0.
                    moveTo(cursorLine, cursorCol == first ? 0 : first, shift);
                }
            }
            case GLFW.GLFW_KEY_END -> {
                // Ctrl+End goes to the end of the last line rather than of the current one.
                int line = ctrl ? lines.size() - 1 : cursorLine;
                moveTo(line, lines.get(line).length(), shift);
            }
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_Y -> {
                // Without Ctrl these letters are ordinary typing; the key is consumed here and the
                // char arrives through charTyped.
                if (!ctrl) return !alt;
                return shortcut(key, shift);
            }
            default -> {
                // Printable keys are consumed so other handlers do not act on them; the text
                // itself comes through charTyped.
                return !ctrl && !alt && key >= GLFW.GLFW_KEY_SPACE && key <= GLFW.GLFW_KEY_WORLD_2;
            }
        }
        return true;
    }

    private boolean shortcut(int key, boolean shift) {
        ClipboardHandler clipboard = ScreenManager.getInstance().getClipboardHandler();
        EditorUndoManager undo = undoManager();
        switch (key) {
            case GLFW.GLFW_KEY_A -> {
                anchorLine = 0;
                anchorCol = 0;
                // Select all anchors at the document start and puts the cursor at the end of the
                // last line.
                moveTo(lines.size() - 1, lines.getLast().length(), true);
            }
            case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X -> {
                // With nothing selected or no clipboard, copy and cut still report the key as
                // handled.
                if (!hasActiveSelection() || clipboard == null) return true;
                clipboard.setClipboard(selectedText());
                // In read-only mode cut copies the selection and leaves the text as it is.
                if (key == GLFW.GLFW_KEY_X && !readOnly) userEdit("");
            }
            case GLFW.GLFW_KEY_V -> {
                if (readOnly) return true;
                // With an upload target set, the clipboard is offered to the media upload first;
                // when that takes it, nothing is pasted as text here.
                if (uploadProjectId != null && MarkdownImageUploadSupport.pasteUploadAndInsert(this, uploadProjectId, uploadCategory)) {
                    return true;
                }
                String pasted = clipboard != null ? clipboard.getClipboard() : null;
                if (pasted != null && !pasted.isEmpty()) userEdit(pasted);
            }
            default -> {
                if (readOnly || undo == null) return true;
                // Ctrl+Y and Ctrl+Shift+Z redo, plain Ctrl+Z undoes.
                if (key == GLFW.GLFW_KEY_Y || shift) undo.redo();
                else undo.undo();
                ensureCursorVisible();
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!visible || !active || !focused) return false;
        // Plugins see typed chars before the editor, as with keys.
        for (EditorPlugin plugin : plugins) {
            if (plugin.charTyped(chr, modifiers)) return true;
        }
        // Control chars are left out here; Enter, Tab and Backspace reach the editor through
        // keyPressed.
        if (readOnly || Character.isISOControl(chr)) return false;
        userEdit(String.valueOf(chr));
        return true;
    }

    /** Replaces the selection (or inserts at the cursor) as one undo step, then notifies. */
    private void userEdit(String insert) {
        // Covers the selection when there is one, or an empty range at the cursor, so typing over
        // a selection replaces it in one step.
        int[] r = orderedRange(anchorLine, anchorCol, cursorLine, cursorCol);
        boolean changed = edit(r[0], r[1], r[2], r[3], insert, true);
        ensureCursorVisible();
        if (changed) notifyTextChanged();
    }

    /** Tab indents to the next stop, or every selected line; Shift+Tab removes up to one indent from the lines. */
    private void indent(boolean outdent) {
        SelectionRange sel = getSelectionRange();
        if (!outdent && (sel == null || sel.startLine() == sel.endLine())) {
            // Inserts spaces up to the next multiple of TAB_SIZE by char column: at column 6 it
            // inserts 2. A selection inside one line is replaced by them.
            userEdit(" ".repeat(TAB_SIZE - cursorCol % TAB_SIZE));
            return;
        }
        // Shift+Tab without a selection works on the cursor line.
        int first = sel != null ? sel.startLine() : cursorLine;
        int last = sel != null ? sel.endLine() : cursorLine;
        StringBuilder block = new StringBuilder();
        for (int i = first; i <= last; i++) {
            String line = lines.get(i).toString();
            if (i > first) block.append('\n');
            if (!outdent) {
                block.append(" ".repeat(TAB_SIZE)).append(line);
            } else {
                int strip = 0;
                while (strip < TAB_SIZE && strip < line.length() && line.charAt(strip) == ' ') strip++;
                if (strip == 0 && line.startsWith("\t")) strip = 1;
                block.append(line.substring(strip));
            }
        }
        // The whole block of lines is replaced in one call, so indenting several lines is one undo
        // step and one notification.
        replaceRange(first, 0, last, lines.get(last).length(), block.toString());
        // Reselects the full lines so repeated Tab or Shift+Tab acts on the same block.
        setSelection(first, 0, last, lines.get(last).length());
    }

    private void moveRows(int delta, boolean extend) {
        ensureLayout();
        int row = rowOf(cursorLine, cursorCol);
        // Keeps the remembered x across consecutive vertical moves, measured from the row start so
        // wrapped rows line up.
        int x = preferredX >= 0 ? preferredX : advance(lines.get(cursorLine), rowStart[row], cursorCol);
        int target = row + delta;
        // Moving above the first row goes to the document start, below the last row to its end.
        if (target < 0) {
            moveTo(0, 0, extend);
        } else if (target >= rowCount) {
            moveTo(lines.size() - 1, lines.getLast().length(), extend);
        } else {
            moveTo(rowLine[target], colAt(target, x), extend);
            // Page moves also scroll by the same number of rows, so the cursor keeps its place on
            // screen; ensureCursorVisible then clamps the result.
            if (Math.abs(delta) > 1) {
                scrollY += delta * LINE_HEIGHT;
                ensureCursorVisible();
            }
        }
        // Set after moveTo, which clears it, so the next vertical move aims for the same x.
        preferredX = x;
    }

    private int[] step(int line, int col, int delta) {
        if (delta < 0) {
            if (col > 0) return new int[]{line, col - 1};
            // Stepping left from column 0 goes to the end of the previous line; at the document
            // start the position stays.
            return line > 0 ? new int[]{line - 1, lines.get(line - 1).length()} : new int[]{0, 0};
        }
        if (col < lines.get(line).length()) return new int[]{line, col + 1};
        // Stepping right from a line end goes to the start of the next line; at the document end
        // the position stays.
        return line < lines.size() - 1 ? new int[]{line + 1, 0} : new int[]{line, col};
    }

    private int[] previousWord(int line, int col) {
        if (col == 0) return step(line, col, -1);
        StringBuilder s = lines.get(line);
        int i = col;
        while (i > 0 && Character.isWhitespace(s.charAt(i - 1))) i--;
        if (i > 0) {
            boolean word = isIdentifierChar(s.charAt(i - 1));
            while (i > 0 && !Character.isWhitespace(s.charAt(i - 1)) && isIdentifierChar(s.charAt(i - 1)) == word) i--;
        }
        return new int[]{line, i};
    }

    private int[] nextWord(int line, int col) {
        StringBuilder s = lines.get(line);
        // At a line end the word move steps onto the next line instead.
        if (col == s.length()) return step(line, col, 1);
        int i = col;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (i < s.length()) {
            boolean word = isIdentifierChar(s.charAt(i));
            while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && isIdentifierChar(s.charAt(i)) == word) i++;
        }
        return new int[]{line, i};
    }

    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private void resetBlink() {
        blinkStart = System.currentTimeMillis();
    }

    // --- Mouse ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active || !isMouseOver(mouseX, mouseY)) {
            // A click outside ends any drag and removes focus; the click is not consumed.
            dragging = false;
            if (focused && !isMouseOver(mouseX, mouseY)) setFocused(false);
            return false;
        }
        if (!focused) setFocused(true);
        // Line decorations may take a click before it moves the cursor.
        for (EditorPlugin plugin : plugins) {
            if (plugin instanceof TextLineDecoration decoration
                    && decoration.mouseClicked(new TextLineDecoration.TextLineDecorationClickContext(mouseX, mouseY, button))) {
                return true;
            }
        }
        if (button != 0) return false;
        // The arrow boxes are where the last drawSearchNavigation put them; navY is -1 when no box
        // was drawn.
        if (navY >= 0 && mouseY >= navY && mouseY < navY + LINE_HEIGHT) {
            if (mouseX >= navPrevX && mouseX < navPrevX + MONO_CHAR_WIDTH * 2) {
                previousMatch();
                return true;
            }
            if (mouseX >= navNextX && mouseX < navNextX + MONO_CHAR_WIDTH * 2) {
                nextMatch();
                return true;
            }
        }
        int[] pos = positionAt(mouseX, mouseY);
        long now = System.currentTimeMillis();
        // A second click at the same position within DOUBLE_CLICK_MS selects the word there.
        if (now - lastClickTime < DOUBLE_CLICK_MS && pos[0] == lastClickLine && pos[1] == lastClickCol) {
            selectWordAt(pos[0], pos[1]);
            dragging = false;
            // Resetting the time makes a third quick click start a new single click rather than
            // another double click.
            lastClickTime = 0;
        } else {
            // Shift-click extends the selection from the current anchor; any plain click also
            // starts a drag selection.
            moveTo(pos[0], pos[1], hasShiftDown());
            dragging = true;
            lastClickTime = now;
        }
        lastClickLine = pos[0];
        lastClickCol = pos[1];
        return true;
    }

    private void selectWordAt(int line, int col) {
        StringBuilder s = lines.get(line);
        int start = col, end = col;
        while (start > 0 && isIdentifierChar(s.charAt(start - 1))) start--;
        while (end < s.length() && isIdentifierChar(s.charAt(end))) end++;
        // On a non-identifier char one char is selected, so a double click always selects
        // something unless at a line end.
        if (start == end && end < s.length()) end++;
        setSelection(line, start, line, end);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!dragging || button != 0) return false;
        int[] pos = positionAt(mouseX, mouseY);
        moveTo(pos[0], pos[1], true);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean was = dragging;
        dragging = false;
        return was;
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        dragging = false;
    }

    /** Scrolls vertically, or horizontally with Shift when lines are not wrapped; true only when the view moved. */
    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        ensureLayout();
        float beforeX = scrollX, beforeY = scrollY;
        // A positive amount scrolls up or left; Shift scrolls sideways eight monospace widths per
        // unit, else three lines per unit vertically.
        if (hasShiftDown() && !wordWrap) scrollX -= (float) (amount * MONO_CHAR_WIDTH * 8);
        else scrollY -= (float) (amount * LINE_HEIGHT * 3);
        clampScroll();
        return beforeX != scrollX || beforeY != scrollY;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Losing focus ends any drag so a later mouse move does not extend the selection.
        if (!focused) dragging = false;
        resetBlink();
    }

    // --- Drawing ---

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Layout comes before clamping because the scroll limits depend on the row count.
        ensureLayout();
        clampScroll();
        float delta = Config.deltaTime;
        ctx.pushScissorState();
        ctx.enableScissor(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1);
        try {
            for (EditorPlugin plugin : plugins) plugin.beforeDraw(ctx, mouseX, mouseY, delta);
            prepareBrackets();
            // Covers the rows touching the view, plus one extra row so a partly shown bottom row
            // is drawn.
            int firstRow = Math.max(0, (int) (scrollY / LINE_HEIGHT));
            int lastRow = Math.min(rowCount - 1, (int) ((scrollY + viewHeight()) / LINE_HEIGHT) + 1);
            if (showLineNumbers) drawGutter(ctx, firstRow, lastRow);

            ctx.pushScissorState();
            // The inner scissor keeps text and cursor out of the gutter and padding.
            ctx.enableScissor(getContentStartX() - 1, getVisibleContentTop() - 1, getContentEndX() + 1, getVisibleContentBottom() + 1);
            try {
                if (text.isEmpty() && placeholder != null && !placeholder.isEmpty()) {
                    ctx.drawText(placeholder, getContentStartX(), getVisibleContentTop() + 1, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
                }
                drawRows(ctx, firstRow, lastRow, mouseX, mouseY);
                // The cursor is shown for the first 500 ms of each second since the last reset, so
                // it is visible right after any move.
                if (focused && (System.currentTimeMillis() - blinkStart) % 1000 < 500) {
                    int cx = getCursorScreenX();
                    int cy = getCursorScreenY();
                    ctx.fill(cx, cy, cx + 1, cy + LINE_HEIGHT - 1, ThemeManager.getColor(ThemeColor.cursor));
                }
            } finally {
                ctx.popScissorState();
            }
            drawScrollbar(ctx);
            drawSearchNavigation(ctx);
            if (markdownImagePreview && isMouseOver(mouseX, mouseY)) drawImagePreview(ctx, mouseX, mouseY);
            for (EditorPlugin plugin : plugins) plugin.afterDraw(ctx, mouseX, mouseY, delta);
        } finally {
            ctx.popScissorState();
        }
    }

    private void prepareBrackets() {
        BracketService brackets = bracketService();
        if (brackets == null || language == null || "plain".equals(language)) return;
        // The bracket service gets the cached snapshot, which stays the same list object until the
        // next edit.
        brackets.ensureBuilt(getLinesSnapshot());
        // The cursor is passed on only when it moved since the last draw.
        if (bracketCursorLine != cursorLine || bracketCursorCol != cursorCol) {
            bracketCursorLine = cursorLine;
            bracketCursorCol = cursorCol;
            brackets.setCursor(cursorLine, cursorCol);
        }
    }

    private void drawGutter(IDrawContext ctx, int firstRow, int lastRow) {
        int separatorX = getContentStartX() - 4;
        ctx.fill(separatorX, getY() + 1, separatorX + 1, getY() + getHeight() - 1, ThemeManager.getColor(ThemeColor.innerBorder));
        int dark = ThemeManager.getColor(ThemeColor.textDark);
        for (int row = firstRow; row <= lastRow; row++) {
            // Numbers are drawn only on a line's first row, so wrapped continuation rows have
            // none.
            if (rowStart[row] != 0) continue;
            int line = rowLine[row];
            String number = String.valueOf(line + 1);
            int w = TextRenderer.getTr().getWidth(number);
            // The cursor's line number uses the widget's text colour, the others the dark colour.
            ctx.drawText(number, separatorX - 4 - w, rowY(row) + 1, line == cursorLine ? textColor : dark, Config.shadow);
        }
    }

    private void drawRows(IDrawContext ctx, int firstRow, int lastRow, int mouseX, int mouseY) {
        int left = getContentStartX() - Math.round(scrollX);
        SelectionRange sel = getSelectionRange();
        int selectionColor = ThemeManager.getColor(ThemeColor.selection);
        boolean dim = dimNonMatchingLines && !searchQuery.isEmpty() && !matches.isEmpty();
        List<ColorTransformer> transformers = new ArrayList<>();
        List<TextLineDecoration> decorations = new ArrayList<>();
        for (EditorPlugin plugin : plugins) {
            if (plugin instanceof ColorTransformer t) transformers.add(t);
            if (plugin instanceof TextLineDecoration d) decorations.add(d);
        }
        ctx.beginTextBatch();
        try {
            // Colours are computed once per line, and reused for its later wrapped rows in the
            // same pass.
            int colorLine = -1;
            int[] colors = null;
            for (int row = firstRow; row <= lastRow; row++) {
                int line = rowLine[row];
                StringBuilder content = lines.get(line);
                int start = rowStart[row], end = rowEnd(row), y = rowY(row);
                if (line != colorLine) {
                    colorLine = line;
                    // Lines without a search match are dimmed only while dimming is on and the
                    // query has matches.
                    colors = lineColors(line, content.toString(), transformers, dim && !matchLines.get(line));
                }
                // The cursor line is highlighted only while nothing is selected.
                if (showCursorLineHighlight && line == cursorLine && sel == null) {
                    ctx.fill(getContentStartX() - 2, y, getContentEndX(), y + LINE_HEIGHT, applyAlpha(ThemeManager.getColor(ThemeColor.innerBackgroundSelected), 0.6f));
                }
                if (sel != null && line >= sel.startLine() && line <= sel.endLine()) {
                    // The selection is clipped to this row's column range, so each wrapped row
                    // paints only its own part.
                    int from = line == sel.startLine() ? Math.max(start, sel.startCol()) : start;
                    int to = line == sel.endLine() ? Math.min(end, sel.endCol()) : end;
                    // A row that ends its line inside a multi-line selection gets half a char of
                    // extra fill to show that the newline is selected too.
                    boolean throughNewline = line < sel.endLine() && end == content.length();
                    if (from <= to && (from < to || throughNewline)) {
                        int x1 = left + advance(content, start, from);
                        int x2 = left + advance(content, start, to) + (throughNewline ? MONO_CHAR_WIDTH / 2 : 0);
                        ctx.fill(x1, y, x2, y + LINE_HEIGHT, selectionColor);
                    }
                }
                if (showSearchMatchHighlight && matchLines.get(line)) drawMatches(ctx, line, content, start, end, left, y);
                drawText(ctx, content, colors, start, end, left, y + 1);
                // Decorations are drawn once per line, on its first row.
                if (start == 0) {
                    for (TextLineDecoration decoration : decorations) {
                        decoration.draw(new TextLineDecoration.TextLineDecorationContext(ctx, content.toString(), line, left, y,
                                LINE_HEIGHT, scrollX, scrollY, monospace, MONO_CHAR_WIDTH, mouseX, mouseY));
                    }
                }
            }
        } finally {
            // The text batch is ended even when drawing throws, so later text drawing is not left
            // batched.
            ctx.endTextBatch();
        }
    }

    private void drawMatches(IDrawContext ctx, int line, StringBuilder content, int start, int end, int left, int y) {
        int base = ThemeManager.getColor(ThemeColor.syntaxNumber);
        for (int i = 0; i < matches.size(); i++) {
            int[] m = matches.get(i);
            // Skips matches on other lines and those fully outside this row's columns; partly
            // covered matches are clipped below.
            if (m[0] != line || m[2] <= start || m[1] >= end) continue;
            int x1 = left + advance(content, start, Math.max(start, m[1]));
            int x2 = left + advance(content, start, Math.min(end, m[2]));
            // The current match is drawn more opaque than the others.
            ctx.fill(x1, y, x2, y + LINE_HEIGHT, applyAlpha(base, i == matchIndex ? 0.55f : 0.25f));
        }
    }

    private void drawText(IDrawContext ctx, StringBuilder content, int[] colors, int start, int end, int x, int y) {
        int i = start;
        while (i < end) {
            char c = content.charAt(i);
            // Monospace text and tabs are drawn one char at a time at fixed advances, so chars
            // line up with the width the layout used; spaces and tabs only move x.
            if (c == '\t' || monospace) {
                if (c != '\t' && c != ' ') ctx.drawText(String.valueOf(c), x, y, colors[i], Config.shadow);
                x += charAdvance(c);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < end && colors[j] == colors[i] && content.charAt(j) != '\t') j++;
            ctx.drawText(content.substring(i, j), x, y, colors[i], Config.shadow);
            x += advance(content, i, j);
            i = j;
        }
    }

    /** Final colours of a line: cached highlighter colours, then the transformers, dimmed when asked. */
    private int[] lineColors(int line, String content, List<ColorTransformer> transformers, boolean dimmed) {
        // Changing the keyword or string colour of the theme changes this stamp, which clears the
        // cached colours.
        int stamp = ThemeManager.getColor(ThemeColor.syntaxKeyword) ^ 31 * ThemeManager.getColor(ThemeColor.syntaxString);
        if (stamp != colorThemeStamp) {
            clearColorCache();
            colorThemeStamp = stamp;
        }
        // The cache grows with the highest line number drawn; entries for lines past the end of
        // the text stay until the cache is cleared.
        while (colorKeys.size() <= line) {
            colorKeys.add(null);
            colorValues.add(null);
        }
        // A cached entry is reused only when the line content equals what it was computed for.
        if (!content.equals(colorKeys.get(line))) {
            colorKeys.set(line, content);
            colorValues.set(line, highlight(line, content));
        }
        // A copy is changed, so transformers and dimming never alter the cached highlight colours.
        int[] colors = colorValues.get(line).clone();
        // 0 means no highlight and becomes the widget's text colour before the transformers run.
        for (int i = 0; i < colors.length; i++) if (colors[i] == 0) colors[i] = textColor;
        for (ColorTransformer transformer : transformers) {
            transformer.transformColors(content, line, colors);
        }
        if (dimmed) for (int i = 0; i < colors.length; i++) colors[i] = applyAlpha(colors[i], 0.35f);
        return colors;
    }

    /** Colours from the syntax highlighters (0 = the text colour); none without a language. */
    private int[] highlight(int line, String content) {
        int[] colors = new int[content.length()];
        if (language == null) return colors;
        for (EditorPlugin plugin : plugins) {
            if (!(plugin instanceof SyntaxHighlighter highlighter)) continue;
            List<SyntaxHighlighter.ColorSpan> spans;
            try {
                spans = new ArrayList<>(highlighter.highlight(content, line, language));
            } catch (RuntimeException e) {
                // A highlighter that throws is skipped for this line, and the others still apply.
                continue;
            }
            // Spans are applied in ascending priority, so a higher priority span paints over a
            // lower one; a later highlighter overwrites an earlier one.
            spans.sort(Comparator.comparingInt(SyntaxHighlighter.ColorSpan::priority));
            for (SyntaxHighlighter.ColorSpan span : spans) {
                // Span bounds are clipped to the line, so spans reaching past either end are cut.
                for (int i = Math.max(0, span.start()); i < Math.min(colors.length, span.end()); i++) colors[i] = span.color();
            }
        }
        return colors;
    }

    private void clearColorCache() {
        colorKeys.clear();
        colorValues.clear();
    }

    private void drawScrollbar(IDrawContext ctx) {
        float max = maxScrollY();
        if (max <= 0) return;
        int trackTop = getVisibleContentTop(), trackHeight = viewHeight();
        // The thumb height is the view's share of the content height, at least 10: a 100-pixel
        // track over 400 pixels of rows gives 25. The long product avoids int overflow.
        int thumb = Math.max(10, (int) ((long) trackHeight * trackHeight / (rowCount * LINE_HEIGHT)));
        // The thumb moves through the free track space in proportion to the scroll position.
        int thumbTop = trackTop + Math.round((trackHeight - thumb) * (scrollY / max));
        int x = getX() + getWidth() - PADDING;
        ctx.fill(x - SCROLLBAR_WIDTH + 1, thumbTop, x, thumbTop + thumb, applyAlpha(ThemeManager.getColor(ThemeColor.textDark), 0.6f));
    }

    private void drawSearchNavigation(IDrawContext ctx) {
        // Cleared on every draw so clicks do not hit arrow boxes from a frame where the box was
        // not drawn.
        navY = -1;
        if (!showSearchNavigation || searchQuery.isEmpty()) return;
        // Shows the 1-based current match over the total; before a match is selected the index is
        // -1, giving "0/n".
        String label = matches.isEmpty() ? "No Results" : (matchIndex + 1) + "/" + matches.size();
        int labelWidth = TextRenderer.getTr().getWidth(label);
        int right = getContentEndX() - 2;
        // The box fits the label plus two arrow boxes, each two monospace widths, and 10 pixels of
        // spacing.
        int boxLeft = right - labelWidth - MONO_CHAR_WIDTH * 4 - 10;
        int top = getVisibleContentTop();
        ctx.fill(boxLeft, top - 2, right + 2, top + LINE_HEIGHT, ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.fillBorder(boxLeft, top - 2, right + 2, top + LINE_HEIGHT, 1, ThemeManager.getColor(ThemeColor.innerBorder));
        int dark = ThemeManager.getColor(ThemeColor.textDark);
        navPrevX = boxLeft + 3;
        // The arrow positions are stored for mouseClicked, which tests clicks against them.
        navNextX = navPrevX + MONO_CHAR_WIDTH * 2;
        navY = top - 1;
        ctx.drawText("<", navPrevX + 2, top, dark, Config.shadow);
        ctx.drawText(">", navNextX + 2, top, dark, Config.shadow);
        ctx.drawText(label, right - labelWidth, top, matches.isEmpty() ? dark : textColor, Config.shadow);
    }

    private void drawImagePreview(IDrawContext ctx, int mouseX, int mouseY) {
        int[] pos = positionAt(mouseX, mouseY);
        Matcher m = MARKDOWN_IMAGE.matcher(lines.get(pos[0]));
        if (!m.find()) return;
        // The first match on the hovered line decides the image shown.
        if (PREVIEWS.size() > 64) PREVIEWS.clear();
        // The download starts once per address; until it completes nothing is drawn and later
        // frames check again.
        CompletableFuture<BufferedImage> future = PREVIEWS.computeIfAbsent(m.group(1), HttpUtils::loadImage);
        BufferedImage image = future.isDone() && !future.isCompletedExceptionally() ? future.join() : null;
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) return;
        // Shrinks the image to fit 160 by 120 pixels and never enlarges it.
        float scale = Math.min(1f, Math.min(160f / image.getWidth(), 120f / image.getHeight()));
        int w = Math.max(1, Math.round(image.getWidth() * scale)), h = Math.max(1, Math.round(image.getHeight() * scale));
        int x = Math.min(mouseX + 12, getX() + getWidth() - w - 4);
        // Placed below and right of the mouse, moved left to stay inside the widget, and above the
        // mouse when it would pass the bottom.
        int y = mouseY + 12 + h > getY() + getHeight() ? mouseY - h - 6 : mouseY + 12;
        ctx.fill(x - 2, y - 2, x + w + 2, y + h + 2, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.drawBufferedImage(image, x, y, w, h);
    }

    public static class Builder extends AnimatedWidget.Builder<TextAreaWidget, Builder> {
        public Builder() {
            // The builder works on an editor of 200 by 80 pixels at the origin.
            super(new TextAreaWidget(0, 0, 200, 80));
        }

        public Builder text(String text) {
            widget.setText(text);
            return this;
        }

        public Builder placeholder(String placeholder) {
            // Null becomes an empty placeholder, which drawContent skips.
            widget.placeholder = placeholder == null ? "" : placeholder;
            return this;
        }

        public Builder wordWrap(boolean wordWrap) {
            widget.setWordWrap(wordWrap);
            return this;
        }

        public Builder markdownImagePreview(boolean preview) {
            widget.markdownImagePreview = preview;
            return this;
        }

        /** Pasted images and videos are uploaded as media of the project and inserted as markdown. */
        public Builder markdownImageUploadTarget(String projectId, String category) {
            // Both values must be non-blank; otherwise both are null and pasting never tries an
            // upload.
            boolean valid = projectId != null && !projectId.isBlank() && category != null && !category.isBlank();
            widget.uploadProjectId = valid ? projectId : null;
            widget.uploadCategory = valid ? category : null;
            return this;
        }

        public Builder maxLength(int maxLength) {
            // A negative limit becomes 0; text already longer is cut through setText, which clears
            // the undo history and notifies.
            widget.maxLength = Math.max(0, maxLength);
            if (widget.text.length() > widget.maxLength) widget.setText(widget.text.substring(0, widget.maxLength));
            return this;
        }

        public Builder enableHoverColors(boolean enable) {
            widget.enableHoverColors = enable;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
