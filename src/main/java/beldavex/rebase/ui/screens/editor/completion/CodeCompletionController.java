/*
 * Drives a completion popup for a code editor widget. Buffer edits and manual triggers build a
 * CompletionContext from the editor's cursor state, query CodeCompletionRegistry asynchronously,
 * and show the merged items in a popup placed near the caret. A request counter is shared by
 * triggering, hiding and result delivery, so only the newest request can open the popup, and
 * hiding also cancels pending results. While the popup is open, keys are routed through
 * handleKeyPressed. Choosing an item, by key or through the popup's select callback, expands
 * snippet syntax, re-indents it to the current line, replaces the target range and then places the
 * caret or selection.
 */
package beldavex.rebase.ui.screens.editor.completion;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.glfw.GLFW;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.screens.editor.completion.ui.CompletionPopupWidget;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;

public class CodeCompletionController {

    private final CodeEditorWidget editor;
    private final Container host;

    private Path filePath;
    private FileSystemProvider provider;
    private String language;
    private Path workspaceRoot;
    private Instance instance;

    private final CompletionPopupWidget popup;
    /**
     * Generation counter. Each trigger takes the next value, and every hideAndDeactivate or
     * dispose advances it, so a result whose captured id no longer matches the current value is
     * dropped.
     */
    private final AtomicLong requestId = new AtomicLong(0);
    private final Screen screen;

    /**
     * Volatile because they are also read inside the asynchronous completion callbacks.
     */
    private volatile boolean enabled = true;
    private volatile boolean disposed = false;

    /**
     * Draws the popup on ScreenManager.currentScreen.
     */
    public CodeCompletionController(CodeEditorWidget editor, Container host, Path filePath, FileSystemProvider provider, String language) {
        this(editor, host, ScreenManager.currentScreen, filePath, provider, language);
    }

    public CodeCompletionController(CodeEditorWidget editor, Container host, Screen screen, Path filePath, FileSystemProvider provider, String language) {
        this(editor, host, screen, filePath, provider, language, null, null);
    }

    /**
     * The popup starts hidden and inactive, and its select callback routes to applyItem. It is
     * attached to the screen when one is available, otherwise to the host container. That choice
     * also decides the placement bounds used later.
     */
    public CodeCompletionController(CodeEditorWidget editor,
                                    Container host,
                                    Screen screen,
                                    Path filePath,
                                    FileSystemProvider provider,
                                    String language,
                                    Path workspaceRoot,
                                    Instance instance) {
        this.editor = editor;
        this.host = host;
        this.filePath = filePath;
        this.provider = provider;
        this.language = language;
        this.workspaceRoot = workspaceRoot;
        this.instance = instance;

        this.popup = new CompletionPopupWidget();
        this.popup.setVisible(false);
        this.popup.setActive(false);
        this.popup.setOnSelect(this::applyItem);

        // A null screen argument falls back to the current screen again. The host is used only
        // when that is null too.
        this.screen = screen != null ? screen : ScreenManager.currentScreen;
        if (this.screen != null) {
            this.screen.addDrawableChild(popup);
        } else {
            this.host.addWidget(popup);
        }

        this.editor.setCompletionController(this);
        // Losing focus hides the popup and, through the counter bump in hideAndDeactivate,
        // discards any request still in flight.
        this.editor.addOnFocusedChanged((w, f) -> {
            if (!f) hideAndDeactivate();
        });
    }

    /**
     * Once disposed, the controller stays disabled whatever value is passed.
     */
    public void setEnabled(boolean enabled) {
        if (disposed) {
            this.enabled = false;
            hideAndDeactivate();
            return;
        }
        this.enabled = enabled;
        if (!enabled) hideAndDeactivate();
    }

    public void manualTrigger() {
        if (!enabled || disposed) return;
        trigger(true);
    }

    /**
     * Keeps the current workspace root and instance.
     */
    public void setContext(Path filePath, FileSystemProvider provider, String language) {
        setContext(filePath, provider, language, this.workspaceRoot, this.instance);
    }

