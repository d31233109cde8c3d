/*
 * Undo contract that records inserts, deletes and replacements by line and column range and text,
 * with undo, redo and clear.
 */
package beldavex.rebase.ui.widgets.editor.plugins;

public interface EditorUndoManager extends EditorPlugin {
    void addInsertAction(int startLine, int startCol, String text);

    void addDeleteAction(int startLine, int startCol, int endLine, int endCol, String deletedText);

    void addReplaceAction(int startLine, int startCol, int endLine, int endCol, String oldText, String newText);

    void undo();

    void redo();

    void clear();
}
