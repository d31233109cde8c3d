/*
 * Single-line text field with a cursor and a selection anchor: the selection is the range between
 * them and is empty when they are equal. Typed characters, deletions and clipboard pastes go
 * through insert, deleteTo and replace, which keep the text within maxLength and call changed, so
 * onChange runs after each edit, while setText replaces silently. Clicks place the cursor,
 * shift-click extends, a quick second click on the same position selects a word, and dragging
 * moves the cursor with the anchor fixed. Each draw first recomputes scrollX so the cursor stays
 * inside the padded area, then draws the text, selection, optional trailing placeholder and
 * blinking cursor under a scissor.
 */
package beldavex.rescreen.ui.widgets;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.ClipboardHandler;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;

public class TextInputWidget extends AnimatedWidget {

    public static class Builder extends AnimatedWidget.Builder<TextInputWidget, Builder> {
        public Builder() {
            super(new TextInputWidget(0, 0, 100, 20));
        }

        public Builder placeholder(String placeholder) {
            widget.placeholder = placeholder != null ? placeholder : "";
            return this;
        }

        public Builder text(String text) {
            widget.setText(text);
            return this;
        }

        public Builder onChange(Runnable onChange) {
            widget.onChange = onChange;
            return this;
        }

        public Builder onChange(Consumer<String> onChange) {
            TextInputWidget w = widget;
            // Captures the widget, so the consumer receives the text as it is after the edit.
            w.onChange = onChange == null ? null : () -> onChange.accept(w.getText());
            return this;
        }

        public Builder forcePlaceholder(boolean force) {
            widget.forcePlaceholder = force;
            return this;
        }

        public Builder dynamicWidth(boolean dynamic) {
            widget.dynamicWidth = dynamic;
            // Applies at once, widening to fit the current text if it needs more than the base
            // width.
            widget.updateDynamicWidth();
            return this;
        }

        public Builder maxLength(int maxLength) {
            widget.maxLength = Math.max(0, maxLength);
            // Reapplies the text so existing content is cut to the new limit, which also moves the
            // cursor to the end; a negative limit becomes 0 and empties the field.
            widget.setText(widget.text);
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    private static final int PADDING = 4;
    private static final long DOUBLE_CLICK_MS = 300;
    private static final long BLINK_MS = 500;

    public String placeholder = "";
    public Runnable onChange;
    /** Runs when Escape is pressed while focused; hides {@code Widget.onEscape}, whose listeners still run after it. */
    public Runnable onEscape;

    private String text = "";
    private int cursor = 0;
    private int anchor = 0;
    private int maxLength = Integer.MAX_VALUE;
    /**
     * When true, a non-empty field also shows the placeholder right-aligned if it fits after the
     * text.
     */
    private boolean forcePlaceholder = true;
    private boolean dynamicWidth = false;
    /**
     * Width set from outside; the dynamic width never goes below it.
     */
    private int baseWidth;
    /**
     * Pixels of text scrolled out to the left of the padded area.
     */
    private int scrollX = 0;
    private boolean dragging = false;
    private long lastClickTime = 0;
    /**
     * Character index of the last click, so a second click counts as a double click only on the
     * same index.
     */
    private int lastClickIndex = -1;
    private long blinkStart = System.currentTimeMillis();

    public TextInputWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        this.baseWidth = width;
        setCursorHoverReactive(true);
    }

    public String getText() {
        return text;
    }

    /** Replaces the text without calling onChange; the cursor moves to the end. */
    public void setText(String value) {
        String clean = sanitize(value);
        // Truncates after sanitising, so the limit counts the cleaned characters.
        text = clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
        cursor = anchor = text.length();
        updateDynamicWidth();
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    // --- Editing ---

    private static String sanitize(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') sb.append(' ');
            else if (!Character.isISOControl(c)) sb.append(c);
        }
        return sb.toString();
    }

