/*
 * Immutable diagnostic range with severity and message data, whose safe accessors repair ranges
 * that end before they start so callers always get at least one column to mark.
 */
package beldavex.rebase.ui.screens.editor.lsp;

public record LspDiagnosticEntry(int startLine,
                                 int startCol,
                                 int endLine,
                                 int endCol,
                                 int severity,
                                 String message,
                                 String source,
                                 String code) {

    public int safeEndLine() {
        return Math.max(startLine, endLine);
    }

    public int safeEndCol() {
        // On a multi-line range the end column stands on its own line and is only floored at 0.
        if (safeEndLine() != startLine) {
            return Math.max(0, endCol);
        }
        // On a single line the range covers at least one column; e.g. start 5 and end 5 gives 6.
        return Math.max(startCol + 1, endCol);
    }
}