    /**
     * Only swaps the fields. A request already in flight keeps the context it was built with.
     */
    public void setContext(Path filePath, FileSystemProvider provider, String language, Path workspaceRoot, Instance instance) {
        this.filePath = filePath;
        this.provider = provider;
        this.language = language;
        this.workspaceRoot = workspaceRoot;
        this.instance = instance;
    }

    /**
     * Automatic trigger. With no word before the cursor it continues only after the trigger
     * characters checked in shouldTriggerWithoutPrefix.
     */
    public void onBufferChanged() {
        if (!enabled || disposed) return;
        trigger(false);
    }

    /**
     * Returns true when the popup consumed the key, so the caller should not process it further.
     * With no popup open, nothing is consumed.
     */
    public boolean handleKeyPressed(int keyCode, int modifiers) {
        if (!enabled || disposed) return false;

        if (popup.isOpen()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                hideAndDeactivate();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
                // Navigation keys are forwarded to the popup with a scan code of 0.
                popup.keyPressed(keyCode, 0, modifiers);
                return true;
            }
            // When no item is selected these keys are not consumed and fall through to the editor.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_TAB || keyCode == GLFW.GLFW_KEY_RIGHT) {
                CompletionItem sel = popup.getSelected();
                if (sel != null) {
                    applyItem(sel);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Manual requests proceed even with an empty prefix. Automatic ones need a prefix or a trigger
     * character. A null prefix is passed on as "".
     */
    private void trigger(boolean manual) {
        if (disposed) {
            hideAndDeactivate();
            return;
        }

        String prefix = editor.getWordBeforeCursor();

        if (!manual && (prefix == null || prefix.isEmpty()) && !shouldTriggerWithoutPrefix()) {
            hideAndDeactivate();
            return;
        }

        CompletionContext ctx = new CompletionContext(
                editor,
                filePath,
                provider,
                language,
                prefix == null ? "" : prefix,
                editor.getCurrentLineText(),
                editor.getCursorLine(),
                editor.getCursorCol(),
                manual,
                workspaceRoot,
                instance
        );

        // Taking the id before launching the request makes every older, still-running request
        // stale.
        long id = requestId.incrementAndGet();
        CompletableFuture<List<CompletionItem>> fut = CodeCompletionRegistry.complete(ctx);

        fut.thenAccept(list -> {
            // Ignore results of requests that have been superseded
            if (id != requestId.get()) return;

            ScreenManager.getInstance().execute(() -> {
                // Checked again after the hop to the UI executor, because a hide or a newer
                // trigger can happen between scheduling and running.
                if (id != requestId.get()) return;
                if (!enabled || disposed) {
                    hideAndDeactivate();
                    return;
                }

                if (list == null || list.isEmpty()) {
                    hideAndDeactivate();
                    return;
                }

                popup.setItems(list);

                int caretX = editor.getCursorScreenX();
                // Places the popup 9 + 6 = 15 pixels below the caret's screen Y.
                int caretY = editor.getCursorScreenY() + 9 + 6;

                int px = caretX;
                int py = caretY;

                // The bounds are the screen size when a screen exists, otherwise the host
                // container's right and bottom edges.
                int screenRight = screen != null ? screen.getWidth() : (host.getX() + host.getWidth());
                int screenBottom = screen != null ? screen.getHeight() : (host.getY() + host.getHeight());

                int popupRight = px + popup.getWidth();
                int popupBottom = py + popup.getHeight();

                // Keep the popup on screen; flip it above the caret if it would overflow below
                if (popupRight > screenRight) px = Math.max(0, screenRight - popup.getWidth());
                // Example: screenRight 800, popup 200 wide, caret X 700 gives popupRight 900, so
                // px becomes 600. Cursor Y 550, popup 120 high, screenBottom 600 gives py 565 and
                // bottom 685, so py becomes 550 - 120 - 6 = 424. Both results are clamped at 0.
                if (popupBottom > screenBottom) py = Math.max(0, editor.getCursorScreenY() - popup.getHeight() - 6);

                popup.setActive(true);
                popup.setVisible(true);
                popup.showAt(px, py);
            });
        }).exceptionally(e -> {
            // Reached when the registry future fails or the thenAccept callback itself throws. The
            // popup is hidden on the UI executor.
            ScreenManager.getInstance().execute(this::hideAndDeactivate);
            return null;
        });
    }

    /**
     * Without an explicit range, the item replaces the word before the cursor on the current line.
     * For example, with the cursor at column 10 and prefix "pri", the range is columns 7 to 10. A
     * null or blank insert text falls back to the label.
     */
    private void applyItem(CompletionItem item) {
        if (disposed) {
            hideAndDeactivate();
            return;
        }

        String prefix = editor.getWordBeforeCursor();
        int cursorLine = editor.getCursorLine();
        int cursorCol = editor.getCursorCol();

        int startLine = item.hasReplaceRange() ? item.getStartLine() : cursorLine;
        int startCol = item.hasReplaceRange() ? item.getStartCol() : Math.max(0, cursorCol - (prefix == null ? 0 : prefix.length()));
        int endLine = item.hasReplaceRange() ? item.getEndLine() : cursorLine;
        int endCol = item.hasReplaceRange() ? item.getEndCol() : cursorCol;

        String insert = item.getInsertText() == null || item.getInsertText().isBlank() ? item.getLabel() : item.getInsertText();

        String currentLineText = editor.getCurrentLineText();
        // The indent is the cursor line's leading whitespace. applyIndent adds it to the snippet's
        // later lines.
        String indent = getLineIndent(currentLineText);
        SnippetResult expanded = expandInsert(insert, item.isSnippet());
        SnippetResult adjusted = applyIndent(expanded, indent);

        // Offsets in the expanded text are converted relative to startLine/startCol, which is
        // where the replacement begins. A selection takes precedence over the caret offset.
        editor.replaceRange(startLine, startCol, endLine, endCol, adjusted.text());
        if (adjusted.hasSelection()) {
            TextPosition selectionStart = offsetToPosition(startLine, startCol, adjusted.text(), adjusted.selectionStart());
            TextPosition selectionEnd = offsetToPosition(startLine, startCol, adjusted.text(), adjusted.selectionEnd());
            editor.setSelection(selectionStart.line(), selectionStart.col(), selectionEnd.line(), selectionEnd.col());
        } else {
            TextPosition caret = offsetToPosition(startLine, startCol, adjusted.text(), adjusted.caretOffset());
            editor.setCursor(caret.line(), caret.col());
        }

        hideAndDeactivate();
    }

    /**
     * Only applies with an LSP session, and only when the character right before the cursor is
     * '.', ':', '>' or '/'. For example, line "obj." with the cursor at column 4 triggers. Column
     * 0, or a column past the line end, does not.
     */
    private boolean shouldTriggerWithoutPrefix() {
        if (editor.getLspSession() == null) return false;

        int col = editor.getCursorCol();
        if (col <= 0) return false;

        String lineText = editor.getCurrentLineText();
        if (lineText == null || col > lineText.length()) return false;

        char prev = lineText.charAt(col - 1);
        return prev == '.' || prev == ':' || prev == '>' || prev == '/';
    }

    // Expands snippet syntax ($1, ${1:default}, ${1|a,b|}) and records caret/selection offsets
    private SnippetResult expandInsert(String insert, boolean snippet) {
        // Non-snippet or empty text is returned unchanged, with the caret at its end and no
        // selection.
        String source = insert == null ? "" : insert;
        if (!snippet || source.isEmpty()) {
            return new SnippetResult(source, source.length(), -1, -1);
        }

        // Values given by ${n:...} or ${n|...|} are stored per index, so a later $n or ${n}
        // repeats the first value. The first $0 sets the caret, and the first non-zero tabstop
        // becomes the selection. Later tabstops are plain text.
        StringBuilder out = new StringBuilder();
        Map<Integer, String> placeholders = new HashMap<>();
        int caretOffset = -1;
        int selectionStart = -1;
        int selectionEnd = -1;

        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);

            // \$, \} and \\ emit the escaped character. Any other backslash is kept as is.
            if (ch == '\\' && i + 1 < source.length()) {
                char next = source.charAt(i + 1);
                if (next == '$' || next == '}' || next == '\\') {
                    out.append(next);
                    i++;
                    continue;
                }
            }

            if (ch != '$') {
                out.append(ch);
                continue;
            }

            // A trailing $ is kept literally.
            if (i + 1 >= source.length()) {
                out.append(ch);
                continue;
            }

            char next = source.charAt(i + 1);
            // Example: "${1:name} = $1;" becomes "name = name;", with selection 0 to 4 and the
            // caret defaulting to the end (12). A $n that appears before its value was defined
            // inserts nothing.
            if (Character.isDigit(next)) {
                int j = i + 1;
                while (j < source.length() && Character.isDigit(source.charAt(j))) j++;
                int index = parseIndex(source.substring(i + 1, j));
                String value = placeholders.getOrDefault(index, "");
                int start = out.length();
                out.append(value);
                if (index == 0) {
                    caretOffset = caretOffset >= 0 ? caretOffset : start;
                } else if (selectionStart < 0) {
                    selectionStart = start;
                    selectionEnd = out.length();
                }
                // Set to j - 1 because the loop's own increment then lands on the character after
                // the digits.
                i = j - 1;
                continue;
            }

            if (next == '{') {
                int close = findSnippetClose(source, i + 2);
                // For an unclosed ${ only the $ is emitted. The loop continues at '{', so the rest
                // is copied as text.
                if (close < 0) {
                    out.append(ch);
                    continue;
                }

                Placeholder placeholder = parsePlaceholder(source.substring(i + 2, close), placeholders);
                // Bodies that are empty or do not start with a digit, such as ${name}, are copied
                // back verbatim with their braces.
                if (placeholder.literal()) {
                    out.append("${").append(source, i + 2, close).append('}');
                    i = close;
                    continue;
                }

                int start = out.length();
                out.append(placeholder.text());
                if (placeholder.index() == 0) {
                    caretOffset = caretOffset >= 0 ? caretOffset : start;
                } else if (selectionStart < 0) {
                    selectionStart = start;
                    selectionEnd = out.length();
                }
                i = close;
                continue;
            }

            out.append(ch);
        }

        if (caretOffset < 0) caretOffset = out.length();
        return new SnippetResult(out.toString(), caretOffset, selectionStart, selectionEnd);
    }