    private boolean hasSelection() {
        return cursor != anchor;
    }

    private int selStart() {
        return Math.min(cursor, anchor);
    }

    private int selEnd() {
        return Math.max(cursor, anchor);
    }

    private String selectedText() {
        return text.substring(selStart(), selEnd());
    }

    private void insert(String s) {
        String in = sanitize(s);
        int start = selStart(), end = selEnd();
        // Selected characters count as freed since they are replaced: text of 10 with limit 12 and
        // 3 selected leaves room for 5.
        int room = maxLength - (text.length() - (end - start));
        if (in.length() > room) in = in.substring(0, Math.max(0, room));
        // An empty insert over a selection still runs and deletes it; with no selection nothing
        // changes and onChange does not fire.
        if (in.isEmpty() && start == end) return;
        replace(start, end, in);
    }

    private void replace(int start, int end, String with) {
        text = text.substring(0, start) + with + text.substring(end);
        // Collapses the selection to a cursor just after the inserted text.
        cursor = anchor = start + with.length();
        changed();
    }

    private void changed() {
        resetBlink();
        updateDynamicWidth();
        if (onChange != null) onChange.run();
    }

    private void deleteTo(int target) {
        if (hasSelection()) {
            // A selection is deleted whole and the target ignored; without one, the span between
            // cursor and target is removed, and equal positions do nothing.
            replace(selStart(), selEnd(), "");
        } else if (target != cursor) {
            replace(Math.min(cursor, target), Math.max(cursor, target), "");
        }
    }

    private void moveTo(int pos, boolean extend) {
        // Clamping lets callers pass cursor - 1 at 0 or cursor + 1 at the end; extend keeps the
        // anchor so the selection grows.
        cursor = Math.max(0, Math.min(text.length(), pos));
        if (!extend) anchor = cursor;
        resetBlink();
    }

