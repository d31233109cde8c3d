package beldavex.rebase.ui.widgets;

import beldavex.rescreen.platform.IDrawContext;

@FunctionalInterface
public interface TerminalTextDecoration {

    /**
     * Draws this decoration for one text segment. The meaning of the returned boolean is up to the
     * caller.
     */
    boolean draw(TerminalTextDecoration.TerminalTextDecorationContext ctx);

    /**
     * Handles a mouse click for this decoration.
     * Default implementation does nothing.
     *
     * @return {@code true} if the click was handled
     */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    /**
     * Snapshot for one segment: where it starts, the character cell size and the current mouse
     * position, so a decoration can position itself per character.
     */
    record TerminalTextDecorationContext(
            IDrawContext drawContext,
            String text,
            int bufferLine,
            int segmentX,
            int segmentY,
            int foregroundColor,
            int charWidth,
            int lineHeight,
            int mouseX,
            int mouseY
    ) {
    }
}
