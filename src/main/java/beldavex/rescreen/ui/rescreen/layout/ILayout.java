/*
 * Contract a container uses to position its widgets, measure their content height and pass on
 * left- and right-button press, release and drag events; each handler returns a boolean, which
 * DesktopLayout sets to true when it handled the event. The two default methods keep clipping on
 * and the background drawn unless a layout overrides them.
 */
package beldavex.rescreen.ui.rescreen.layout;

import beldavex.rescreen.ui.rescreen.Container;

public interface ILayout {
    void layout(Container container);
    
    int calculateTotalHeight(Container container);
    
    boolean mouseClicked(Container container, double mouseX, double mouseY, int button);
    boolean mouseReleased(Container container, double mouseX, double mouseY, int button);
    boolean mouseDragged(Container container, double mouseX, double mouseY, int button, double deltaX, double deltaY);

    /**
     * Clipping stays on unless a layout opts out, as FillLayout does.
     */
    default boolean shouldDisableScissorRegion() { return false; }
    
    default boolean shouldDrawBackground() { return true; }
}