    /**
     * Returns the index of the first '}' at or after start that is not preceded by a backslash, or
     * -1 if there is none. A '}' right at start, the empty body ${}, is accepted.
     */
    private int findSnippetClose(String text, int start) {
        for (int i = start; i < text.length(); i++) {
            if (text.charAt(i) == '}' && (i == start || text.charAt(i - 1) != '\\')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cases: a blank or non-digit-leading body is literal. "2" reuses an earlier value. "1:text"
     * defines a default, and the first definition wins through putIfAbsent. "1|int,long|" picks
     * the first option, "int". Any other suffix after the digits reuses an earlier value or "".
     */
    private Placeholder parsePlaceholder(String token, Map<Integer, String> placeholders) {
        if (token == null || token.isBlank()) {
            return new Placeholder(-1, "", true);
        }

        int digits = 0;
        while (digits < token.length() && Character.isDigit(token.charAt(digits))) {
            digits++;
        }

        if (digits == 0) {
            return new Placeholder(-1, token, true);
        }

        int index = parseIndex(token.substring(0, digits));
        if (digits == token.length()) {
            return new Placeholder(index, placeholders.getOrDefault(index, ""), false);
        }

        char type = token.charAt(digits);
        if (type == ':') {
            String value = token.substring(digits + 1);
            placeholders.putIfAbsent(index, value);
            return new Placeholder(index, placeholders.get(index), false);
        }

        if (type == '|') {
            // With only one '|', end equals digits, and the body falls through to the generic
            // case.
            int end = token.lastIndexOf('|');
            if (end > digits) {
                String options = token.substring(digits + 1, end);
                String value = options.contains(",") ? options.substring(0, options.indexOf(',')) : options;
                placeholders.putIfAbsent(index, value);
                return new Placeholder(index, placeholders.get(index), false);
            }
        }

        return new Placeholder(index, placeholders.getOrDefault(index, ""), false);
    }

    /**
     * Digit runs too long for an int map to -1.
     */
    private int parseIndex(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Indents every line after the first that is not blank. The first line continues text already
     * on the cursor line. Offsets are compared in the unindented text and shifted once per indent
     * inserted at or before them. Example: "a\nb" with caret 3 and indent "  " becomes "a\n  b"
     * with caret 5. A -1 marker is never shifted.
     */
    private SnippetResult applyIndent(SnippetResult snippet, String indent) {
        if (snippet.text().isEmpty() || indent.isEmpty() || !snippet.text().contains("\n")) {
            return snippet;
        }

        String[] lines = snippet.text().split("\n", -1);
        StringBuilder out = new StringBuilder();
        int caret = snippet.caretOffset();
        int selectionStart = snippet.selectionStart();
        int selectionEnd = snippet.selectionEnd();
        int originalOffset = 0;
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
                originalOffset++;
                if (!lines[i].isBlank()) {
                    out.append(indent);
                    if (snippet.caretOffset() >= originalOffset) caret += indent.length();
                    if (snippet.selectionStart() >= originalOffset) selectionStart += indent.length();
                    if (snippet.selectionEnd() >= originalOffset) selectionEnd += indent.length();
                }
            }
            out.append(lines[i]);
            originalOffset += lines[i].length();
        }
        return new SnippetResult(out.toString(), caret, selectionStart, selectionEnd);
    }

    /**
     * Walks the text up to the clamped offset. Each newline advances the line and resets the
     * column to 0, so positions on later lines are not relative to startCol. Example: "ab\ncd",
     * offset 4, from (5,10) gives (6,1).
     */
    private TextPosition offsetToPosition(int startLine, int startCol, String text, int offset) {
        int line = startLine;
        int col = startCol;
        int safeOffset = Math.max(0, Math.min(offset, text.length()));
        for (int i = 0; i < safeOffset; i++) {
            if (text.charAt(i) == '\n') {
                line++;
                col = 0;
            } else {
                col++;
            }
        }
        return new TextPosition(line, col);
    }

    private String getLineIndent(String line) {
        int i = 0;
        while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
        return line.substring(0, i);
    }

    /**
     * literal true means the ${...} body is re-emitted verbatim, and the index is then -1.
     */
    private record Placeholder(int index, String text, boolean literal) {
    }

    /**
     * Offsets index into text. A selectionStart of -1 means there is no selection and the caret
     * offset is used instead.
     */
    private record SnippetResult(String text, int caretOffset, int selectionStart, int selectionEnd) {
        boolean hasSelection() {
            return selectionStart >= 0 && selectionEnd >= selectionStart;
        }
    }

    private record TextPosition(int line, int col) {
    }

    /**
     * Bumping the counter makes this a cancel as well as a hide, because every pending result is
     * then ignored.
     */
    private void hideAndDeactivate() {
        requestId.incrementAndGet();
        popup.hidePopup();
        popup.setActive(false);
        popup.setVisible(false);
    }

    /**
     * Calling it a second time does nothing. After this, trigger and key entry points return
     * early. The popup is removed from the screen and from the host whenever each is non-null.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        enabled = false;
        requestId.incrementAndGet();
        hideAndDeactivate();
        if (screen != null) {
            screen.remove(popup);
        }
        if (host != null) {
            host.removeWidget(popup);
        }
    }
}
