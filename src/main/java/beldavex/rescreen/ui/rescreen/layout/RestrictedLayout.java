/*
 * Places widgets on a uniform grid, filling left to right and wrapping after getColumns() widgets
 * per row. Every widget gets the same column width and the first widget's height. Like
 * ManagedLayout, it records each y in originalYPositions, which calculateTotalHeight reads back,
 * and it ignores mouse input.
 */
package beldavex.rescreen.ui.rescreen.layout;

import java.util.List;

import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;

public class RestrictedLayout implements ILayout {
    @Override
    public void layout(Container container) {
        int effectiveWidth = container.getEffectiveWidth();
        int columns = container.getColumns();
        int padding = container.getPadding();
        List<AnimatedWidget> widgets = container.getWidgets();
        List<Integer> originalYPositions = container.getOriginalYPositions();

        if (widgets.isEmpty()) return;

        // Zero columns makes this integer division throw ArithmeticException; for example, width
        // 300, padding 10 and 3 columns give 86.
        int columnWidth = (effectiveWidth - padding * (columns + 1)) / columns;
        // The first widget's height is read once and then applied to every widget.
        int rowHeight = widgets.get(0).getHeight();

        int currentRow = 0;
        int currentCol = 0;

        for (int i = 0; i < widgets.size(); i++) {
            AnimatedWidget w = widgets.get(i);
            w.setWidth(columnWidth);
            w.setHeight(rowHeight);

            int wx = container.getX() + padding + currentCol * (columnWidth + padding);
            // Rows are spaced by the shared row height, so a dropdown's open list does not push
            // later rows down here.
            int wy = container.getContentTop() + padding + currentRow * (rowHeight + padding);
            w.setPosition(wx, wy);

            // The list is overwritten in place and grows as needed.
            if (originalYPositions.size() > i) {
                originalYPositions.set(i, wy);
            } else {
                originalYPositions.add(wy);
            }

            currentCol++;
            // Moves to the next row after the last column.
            if (currentCol >= columns) {
                currentCol = 0;
                currentRow++;
            }
        }
    }

    @Override
    public int calculateTotalHeight(Container container) {
        List<AnimatedWidget> widgets = container.getWidgets();
        if (widgets.isEmpty()) return 0;
        int maxBottom = container.getContentTop() + container.getPadding();
        List<Integer> originalYPositions = container.getOriginalYPositions();

        for (int i = 0; i < widgets.size(); i++) {
            if (originalYPositions.size() > i) {
                // A widget's bottom includes a dropdown's animated height, so an open list at the
                // end adds to the total.
                int bottom = originalYPositions.get(i) + widgets.get(i).getHeight();
                if (widgets.get(i) instanceof DropDownWidget<?> ddw) bottom += ddw.getAnimatedHeight();
                maxBottom = Math.max(maxBottom, bottom);
            }
        }
        // Returns the lowest bottom, measured from the content top, plus bottom padding.
        return maxBottom - container.getContentTop() + container.getPadding();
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
