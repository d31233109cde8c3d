/*
 * Leaves widgets wherever they were placed: layout does nothing, the total height is 0, and every
 * mouse handler returns false without acting.
 */
package beldavex.rescreen.ui.rescreen.layout;

import beldavex.rescreen.ui.rescreen.Container;

public class FreeLayout implements ILayout {
    @Override
    public void layout(Container container) {
        // Widgets keep the positions they were given
    }

    @Override
    public int calculateTotalHeight(Container container) {
        return 0;
    }

    @Override
    public boolean mouseClicked(Container container, double mouseX, double mouseY, int button) {
        return false;
    }

    @Override
    public boolean mouseReleased(Container container, double mouseX, double mouseY, int button) {
        return false;
    }

    @Override
    public boolean mouseDragged(Container container, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

}
