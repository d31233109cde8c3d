/*
 * Arranges a container's widgets on a desktop-style grid that fills each column top to bottom
 * before starting the next. It also turns left-button mouse input into selection, rubber-band
 * selection and drag-to-reorder. mouseClicked records the press and either selects the widget
 * under the pointer, which arms a drag, or starts a selection box. mouseDragged then either grows
 * the box or, once the pointer has moved far enough, moves the widget and tracks the grid slot
 * under it; mouseReleased passes any reorder to the container. getDesktopIndexAt repeats the grid
 * arithmetic of layout, so the two must be changed together.
 */
package beldavex.rescreen.ui.rescreen.layout;

import java.util.List;

import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public class DesktopLayout implements ILayout {
    private boolean isDraggingWidget = false;
    private AnimatedWidget draggingWidget = null;
    /**
     * Index of the pressed widget in the container's list at press time, or -1 when no drag is
     * armed.
     */
    private int draggingWidgetIndex = -1;
    /**
     * Grid slot under the pointer during a drag; it can equal widgets.size(), one past the last
     * widget.
     */
    private int dragOverWidgetIndex = -1;
    /**
     * Offset from the widget's top-left corner to the press point, so the widget does not jump to
     * put its corner under the pointer.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Press position, used to measure the drag threshold.
     */
    private double startMouseX, startMouseY;

    // Double click detection
    private long lastClickTime = 0;
    /**
     * A press on an already selected widget within this many milliseconds of the previous press
     * counts as a double click.
     */
    private static final long DOUBLE_CLICK_THRESHOLD = 250; // ms
    /**
     * The pointer must move more than this distance from the press point before a drag starts; a
     * move of (3, 4) gives exactly 5 and does not start one.
     */
    private static final double DRAG_THRESHOLD = 5.0;

    // Selection
    private boolean isSelecting = false;
    /**
     * Box corners in mouse coordinates; the start corner stays fixed at the press point.
     */
    private double selStartX, selStartY;
    private double selCurrentX, selCurrentY;
    
    /**
     * Called after a drag has committed a reorder; null means no callback.
     */
    private Runnable onReorder = null;

    public void setOnReorder(Runnable onReorder) {
        this.onReorder = onReorder;
    }

    @Override
    public void layout(Container container) {
        List<AnimatedWidget> widgets = container.getWidgets();
        if (widgets.isEmpty()) return;

        // The largest width and height set one cell size for every slot, so all widgets fit; a
        // zero falls back to 34.
        int maxWidgetWidth = 0;
        int maxWidgetHeight = 0;
        for (AnimatedWidget w : widgets) {
            if (w.getWidth() > maxWidgetWidth) maxWidgetWidth = w.getWidth();
            if (w.getHeight() > maxWidgetHeight) maxWidgetHeight = w.getHeight();
        }
        if (maxWidgetWidth == 0) maxWidgetWidth = 34;
        if (maxWidgetHeight == 0) maxWidgetHeight = 34;

        int margin = 8;
        int spacingX = 10;
        int spacingY = 20;
        int effectiveHeight = container.getContentHeight();
        int baseY = container.getContentTop();
        
        // Number of cells that fit vertically, at least 1; for example, a content height of 200
        // with a tallest widget of 34 gives (200 - 16) / 54 = 3 rows.
        int rows = Math.max(1, (effectiveHeight - 2 * margin) / (maxWidgetHeight + spacingY));

        for (int i = 0; i < widgets.size(); i++) {
            AnimatedWidget w = widgets.get(i);
            // The dragged widget follows the pointer instead of sitting in a slot.
            if (isDraggingWidget && w == draggingWidget) continue;

            int displayIndex = i;
            // Shifts the other widgets to open a gap at the target slot: dragging index 1 to slot
            // 3 moves widgets 2 and 3 back to slots 1 and 2, while dragging 4 to slot 1 moves
            // widgets 1 to 3 forward to slots 2 to 4.
            if (isDraggingWidget && draggingWidgetIndex != -1 && dragOverWidgetIndex != -1) {
                if (draggingWidgetIndex < dragOverWidgetIndex) {
                    if (i > draggingWidgetIndex && i <= dragOverWidgetIndex) {
                        displayIndex--;
                    }
                } else if (draggingWidgetIndex > dragOverWidgetIndex) {
                    if (i >= dragOverWidgetIndex && i < draggingWidgetIndex) {
                        displayIndex++;
                    }
                }
            }
            // Column-major order: with 3 rows, display index 4 lands in column 1, row 1.
            int col = displayIndex / rows;
            int row = displayIndex % rows;

            int wx = container.getX() + margin + col * (maxWidgetWidth + spacingX);
            int wy = baseY + margin + row * (maxWidgetHeight + spacingY);

            w.setPosition(wx, wy);
        }
    }
    
    @Override
    public int calculateTotalHeight(Container container) {
        // This grid does not report a content height.
        return 0;
    }

    @Override
    public boolean mouseClicked(Container container, double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled; other buttons return false.
        if (button != 0) return false;

        startMouseX = mouseX;
        startMouseY = mouseY;
        // Each press starts a fresh gesture, so earlier drag and selection flags are cleared.
        isDraggingWidget = false;
        isSelecting = false;

        AnimatedWidget clickedWidget = null;
        // The first widget in list order whose bounds contain the pointer wins.
        for (AnimatedWidget widget : container.getWidgets()) {
            if (widget.isMouseOver(mouseX, mouseY)) {
                clickedWidget = widget;
                break;
            }
        }

        if (clickedWidget != null) {
            long currentTime = System.currentTimeMillis();
            
            // Only a second press on a widget that is already selected, within 250 ms, calls
            // onClick; resetting lastClickTime to 0 stops a third quick press from counting as
            // another double click.
            if (container.getSelectedWidgets().contains(clickedWidget)) {
                if (currentTime - lastClickTime < DOUBLE_CLICK_THRESHOLD) {
                    clickedWidget.onClick(mouseX, mouseY, button);
                    lastClickTime = 0;
                    return true;
                }
            } else {
                // Without Ctrl or Shift the press replaces the selection; with either key it adds
                // to it.
                if (!ScreenManager.currentScreen.hasControlDown() && !ScreenManager.currentScreen.hasShiftDown()) {
                    container.clearSelection();
                }
                container.addSelectedWidget(clickedWidget);
            }
            // The time is stored in both branches, so a quick second press after selecting an
            // unselected widget opens it.
            lastClickTime = currentTime;

            // Allow dragging
            draggingWidget = clickedWidget;
            // Both indices start equal, so a release without a real drag does not reorder
            // anything.
            draggingWidgetIndex = container.getWidgets().indexOf(clickedWidget);
            dragOverWidgetIndex = draggingWidgetIndex;
            dragOffsetX = (float)(mouseX - clickedWidget.getX());
            dragOffsetY = (float)(mouseY - clickedWidget.getY());

            return true;
        } else {
            // Start selection
            container.clearSelection();
            // Both corners start at the press point, so the box is empty until the pointer moves.
            isSelecting = true;
            selStartX = mouseX;
            selStartY = mouseY;
            selCurrentX = mouseX;
            selCurrentY = mouseY;
            return true;
        }
    }

    @Override
    public boolean mouseReleased(Container container, double mouseX, double mouseY, int button) {
        if (button != 0) return false;

        if (isDraggingWidget) {
            isDraggingWidget = false;
            // The reorder is committed only when the slot changed and both indices are valid.
            if (dragOverWidgetIndex != draggingWidgetIndex && dragOverWidgetIndex >= 0 && draggingWidgetIndex >= 0) {
                container.reorderWidget(draggingWidgetIndex, dragOverWidgetIndex);
                if (onReorder != null) {
                    onReorder.run();
                }
            }
            draggingWidget = null;
            draggingWidgetIndex = -1;
            dragOverWidgetIndex = -1;
            // The dragged widget was moved freely with setX and setY, so the container is asked to
            // update positions again.
            container.updateWidgetPositions();
            return true;
        }
        
        if (isSelecting) {
            isSelecting = false;
            return true;
        }

        // A press that armed a drag but never crossed the threshold ends here with nothing to
        // commit.
        draggingWidget = null;
        draggingWidgetIndex = -1;
        return false;
    }

    @Override
    public boolean mouseDragged(Container container, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) return false;

        // The selection is rebuilt on every drag event while a box is open.
        if (isSelecting) {
            selCurrentX = mouseX;
            selCurrentY = mouseY;
            updateSelection(container);
            return true;
        }

        if (draggingWidget != null && !isDraggingWidget) {
            // Distance is measured from the original press point, not from the previous event.
            double dist = Math.sqrt(Math.pow(mouseX - startMouseX, 2) + Math.pow(mouseY - startMouseY, 2));
            if (dist > DRAG_THRESHOLD) {
                isDraggingWidget = true;
            }
        }

        // The widget's corner follows the pointer minus the press offset, and the target slot is
        // recomputed on each event.
        if (isDraggingWidget && draggingWidget != null) {
            draggingWidget.setX((int)(mouseX - dragOffsetX));
            draggingWidget.setY((int)(mouseY - dragOffsetY));

            dragOverWidgetIndex = getDesktopIndexAt(container, mouseX, mouseY);
            return true;
        }

        return false;
    }

    /**
     * Clears and rebuilds the selection on each call, so widgets that leave the box are
     * deselected; the strict comparisons mean a widget that only touches the box edge is not
     * selected.
     */
    private void updateSelection(Container container) {
        double minX = Math.min(selStartX, selCurrentX);
        double maxX = Math.max(selStartX, selCurrentX);
        double minY = Math.min(selStartY, selCurrentY);
        double maxY = Math.max(selStartY, selCurrentY);

        container.clearSelection();

        for (AnimatedWidget w : container.getWidgets()) {
            double wx = w.getX();
            double wy = w.getY();
            double ww = w.getWidth();
            double wh = w.getHeight();

            if (minX < wx + ww && maxX > wx && 
                minY < wy + wh && maxY > wy) {
                container.addSelectedWidget(w);
            }
        }
    }

    /**
     * Maps a pointer position to a grid slot. Adding half the spacing makes a pointer in the far
     * half of a gap count for the next cell. For example, with 3 rows, a 44-pixel cell pitch, a
     * 54-pixel row pitch and a margin of 8, an offset of (60, 70) gives column (60 - 8 + 5) / 44 =
     * 1 and row (70 - 8 + 10) / 54 = 1, so the slot is 1 * 3 + 1 = 4.
     */
    private int getDesktopIndexAt(Container container, double mouseX, double mouseY) {
        List<AnimatedWidget> widgets = container.getWidgets();
        if (widgets.isEmpty()) return 0;

        int maxWidgetWidth = 0;
        int maxWidgetHeight = 0;
        for (AnimatedWidget w : widgets) {
            if (w.getWidth() > maxWidgetWidth) maxWidgetWidth = w.getWidth();
            if (w.getHeight() > maxWidgetHeight) maxWidgetHeight = w.getHeight();
        }
        if (maxWidgetWidth == 0) maxWidgetWidth = 34;
        if (maxWidgetHeight == 0) maxWidgetHeight = 34;

        int margin = 8;
        int spacingX = 10;
        int spacingY = 20;
        int effectiveHeight = container.getContentHeight();
        int baseY = container.getContentTop();
        int rows = Math.max(1, (effectiveHeight - 2 * margin) / (maxWidgetHeight + spacingY));

        int col = Math.max(0, (int)((mouseX - container.getX() - margin + spacingX / 2.0) / (maxWidgetWidth + spacingX)));
        int row = Math.max(0, (int)((mouseY - baseY - margin + spacingY / 2.0) / (maxWidgetHeight + spacingY)));

        // A pointer below the grid stays in the last row instead of spilling into the next column.
        row = Math.min(row, rows - 1);

        int newIndex = col * rows + row;
        // The result is clamped to 0 through widgets.size().
        return Math.max(0, Math.min(widgets.size(), newIndex));
    }
    
    public boolean isSelecting() { return isSelecting; }
    /**
     * Returns {minX, minY, maxX, maxY}, or null when no selection is in progress.
     */
    public double[] getSelectionBox() {
        if (!isSelecting) return null;
        return new double[]{Math.min(selStartX, selCurrentX), Math.min(selStartY, selCurrentY), 
                            Math.max(selStartX, selCurrentX), Math.max(selStartY, selCurrentY)};
    }
}
