/*
 * Drives TextInputWidget through keyPressed and charTyped using GLFW key and modifier codes. The
 * tests cover insertion at the cursor, Backspace and Ctrl+Backspace, replacing a selection, the
 * maxLength limit with its change callback, and ignoring input when unfocused; one more test
 * checks DropDownWidget selection by click. The field helper sets text and focus first, and the
 * tests rely on the cursor starting at the end of the set text.
 */
package beldavex.rescreen.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TextInputWidgetTest {

    private static TextInputWidget field(String text) {
        TextInputWidget w = new TextInputWidget(0, 0, 100, 20);
        w.setText(text);
        w.setFocused(true);
        return w;
    }

    private static void press(TextInputWidget w, int key, int mods) {
        w.keyPressed(key, 0, mods);
    }

    private static void type(TextInputWidget w, String s) {
        for (char c : s.toCharArray()) w.charTyped(c, 0);
    }

    @Test
    void typingInsertsAtCursor() {
        TextInputWidget w = field("hllo");
        // Home then Right puts the cursor after the h, so typing e gives hello.
        press(w, GLFW.GLFW_KEY_HOME, 0);
        press(w, GLFW.GLFW_KEY_RIGHT, 0);
        type(w, "e");
        assertEquals("hello", w.getText());
    }

    @Test
    void backspaceDeletesCharacterBeforeCursor() {
        TextInputWidget w = field("abc");
        // Starting at the end of abc, Left moves the cursor before c, so Backspace removes b.
        press(w, GLFW.GLFW_KEY_LEFT, 0);
        press(w, GLFW.GLFW_KEY_BACKSPACE, 0);
        assertEquals("ac", w.getText());
    }

    @Test
    void typingReplacesSelection() {
        TextInputWidget w = field("hello world");
        // Five Shift+Left presses from the end select world, and typing X replaces it. Ctrl+A then
        // selects the whole text, which typing z replaces.
        for (int i = 0; i < 5; i++) press(w, GLFW.GLFW_KEY_LEFT, GLFW.GLFW_MOD_SHIFT);
        type(w, "X");
        assertEquals("hello X", w.getText());

        press(w, GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        type(w, "z");
        assertEquals("z", w.getText());
    }

    @Test
    void maxLengthStopsInsertion() {
        AtomicInteger changes = new AtomicInteger();
        // With a limit of 5 on abc, d and e are accepted and f is dropped. onChange fires once per
        // accepted character, twice here, and not for the initial text.
        TextInputWidget w = new TextInputWidget.Builder().maxLength(5).text("abc").onChange(changes::incrementAndGet).build();
        w.setFocused(true);
        type(w, "def");
        assertEquals("abcde", w.getText());
        assertEquals(2, changes.get());
    }

    @Test
    void ctrlBackspaceDeletesPreviousWord() {
        TextInputWidget w = field("hello big world");
        // From the end, the first Ctrl+Backspace removes world and keeps the space before it. The
        // second removes big together with the space after it.
        press(w, GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_MOD_CONTROL);
        assertEquals("hello big ", w.getText());
        press(w, GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_MOD_CONTROL);
        assertEquals("hello ", w.getText());
    }

    @Test
    void unfocusedFieldIgnoresInput() {
        TextInputWidget w = new TextInputWidget(0, 0, 100, 20);
        // A field that was never focused returns false for input and leaves its text empty.
        assertFalse(w.charTyped('a', 0));
        assertFalse(w.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0));
        assertEquals("", w.getText());
    }

    @Test
    void dropDownClickOnItemSelectsItAndFiresCallback() {
        AtomicReference<String> picked = new AtomicReference<>();
        DropDownWidget<String> dd = new DropDownWidget.Builder<>(List.of("a", "b", "c"))
                .onSelectionChanged(picked::set)
                .size(100, 20)
                .build();
        dd.setPosition(0, 0);

        // A click inside the 100x20 field at the origin opens the list.
        assertTrue(dd.mouseClicked(50, 10, 0));
        assertTrue(dd.isExpanded());

        // Items are listed below the 20px field, one per 20px row: y=50 is the second item
        assertTrue(dd.mouseClicked(50, 50, 0));
        // The click must select b, pass it to onSelectionChanged and close the list.
        assertEquals("b", dd.getSelectedItem());
        assertEquals("b", picked.get());
        assertFalse(dd.isExpanded());
    }
}
