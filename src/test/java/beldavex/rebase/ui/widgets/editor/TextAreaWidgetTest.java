/*
 * Exercises TextAreaWidget directly through keyPressed and charTyped, with no screen around it.
 * editor() builds a focused 300x200 widget holding the given text, and each test then checks the
 * text, cursor or selection. Lines and columns count from zero: setCursor(0, 12) puts the cursor
 * before the 20 in max-players=20, so typing 1 gives 120.
 */
package beldavex.rebase.ui.widgets.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TextAreaWidgetTest {

    private static TextAreaWidget editor(String text) {
        TextAreaWidget w = new TextAreaWidget(0, 0, 300, 200);
        w.setText(text);
        // Every test starts with the widget focused.
        w.setFocused(true);
        return w;
    }

    private static void press(TextAreaWidget w, int key, int mods) {
        w.keyPressed(key, 0, mods);
    }

    private static void type(TextAreaWidget w, String s) {
        for (char c : s.toCharArray()) w.charTyped(c, 0);
    }

    @Test
    void typingInsertsAtTheCursorAndNotifies() {
        TextAreaWidget w = editor("max-players=20\nmotd=x");
        List<String> changes = new ArrayList<>();
        // Each change passes the full current text, so the last entry must equal getText().
        w.onChange = changes::add;
        w.setCursor(0, 12);
        type(w, "1");
        press(w, GLFW.GLFW_KEY_END, 0);
        press(w, GLFW.GLFW_KEY_ENTER, 0);
        type(w, "pvp=true");
        assertEquals("max-players=120\npvp=true\nmotd=x", w.getText());
        assertEquals(1, w.getCursorLine());
        assertEquals(w.getText(), changes.getLast());
    }

    @Test
    void backspaceDeleteAndSelectionReplace() {
        TextAreaWidget w = editor("abc\ndef");
        w.setCursor(1, 0);
        press(w, GLFW.GLFW_KEY_BACKSPACE, 0); // joins the lines
        assertEquals("abcdef", w.getText());
        press(w, GLFW.GLFW_KEY_DELETE, 0);
        assertEquals("abcef", w.getText());
        // On abcef this selects columns 1 to 4, the text bce, and typing X replaces it to give
        // aXf.
        w.setSelection(0, 1, 0, 4);
        type(w, "X");
        assertEquals("aXf", w.getText());
    }

    @Test
    void undoRestoresAndRedoReapplies() {
        TextAreaWidget w = editor("motd=A Server");
        press(w, GLFW.GLFW_KEY_END, 0);
        type(w, " edited");
        press(w, GLFW.GLFW_KEY_BACKSPACE, 0);
        // The first undo reverts the Backspace; the second reverts all of " edited" at once, so
        // the typed run counts as one step.
        press(w, GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        press(w, GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertEquals("motd=A Server", w.getText());
        // Redo reapplies the typing and then the Backspace, leaving "edite".
        press(w, GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);
        press(w, GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);
        assertEquals("motd=A Server edite", w.getText());
    }

    @Test
    void setTextClearsTheUndoHistory() {
        TextAreaWidget w = editor("one");
        type(w, "x");
        w.setText("two");
        press(w, GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertEquals("two", w.getText());
    }

    @Test
    void shiftArrowsAndCtrlASelect() {
        TextAreaWidget w = editor("hello world\nsecond");
        w.setCursor(0, 6);
        // Ctrl+Shift+Right from column 6 selects the word world, up to column 11.
        press(w, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_CONTROL);
        assertEquals(new TextAreaWidget.SelectionRange(0, 6, 0, 11), w.getSelectionRange());
        assertEquals(new TextAreaWidget.SelectionStats(1, 5, 1), w.getSelectionStats());
        press(w, GLFW.GLFW_KEY_ESCAPE, 0);
        assertNull(w.getSelectionRange());
        press(w, GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        // Select all ends at the last line's length: second is 6 characters.
        assertEquals(new TextAreaWidget.SelectionRange(0, 0, 1, 6), w.getSelectionRange());
        press(w, GLFW.GLFW_KEY_BACKSPACE, 0);
        assertEquals("", w.getText());
    }

    @Test
    void searchIsCaseInsensitiveAndNextMatchWraps() {
        TextAreaWidget w = editor("Level=a\nlevel-seed=\nx");
        // The search ignores case, so LEVEL matches both Level and level.
        w.search("LEVEL");
        w.nextMatch();
        assertEquals(new TextAreaWidget.SelectionRange(0, 0, 0, 5), w.getSelectionRange());
        w.nextMatch();
        assertEquals(new TextAreaWidget.SelectionRange(1, 0, 1, 5), w.getSelectionRange());
        // The third call wraps back to the first match.
        w.nextMatch();
        assertEquals(new TextAreaWidget.SelectionRange(0, 0, 0, 5), w.getSelectionRange());
        // A search with no match leaves the previous selection unchanged.
        w.search("absent");
        w.nextMatch();
        assertEquals(new TextAreaWidget.SelectionRange(0, 0, 0, 5), w.getSelectionRange());
    }

    @Test
    void readOnlyIgnoresEdits() {
        TextAreaWidget w = editor("keep");
        // In read-only mode neither typing nor Backspace changes the text, and no selection is
        // created.
        w.setReadOnly(true);
        type(w, "x");
        press(w, GLFW.GLFW_KEY_BACKSPACE, 0);
        assertEquals("keep", w.getText());
        assertFalse(w.hasActiveSelection());
    }
}
