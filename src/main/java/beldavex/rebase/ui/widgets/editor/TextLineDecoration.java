/*
 * Callback that draws extra content on one editor line. The context record carries the draw
 * target, the line's text and index, its screen origin and height, scroll offsets, character
 * metrics and mouse position.
 */
package beldavex.rebase.ui.widgets.editor;

import beldavex.rescreen.platform.IDrawContext;

@FunctionalInterface
public interface TextLineDecoration {
    void draw(TextLineDecorationContext context);

    /**
     * Decorations that only draw need not override this; it returns false.
     */
    default boolean mouseClicked(TextLineDecorationClickContext context) {
        return false;
    }

    record TextLineDecorationContext(
            IDrawContext drawContext,
            String lineText,
            int lineIndex,
            int drawX,
            int drawY,
            int lineHeight,
            float scrollOffsetX,
            float scrollOffsetY,
            boolean monospace,
            int charWidth,
            int mouseX,
            int mouseY
    ) {
    }

    record TextLineDecorationClickContext(double mouseX, double mouseY, int button) {
    }
}
