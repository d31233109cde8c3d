/*
 * Immutable completion result. The label is shown and used by the registry to drop duplicates. The
 * controller inserts the insert text, or the label when that text is null or blank. Priority ranks
 * items, highest first. The snippet flag enables placeholder expansion. An optional explicit
 * replace range overrides the default of replacing the word before the cursor. The public
 * constructors chain into one private constructor, and only the one taking range coordinates marks
 * the range as present.
 */
package beldavex.rebase.ui.screens.editor.completion;

public class CompletionItem {
    public enum Kind {
        KEYWORD,
        SNIPPET,
        IDENTIFIER,
        FUNCTION,
        CLASS,
        VARIABLE,
        FILE,
        AI,
        OTHER
    }

    private final String label;
    private final String insertText;
    private final String detail;
    private final Kind kind;
    private final int priority;
    private final boolean snippet;
    /**
     * False for items built without coordinates. Their range fields are then 0 and are ignored by
     * the controller.
     */
    private final boolean replaceRange;
    private final int startLine;
    private final int startCol;
    private final int endLine;
    private final int endCol;

    public CompletionItem(String label, String insertText, String detail, Kind kind, int priority) {
        // By default an item is treated as a snippet only when its kind is SNIPPET.
        this(label, insertText, detail, kind, priority, kind == Kind.SNIPPET);
    }

    public CompletionItem(String label, String insertText, String detail, Kind kind, int priority, boolean snippet) {
        this(label, insertText, detail, kind, priority, snippet, 0, 0, 0, 0, false);
    }

    public CompletionItem(String label, String insertText, String detail, Kind kind, int priority, boolean snippet,
                          int startLine, int startCol, int endLine, int endCol) {
        this(label, insertText, detail, kind, priority, snippet, startLine, startCol, endLine, endCol, true);
    }

    private CompletionItem(String label, String insertText, String detail, Kind kind, int priority, boolean snippet,
                           int startLine, int startCol, int endLine, int endCol, boolean replaceRange) {
        this.label = label;
        this.insertText = insertText;
        // A null detail is stored as "".
        this.detail = detail == null ? "" : detail;
        this.kind = kind;
        this.priority = priority;
        this.snippet = snippet;
        this.replaceRange = replaceRange;
        this.startLine = startLine;
        this.startCol = startCol;
        this.endLine = endLine;
        this.endCol = endCol;
    }

    public String getLabel() {
        return label;
    }

    public String getInsertText() {
        return insertText;
    }

    public String getDetail() {
        return detail;
    }

    public Kind getKind() {
        return kind;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isSnippet() {
        return snippet;
    }

    public boolean hasReplaceRange() {
        return replaceRange;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndCol() {
        return endCol;
    }
}
