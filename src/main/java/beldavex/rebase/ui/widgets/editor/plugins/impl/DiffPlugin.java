/*
 * Paints full-width translucent backgrounds behind diff lines before the editor draws. The caller
 * supplies a map from line index to line type. Only ADD, REMOVE and HEADER lines are filled, and
 * only lines around the visible window are checked.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.Map;

import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rescreen.platform.IDrawContext;

public class DiffPlugin implements EditorPlugin {
    private final Map<Integer, LineType> lineTypes;
    private TextAreaWidget editor;

    public enum LineType {
        ADD, REMOVE, HEADER, CONTEXT, EMPTY
    }

    public DiffPlugin(Map<Integer, LineType> lineTypes) {
        this.lineTypes = lineTypes;
    }

    @Override
    public void onAttach(TextAreaWidget editor) {
        this.editor = editor;
    }

    @Override
    public void beforeDraw(IDrawContext ctx, int mouseX, int mouseY, float partialTicks) {
        if (editor == null) return;

        float scrollY = editor.getScrollOffsetY();
        int lineH = 11;
        int startY = editor.getY() + 5;
        int firstVisibleLine = (int) (scrollY / lineH);
        // The two extra lines cover rows that are only partly visible at the top and bottom.
        int visibleCount = (editor.getHeight() / lineH) + 2;
        int lastVisibleLine = firstVisibleLine + visibleCount;

        int editorWidth = editor.getWidth();
        int x = editor.getX();

        for (int i = firstVisibleLine; i <= lastVisibleLine; i++) {
            if (lineTypes.containsKey(i)) {
                LineType type = lineTypes.get(i);
                int y = startY + (i * lineH) - (int) scrollY;

                if (y + lineH < editor.getY() || y > editor.getY() + editor.getHeight()) continue;

                int color;
                switch (type) {
                    case ADD: color = 0x80_00_FF_00;
                        break;
                    case REMOVE: color = 0x80_FF_00_00;
                        break;
                    case HEADER: color = 0x80_80_80_80;
                        break;
                    // CONTEXT and EMPTY lines keep the editor's own background.
                    default: continue;
                }

                ctx.fill(x, y, x + editorWidth, y + lineH, color);
            }
        }
    }
}
