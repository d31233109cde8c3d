/*
 * Flows widgets into rows of up to getColumns() items and splits the width evenly among the
 * widgets in each row. A row's height is its tallest widget, including the animated height of a
 * dropdown. layout records each widget's y in the container's originalYPositions, which
 * calculateTotalHeight reads back, so layout must run first for the total to be current.
 */
package beldavex.rescreen.ui.rescreen.layout;

import java.util.List;

import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;

public class ManagedLayout implements ILayout {
    @Override
    public void layout(Container container) {
        int effectiveWidth = container.getEffectiveWidth();
        int columns = container.getColumns();
        int padding = container.getPadding();
        List<AnimatedWidget> widgets = container.getWidgets();
        List<Integer> originalYPositions = container.getOriginalYPositions();

        if (widgets.isEmpty()) return;

        // Lay widgets out in rows; a negative width is turned into its absolute value
        int totalWidgets = widgets.size();
        int widgetIndex = 0;
        int wy = container.getContentTop() + padding;

        while (widgetIndex < totalWidgets) {
            int remainingWidgets = totalWidgets - widgetIndex;
            // The last row may hold fewer widgets, which then get wider columns; for example, 5
            // widgets with 2 columns give rows of 2, 2 and 1.
            int widgetsInRow = Math.min(columns, remainingWidgets);
            // With zero columns widgetsInRow is 0 and widgetIndex would never advance, so the loop
            // stops.
            if (widgetsInRow == 0) break;

            // For example, a width of 300, padding of 10 and 3 widgets give (300 - 40) / 3 = 86,
            // which places the widgets at x offsets 10, 106 and 202.
            int columnWidth = (effectiveWidth - padding * (widgetsInRow + 1)) / widgetsInRow;

            int rowHeight = 0;
            for (int i = 0; i < widgetsInRow; i++) {
                int currentWidgetIndex = widgetIndex + i;
                AnimatedWidget w = widgets.get(currentWidgetIndex);

                // A negative width is flipped to positive and kept instead of the column width; x
                // placement still steps by columnWidth.
                if (w.getWidth() < 0) {
                    w.setWidth(w.getWidth() * -1);
                } else {
                    w.setWidth(columnWidth);
                }

                int wx = container.getX() + padding + i * (columnWidth + padding);
                w.setPosition(wx, wy);

                // The list is overwritten in place and grows as needed; entries beyond the current
                // widget count are left as they are.
                if (originalYPositions.size() > currentWidgetIndex) {
                    originalYPositions.set(currentWidgetIndex, wy);
                } else {
                    originalYPositions.add(wy);
                }

                int widgetHeight = w.getHeight();
                // Counting the dropdown's animated height makes the next row clear its open list.
                if (w instanceof DropDownWidget<?> ddw) {
                    widgetHeight += ddw.getAnimatedHeight();
                }

                rowHeight = Math.max(rowHeight, widgetHeight);
            }
            widgetIndex += widgetsInRow;
            wy += rowHeight + padding;
        }
    }

    @Override
    public int calculateTotalHeight(Container container) {
        List<AnimatedWidget> widgets = container.getWidgets();
        if (widgets.isEmpty()) return 0;
        // The scan starts just below the top padding. The result is the lowest bottom, measured
        // from the content top, plus bottom padding; for example, top 20, padding 5 and one widget
        // at y 25 with height 30 give 55 - 20 + 5 = 40.
        int maxBottom = container.getContentTop() + container.getPadding();
        List<Integer> originalYPositions = container.getOriginalYPositions();

        for (int i = 0; i < widgets.size(); i++) {
            // Widgets without a recorded y are skipped.
            if (originalYPositions.size() > i) {
                int bottom = originalYPositions.get(i) + widgets.get(i).getHeight();
                if (widgets.get(i) instanceof DropDownWidget<?> ddw) bottom += ddw.getAnimatedHeight();
                maxBottom = Math.max(maxBottom, bottom);
            }
        }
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
