/*
 * Editor plugin that shows language-server diagnostics for one file. bind subscribes to a
 * session's diagnostics for a path, and each callback swaps in an immutable snapshot that drawing,
 * hover lookup, counts and navigation then read. afterDraw underlines each on-screen line of every
 * range with a severity-coloured zigzag and marks the gutter; getDiagnosticAt repeats the same
 * per-line geometry with a few pixels of slack and picks the most important match.
 * focusNextDiagnostic selects the next range after the cursor and wraps to the first. bind and
 * onRemoved both release the earlier listener before changing state.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public class LspDiagnosticsPlugin implements EditorPlugin {

    /**
     * Pixels of slack around a line or range within which the mouse still counts as hovering it.
     */
    private static final int HOVER_TOLERANCE = 3;

    private final CodeEditorWidget editor;
    private AutoCloseable diagnosticsHandle;
    /**
     * Always replaced as a whole and never modified in place, so readers iterate a stable
     * snapshot; volatile makes a listener's write visible to other threads.
     */
    private volatile List<LspDiagnosticEntry> diagnostics = List.of();
    private volatile LspSession session;
    private volatile Path path;

    public LspDiagnosticsPlugin(CodeEditorWidget editor) {
        this.editor = editor;
    }

    public void bind(LspSession nextSession, Path nextPath) {
        // Closes the previous subscription first so an earlier session cannot overwrite the
        // diagnostics of the newly bound file.
        clearBinding();
        this.session = nextSession;
        this.path = nextPath;
        this.diagnostics = List.of();
        if (nextSession == null || nextPath == null) {
            return;
        }
        // The listener stores an immutable copy, so later changes to the session's list do not
        // reach readers.
        this.diagnosticsHandle = nextSession.addDiagnosticsListener(nextPath, list -> diagnostics = List.copyOf(list));
    }

    public List<LspDiagnosticEntry> getDiagnostics() {
        return diagnostics;
    }

    public LspDiagnosticEntry getDiagnosticAt(int mouseX, int mouseY) {
        if (diagnostics.isEmpty()) {
            return null;
        }

        int contentStartX = editor.getContentStartX();
        int contentEndX = editor.getContentEndX();
        int gutterWidth = editor.getGutterWidthValue();
        LspDiagnosticEntry best = null;

        for (LspDiagnosticEntry entry : diagnostics) {
            int startLine = Math.max(0, entry.startLine());
            int endLine = Math.max(startLine, entry.safeEndLine());

            for (int line = startLine; line <= endLine && line < editor.getLineCount(); line++) {
                int lineY = editor.getLineScreenY(line);
                int lineBottom = lineY + editor.getLineHeight();
                if (mouseY < lineY - HOVER_TOLERANCE || mouseY > lineBottom + HOVER_TOLERANCE) {
                    continue;
                }

                int startCol = line == startLine ? Math.max(0, entry.startCol()) : 0;
                int endCol = line == endLine
                        ? Math.max(startCol + 1, entry.safeEndCol())
                        : Math.max(startCol + 1, editor.getLineLength(line));
                int startX = clamp(editor.getColumnScreenX(line, startCol), contentStartX, contentEndX);
                int endX = clamp(editor.getColumnScreenX(line, endCol), contentStartX, contentEndX);
                // A range that clamping collapsed, such as one lying past the visible edge, is
                // widened to 6 px so it can still be hit.
                if (endX <= startX) {
                    endX = Math.min(contentEndX, startX + 6);
                }

                boolean onTextRange = mouseX >= startX - HOVER_TOLERANCE && mouseX <= endX + HOVER_TOLERANCE;
                // Hovering the gutter strip next to the text also matches, mirroring the marker
                // drawn in afterDraw.
                boolean onGutterMarker = gutterWidth > 0
                                         && mouseX >= Math.max(editor.getX() + 2, contentStartX - 5)
                                         && mouseX <= contentStartX;

                if (onTextRange || onGutterMarker) {
                    // The entry that sorts first under compareHoverPriority wins; break stops
                    // checking this entry's remaining lines once one line matches.
                    if (best == null || compareHoverPriority(entry, best) < 0) {
                        best = entry;
                    }
                    break;
                }
            }
        }

        return best;
    }

    public int getErrorCount() {
        return countSeverity(1);
    }

    public int getWarningCount() {
        return countSeverity(2);
    }

    public int getInfoCount() {
        // Severity 3 and above all count here, so hints (4) and other higher values are included.
        return (int) diagnostics.stream().mapToInt(LspDiagnosticEntry::severity).filter(severity -> severity >= 3).count();
    }

    public LspDiagnosticEntry focusNextDiagnostic() {
        if (diagnostics.isEmpty()) {
            return null;
        }

        List<LspDiagnosticEntry> ordered = new ArrayList<>(diagnostics);
        // Sorts a copy by start position, leaving the shared snapshot untouched.
        ordered.sort(Comparator.comparingInt(LspDiagnosticEntry::startLine).thenComparingInt(LspDiagnosticEntry::startCol));

        int cursorLine = editor.getCursorLine();
        int cursorCol = editor.getCursorCol();

        for (LspDiagnosticEntry entry : ordered) {
            // Only ranges starting strictly after the cursor qualify, so after focus puts the
            // cursor on a range's start, calling again moves on to the next range.
            if (entry.startLine() > cursorLine || (entry.startLine() == cursorLine && entry.startCol() > cursorCol)) {
                focus(entry);
                return entry;
            }
        }

        // Nothing lies after the cursor, so navigation wraps to the earliest range.
        LspDiagnosticEntry first = ordered.getFirst();
        focus(first);
        return first;
    }

    private void focus(LspDiagnosticEntry entry) {
        int endLine = Math.max(entry.startLine(), entry.safeEndLine());
        int endCol = Math.max(entry.startCol() + 1, entry.safeEndCol());
        editor.setSelection(entry.startLine(), entry.startCol(), endLine, endCol);
    }

    private int countSeverity(int severity) {
        return (int) diagnostics.stream().mapToInt(LspDiagnosticEntry::severity).filter(value -> value == severity).count();
    }

    @Override
    public void afterDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        if (diagnostics.isEmpty()) {
            return;
        }

        int visibleTop = editor.getVisibleContentTop();
        int visibleBottom = editor.getVisibleContentBottom();
        int contentStartX = editor.getContentStartX();
        int contentEndX = editor.getContentEndX();
        int gutterWidth = editor.getGutterWidthValue();

        for (LspDiagnosticEntry entry : diagnostics) {
            int startLine = Math.max(0, entry.startLine());
            int endLine = Math.max(startLine, entry.safeEndLine());
            int color = colorForSeverity(entry.severity());

            for (int line = startLine; line <= endLine && line < editor.getLineCount(); line++) {
                int lineY = editor.getLineScreenY(line);
                int underlineY = lineY + editor.getLineHeight() - 2;
                // Skips lines whose underline is above the visible area or whose top is below it.
                if (underlineY < visibleTop || lineY > visibleBottom) {
                    continue;
                }

                int startCol = line == startLine ? Math.max(0, entry.startCol()) : 0;
                int endCol = line == endLine
                        ? Math.max(startCol + 1, entry.safeEndCol())
                        : Math.max(startCol + 1, editor.getLineLength(line));
                int startX = clamp(editor.getColumnScreenX(line, startCol), contentStartX, contentEndX);
                int endX = clamp(editor.getColumnScreenX(line, endCol), contentStartX, contentEndX);
                if (endX <= startX) {
                    endX = Math.min(contentEndX, startX + 6);
                }

                drawUnderline(ctx, startX, endX, underlineY, color);

                if (gutterWidth > 0) {
                    // The gutter marker is a 3 px strip ending 2 px left of the text, and never
                    // starts within 2 px of the editor's left edge.
                    int gutterRight = contentStartX - 2;
                    int markerLeft = Math.max(editor.getX() + 2, gutterRight - 3);
                    ctx.fill(markerLeft, lineY, gutterRight, lineY + editor.getLineHeight() - 1, color);
                }
            }
        }
    }

    private void drawUnderline(IDrawContext ctx, int startX, int endX, int underlineY, int color) {
        // Zigzag underline: 2 px dashes every 4 px, alternating between underlineY and underlineY
        // + 1; offsets 0, 4 and 8 sit at +0, +1 and +0.
        for (int x = startX; x < endX; x += 4) {
            int nextX = Math.min(endX, x + 2);
            ctx.fill(x, underlineY + ((x - startX) / 4 % 2), nextX, underlineY + ((x - startX) / 4 % 2) + 1, color);
        }
    }

    private int colorForSeverity(int severity) {
        // Severities 1 to 3 use fixed colours; any other value falls back to the theme's dim text
        // colour.
        return switch (severity) {
            case 1 -> 0xFFE05D5D;
            case 2 -> 0xFFE0B45D;
            case 3 -> 0xFF5DB8E0;
            default -> ThemeManager.getColor(ThemeColor.textDark);
        };
    }

    private int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    private int compareHoverPriority(LspDiagnosticEntry left, LspDiagnosticEntry right) {
        // Lower severity numbers win first, then fewer spanned lines, then narrower column spans,
        // then the earlier start position.
        int severityCompare = Integer.compare(left.severity(), right.severity());
        if (severityCompare != 0) {
            return severityCompare;
        }

        int lineSpanCompare = Integer.compare(spanLines(left), spanLines(right));
        if (lineSpanCompare != 0) {
            return lineSpanCompare;
        }

        int colSpanCompare = Integer.compare(spanCols(left), spanCols(right));
        if (colSpanCompare != 0) {
            return colSpanCompare;
        }

        int lineCompare = Integer.compare(left.startLine(), right.startLine());
        if (lineCompare != 0) {
            return lineCompare;
        }

        return Integer.compare(left.startCol(), right.startCol());
    }

    private int spanLines(LspDiagnosticEntry entry) {
        return Math.max(0, entry.safeEndLine() - entry.startLine());
    }

    private int spanCols(LspDiagnosticEntry entry) {
        if (entry.safeEndLine() != entry.startLine()) {
            // Multi-line ranges all get the same maximum width, so ranges with equal line spans
            // tie here and the start position decides.
            return Integer.MAX_VALUE;
        }
        return Math.max(1, entry.safeEndCol() - entry.startCol());
    }

    private void clearBinding() {
        if (diagnosticsHandle != null) {
            // A failure while unsubscribing is ignored; the handle is cleared either way so it is
            // never closed twice.
            try {
                diagnosticsHandle.close();
            } catch (Exception ignored) {
            }
        }
        diagnosticsHandle = null;
    }

    @Override
    public void onRemoved() {
        clearBinding();
        diagnostics = List.of();
        session = null;
        path = null;
    }
}
