/*
 * Stretches the first widget over the container's whole content area and leaves any other widgets
 * untouched. It ignores mouse input, reports the content height as its total height when it has
 * widgets, and asks for clipping to be disabled and the background skipped.
 */
package beldavex.rescreen.ui.rescreen.layout;

import java.util.List;

import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public class FillLayout implements ILayout {
    @Override
    public void layout(Container container) {
        List<AnimatedWidget> widgets = container.getWidgets();
        if (widgets.isEmpty()) return;
        
        // Only the first widget is positioned and sized.
        AnimatedWidget widget = widgets.getFirst();
        widget.setPosition(container.getX(), container.getContentTop());
        widget.setWidth(container.getEffectiveWidth());
        widget.setHeight(container.getContentHeight());
    }

    @Override
    public int calculateTotalHeight(Container container) {
        // An empty container reports no height.
        if (container.getWidgets().isEmpty()) return 0;
        return container.getContentHeight();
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
    
    @Override
    public boolean shouldDisableScissorRegion() {
        return true;
    }

    @Override
    public boolean shouldDrawBackground() {
        return false;
    }
}