    private int previousWord(int pos) {
        // Skips whitespace left of pos, then the word before it: in "ab cd", from 5 it returns 3
        // and from 3 it returns 0.
        int i = pos;
        while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) i--;
        while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) i--;
        return i;
    }

    private int nextWord(int pos) {
        // The mirror of previousWord: in "ab cd", from 0 it returns 2 and from 2 it returns 5.
        int i = pos;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
        return i;
    }

    private void selectWordAt(int index) {
        // Expands both ways over non-whitespace; clicking between two spaces, as at index 2 in "a
        // b", selects nothing.
        int start = index, end = index;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
        // Anchor at the word start and cursor at its end, so the cursor shows after the word.
        anchor = start;
        cursor = end;
    }

    private void resetBlink() {
        blinkStart = System.currentTimeMillis();
    }

    private static ClipboardHandler clipboard() {
        return ScreenManager.getInstance().getClipboardHandler();
    }

    // --- Input ---

    @Override
    public boolean keyPressed(int key, int scancode, int mods) {
        if (!focused || !active || !visible) return false;
        // Super counts as Ctrl, so Command shortcuts on macOS behave like Ctrl ones.
        boolean ctrl = (mods & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        boolean shift = (mods & GLFW.GLFW_MOD_SHIFT) != 0;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                if (onEscape != null) onEscape.run();
                // The base handler still runs after onEscape, and Escape is reported handled
                // either way.
                super.keyPressed(key, scancode, mods);
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Keypad Enter is passed on as the main Enter key, so the base handler sees one
                // code for both.
                return super.keyPressed(GLFW.GLFW_KEY_ENTER, scancode, mods);
            }
            // Ctrl+Backspace deletes back to the previous word start; plain Backspace removes one
            // character and does nothing at 0.
            case GLFW.GLFW_KEY_BACKSPACE -> deleteTo(ctrl ? previousWord(cursor) : Math.max(0, cursor - 1));
            case GLFW.GLFW_KEY_DELETE -> deleteTo(ctrl ? nextWord(cursor) : Math.min(text.length(), cursor + 1));
            case GLFW.GLFW_KEY_LEFT -> {
                // Plain Left with a selection collapses it to its start instead of moving; shift
                // extends and ctrl jumps by word.
                if (hasSelection() && !shift && !ctrl) moveTo(selStart(), false);
                else moveTo(ctrl ? previousWord(cursor) : cursor - 1, shift);
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (hasSelection() && !shift && !ctrl) moveTo(selEnd(), false);
                else moveTo(ctrl ? nextWord(cursor) : cursor + 1, shift);
            }
            case GLFW.GLFW_KEY_HOME -> moveTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveTo(text.length(), shift);
            case GLFW.GLFW_KEY_A -> {
                // Without ctrl, A, C, X and V are still consumed here; their characters arrive
                // through charTyped.
                if (!ctrl) return true;
                // Select-all changes only the range: no blink reset and no onChange.
                anchor = 0;
                cursor = text.length();
            }
            case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X -> {
                if (!ctrl) return true;
                ClipboardHandler cb = clipboard();
                // Nothing is copied or cut when there is no selection or no clipboard handler.
                if (cb != null && hasSelection()) {
                    cb.setClipboard(selectedText());
                    if (key == GLFW.GLFW_KEY_X) replace(selStart(), selEnd(), "");
                }
            }
            case GLFW.GLFW_KEY_V -> {
                if (!ctrl) return true;
                ClipboardHandler cb = clipboard();
                String clip = cb != null ? cb.getClipboard() : null;
                // Paste goes through insert, so it replaces any selection, is sanitised and is cut
                // to the remaining room.
                if (clip != null) insert(clip);
            }
            default -> {
                // Printable keys belong to the field (their characters arrive through charTyped)
                boolean alt = (mods & GLFW.GLFW_MOD_ALT) != 0;
                // Key codes from space up to GLFW_KEY_WORLD_2 are reported handled without ctrl or
                // alt; everything else, including function keys, is returned unhandled.
                return !ctrl && !alt && key >= GLFW.GLFW_KEY_SPACE && key <= GLFW.GLFW_KEY_WORLD_2;
            }
        }
        // Each case that reaches here counts as handled, even when it changed nothing.
        return true;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!focused || !active || !visible) return false;
        // Control characters are not inserted and are reported unhandled.
        if (Character.isISOControl(c)) return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click outside drops focus and any drag, then reports the click unhandled.
        if (!isMouseOver(mouseX, mouseY)) {
            dragging = false;
            if (focused) setFocused(false);
            return false;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button != 0) return;
        if (!focused) setFocused(true);
        int index = indexAt(mouseX);
        long now = System.currentTimeMillis();
        // A second left click within 300 ms on the same index selects the word; clearing
        // lastClickTime makes a third click a plain single click again.
        if (now - lastClickTime < DOUBLE_CLICK_MS && index == lastClickIndex) {
            selectWordAt(index);
            dragging = false;
            lastClickTime = 0;
        } else {
            // Shift-click extends the selection from the existing anchor.
            moveTo(index, hasShiftDown());
            dragging = true;
            lastClickTime = now;
        }
        lastClickIndex = index;
        resetBlink();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!dragging || button != 0) return false;
        // The anchor stays where the click left it, so dragging selects between the click point
        // and the mouse.
        moveTo(indexAt(mouseX), true);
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

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) {
            dragging = false;
            // Losing focus collapses the selection to the cursor.
            anchor = cursor;
        }
        resetBlink();
    }

    // --- Layout ---

    private int innerWidth() {
        // At least 1 so the scroll math still works when the widget is narrower than its padding.
        return Math.max(1, getWidth() - PADDING * 2);
    }

    private int widthOf(int end) {
        return TextRenderer.getTr().getWidth(text.substring(0, end));
    }

    private int indexAt(double mouseX) {
        // Position in text pixels, counting what is scrolled off to the left.
        double rel = mouseX - (getX() + PADDING) + scrollX;
        int prev = 0;
        for (int i = 1; i <= text.length(); i++) {
            int w = widthOf(i);
            // Rounds to the nearest character boundary by comparing with each character's
            // midpoint: if "ab" has boundaries at 0, 6 and 12, a point at 4 gives index 1 and one
            // at 2 gives 0.
            if (rel < (prev + w) / 2.0) return i - 1;
            prev = w;
        }
        return text.length();
    }

    private void updateScroll() {
        int cursorPx = widthOf(cursor);
        int inner = innerWidth();
        // Scrolls just enough to keep the 1 px cursor inside the inner width, or back left to
        // reveal it; inner 80 with the cursor at 100 px gives scrollX 21.
        if (cursorPx - scrollX > inner - 1) scrollX = cursorPx - inner + 1;
        if (cursorPx - scrollX < 0) scrollX = cursorPx;
        // Clamps so the view is never scrolled past the end of the text, leaving one extra pixel
        // for a cursor at the end.
        int maxScroll = Math.max(0, widthOf(text.length()) - inner + 1);
        scrollX = Math.max(0, Math.min(scrollX, maxScroll));
    }

    private void updateDynamicWidth() {
        if (!dynamicWidth) return;
        int needed = TextRenderer.getTr().getWidth(text) + PADDING * 2 + 2;
        // Grows to fit the text plus padding and 2 px but never below baseWidth; super.setWidth is
        // used so baseWidth keeps the externally set value.
        int w = Math.max(baseWidth, needed);
        if (w != getWidth()) super.setWidth(w);
    }

    @Override
    public void setWidth(int width) {
        // An external width becomes the new base, after which dynamic width may widen past it
        // again.
        baseWidth = width;
        super.setWidth(width);
        updateDynamicWidth();
    }

    // --- Rendering ---

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Scroll is recomputed only here, once per drawn frame, so indexAt between frames uses the
        // last drawn scrollX.
        updateScroll();
        int left = getX() + PADDING;
        int right = getX() + getWidth() - PADDING;
        int textY = getY() + (getHeight() - 9) / 2 + 1;
        int textX = left - scrollX;

        ctx.pushScissorState();
        ctx.enableScissor(left - 1, getY() + 1, right + 1, getY() + getHeight() - 1);
        try {
            if (text.isEmpty()) {
                if (placeholder != null && !placeholder.isEmpty()) {
                    ctx.drawText(placeholder, left, textY, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
                }
            } else {
                // The highlight shows only while focused, matching setFocused collapsing the
                // selection on blur.
                if (hasSelection() && focused) {
                    int sx = textX + widthOf(selStart());
                    int ex = textX + widthOf(selEnd());
                    ctx.fill(sx, textY - 1, ex, textY + 9, ThemeManager.getColor(ThemeColor.selection));
                }
                ctx.drawText(text, textX, textY, textColor, Config.shadow);
                if (forcePlaceholder && placeholder != null && !placeholder.isEmpty()) {
                    int pw = TextRenderer.getTr().getWidth(placeholder);
                    int textEnd = textX + widthOf(text.length());
                    // The trailing placeholder needs 6 px of space after the text and is skipped
                    // rather than overlapping it.
                    if (textEnd + 6 + pw <= right) {
                        ctx.drawText(placeholder, right - pw, textY, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
                    }
                }
            }
            // Shows for 500 ms after each reset, hides for the next 500, and so on; edits and
            // moves reset it so the cursor appears at once.
            if (focused && active && ((System.currentTimeMillis() - blinkStart) / BLINK_MS) % 2 == 0) {
                int cx = textX + widthOf(cursor);
                ctx.fill(cx, textY - 1, cx + 1, textY + 9, ThemeManager.getColor(ThemeColor.cursor));
            }
        } finally {
            ctx.popScissorState();
        }
    }
}
