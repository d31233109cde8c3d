/*
 * Keeps bounded undo and redo histories of text edits for one attached editor, storing each edit
 * as an action that can reverse or replay itself through the editor's performInsert and
 * performDelete. The add methods record edits as they happen and clear the redo history, and a
 * quick run of typed characters can be folded into the previous insert. undo and redo move an
 * action between the two stacks, replay it, and notify the editor. Positions are line and column
 * pairs, and end positions are recomputed from the stored text after line separators are turned
 * into \n.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.editor.plugins.EditorUndoManager;

public class StandardUndoRedoPlugin implements EditorUndoManager {
    /**
     * Set by onAttach; undo and redo do nothing until it is set, but recording works without it.
     */
    private TextAreaWidget editor;
    /**
     * The newest action is at the front. Together the two stacks never hold more than 100 actions,
     * because recording caps the undo stack and clears redo, while undo and redo only move actions
     * between them.
     */
    private final Deque<UndoableAction> undoStack = new ArrayDeque<>(100);
    private final Deque<UndoableAction> redoStack = new ArrayDeque<>(100);
    /**
     * The action a new edit may merge into, and the time of the last recorded edit; undo, redo and
     * clear reset lastAction to null, so later typing never extends an action that has been
     * replayed.
     */
    private UndoableAction lastAction;
    private long lastActionTime;

    private interface UndoableAction {
        void undo(TextAreaWidget editor);
        void redo(TextAreaWidget editor);
        boolean merge(UndoableAction other);
    }

    /**
     * Records text inserted at a start position and keeps its end position in step as merges
     * append to the text.
     */
    private static class InsertAction implements UndoableAction {
        private final int line;
        private final int col;
        private String text;
        private int endLine;
        private int endCol;

        InsertAction(int line, int col, String text) {
            this.line = line;
            this.col = col;
            this.text = normalizeLineSeparators(text);
            Position end = computeEndPosition(line, col, this.text);
            this.endLine = end.line();
            this.endCol = end.col();
        }

        @Override
        public void undo(TextAreaWidget editor) {
            // An empty insert only restores the cursor.
            if (text.isEmpty()) {
                editor.setCursor(line, col);
                return;
            }
            // The deleted range runs from the start to the end computed from the whole text, so a
            // merged run of typing is removed in one step.
            Position end = computeEndPosition(line, col, text);
            editor.performDelete(line, col, end.line(), end.col(), false);
            editor.setCursor(line, col);
        }

        @Override
        public void redo(TextAreaWidget editor) {
            editor.setCursor(line, col);
            editor.performInsert(text, false);
        }

        @Override
        public boolean merge(UndoableAction other) {
            // Merges only a single non-whitespace character typed exactly at this action's end: a
            // at 3:4 ends at 3:5, then b at 3:5 gives ab ending at 3:6, while a space or a pasted
            // string starts a new action.
            if (other instanceof InsertAction next) {
                if (next.line == endLine && next.col == endCol) {
                    if (next.text.length() == 1 && !Character.isWhitespace(next.text.charAt(0))) {
                        this.text += next.text;
                        Position end = computeEndPosition(line, col, this.text);
                        this.endLine = end.line();
                        this.endCol = end.col();
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Keeps only the start and the removed text; redo derives the end of the range from the text.
     */
    private record DeleteAction(int startLine, int startCol, String text) implements UndoableAction {
        @Override
        public void undo(TextAreaWidget editor) {
            editor.setCursor(startLine, startCol);
            // Null or empty text leaves only the cursor move, in both undo and redo.
            if (text != null && !text.isEmpty()) {
                editor.performInsert(text, false);
            }
        }

        @Override
        public void redo(TextAreaWidget editor) {
            if (text != null && !text.isEmpty()) {
                Position end = computeEndPosition(startLine, startCol, text);
                editor.performDelete(startLine, startCol, end.line(), end.col(), false);
            }
            editor.setCursor(startLine, startCol);
        }

        @Override
        public boolean merge(UndoableAction other) {
            return false;
        }
    }

    /**
     * Holds the text before and after a replace at one start position; each direction first
     * deletes the current text's span and then inserts the other text at the start, so the
     * computed coordinates are still valid for the delete.
     */
    private static class ReplaceAction implements UndoableAction {
        private final int startLine;
        private final int startCol;
        private final String oldText;
        private final String newText;

        ReplaceAction(int sl, int sc, int el, int ec, String oldText, String newText) {
            this.startLine = sl;
            this.startCol = sc;
            this.oldText = normalizeLineSeparators(oldText);
            this.newText = normalizeLineSeparators(newText);
        }

        @Override
        public void undo(TextAreaWidget editor) {
            if (!newText.isEmpty()) {
                Position end = computeEndPosition(startLine, startCol, newText);
                editor.performDelete(startLine, startCol, end.line(), end.col(), false);
            }
            editor.setCursor(startLine, startCol);
            if (!oldText.isEmpty()) {
                editor.performInsert(oldText, false);
            }
        }

        @Override
        public void redo(TextAreaWidget editor) {
            if (!oldText.isEmpty()) {
                Position end = computeEndPosition(startLine, startCol, oldText);
                editor.performDelete(startLine, startCol, end.line(), end.col(), false);
            }
            editor.setCursor(startLine, startCol);
            if (!newText.isEmpty()) {
                editor.performInsert(newText, false);
            }
        }

        @Override
        public boolean merge(UndoableAction other) {
            return false;
        }
    }

    private record Position(int line, int col) {}

    @Override
    public void onAttach(TextAreaWidget editor) {
        this.editor = editor;
    }

    @Override
    public void addInsertAction(int line, int col, String text) {
        InsertAction action = new InsertAction(line, col, text);
        addActionInternal(action);
    }

    /**
     * Splits with limit -1 so that a trailing line break gives an empty last part: "ab\ncd" from
     * 2:5 ends at 3:2 and "x\n" from 2:5 ends at 3:0, whereas without the limit "x\n" would end at
     * 2:6.
     */
    private static Position computeEndPosition(int startLine, int startCol, String text) {
        text = normalizeLineSeparators(text);
        if (text == null || text.isEmpty()) {
            return new Position(startLine, startCol);
        }
        String[] parts = text.split("\n", -1);
        if (parts.length == 1) {
            return new Position(startLine, startCol + parts[0].length());
        }
        return new Position(startLine + parts.length - 1, parts[parts.length - 1].length());
    }

    /**
     * Replaces \r\n before a lone \r, so a CRLF pair becomes one \n rather than two; null becomes
     * empty text.
     */
    private static String normalizeLineSeparators(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    @Override
    public void addReplaceAction(int startLine, int startCol, int endLine, int endCol, String oldText, String newText) {
        ReplaceAction action = new ReplaceAction(startLine, startCol, endLine, endCol, oldText, newText);
        addActionInternal(action);
    }

    @Override
    public void addDeleteAction(int startLine, int startCol, int endLine, int endCol, String deletedText) {
        DeleteAction action = new DeleteAction(startLine, startCol, deletedText);
        addActionInternal(action);
    }

    @Override
    public void undo() {
        if (editor == null || undoStack.isEmpty()) {
            return;
        }

        UndoableAction action = undoStack.pop();
        action.undo(editor);
        redoStack.push(action);
        lastAction = null;
        editor.notifyTextChanged();
    }

    @Override
    public void clear() {
        undoStack.clear();
        redoStack.clear();
        lastAction = null;
    }

    /**
     * Pushes a new action unless the previous one was recorded less than 1000 ms ago and accepts
     * the merge; merge is called last because it changes the previous action when it accepts. The
     * timestamp is updated even after a merge, so steady typing keeps extending one action as long
     * as each gap stays under a second.
     */
    private void addActionInternal(UndoableAction action) {
        long now = System.currentTimeMillis();
        if (lastAction == null || now - lastActionTime >= 1000 || !lastAction.merge(action)) {
            // At 100 actions the oldest one, at the back, is dropped before the push.
            if (undoStack.size() >= 100) {
                undoStack.removeLast();
            }
            undoStack.push(action);
            lastAction = action;
        }
        lastActionTime = now;
        // Any new edit discards the redo history.
        redoStack.clear();
    }

    @Override
    public void redo() {
        if (editor == null || redoStack.isEmpty()) {
            return;
        }

        UndoableAction action = redoStack.pop();
        action.redo(editor);
        undoStack.push(action);
        lastAction = null;
        editor.notifyTextChanged();
    }
}
