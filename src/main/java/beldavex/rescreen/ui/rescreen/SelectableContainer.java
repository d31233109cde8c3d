/*
 * A container whose widgets can be selected and given right-click menus. A left click goes first
 * to a button that hosts mounted widgets. A right click picks the top selectable widget under the
 * cursor, adjusts the selection, and calls one of two context-menu hooks, which are empty and
 * meant to be overridden. Any other click goes to Container.
 */
package beldavex.rescreen.ui.rescreen;

import java.util.List;

import org.lwjgl.glfw.GLFW;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;

public class SelectableContainer extends Container {
    public SelectableContainer(String id, int x, int y, int width, int height) {
        super(id, x, y, width, height);
        enableSelecting(true);
        enableDoubleClick(true);
    }

    public SelectableContainer(int x, int y, int width, int height) {
        this(null, x, y, width, height);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a click that lands on a visible mounted widget inside a host is routed here. If the
        // host does not handle it, the click falls through to the normal handling.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && isMouseOver(mouseX, mouseY)) {
            AnimatedWidget mountedHost = getMountedWidgetHostAt(mouseX, mouseY);
            if (mountedHost != null && mountedHost.mouseClicked(mouseX, mouseY, button)) {
                focusClickedWidget(mountedHost);
                return true;
            }
        }

        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && isMouseOver(mouseX, mouseY)) {
            AnimatedWidget clickedWidget = getSelectableWidgetAt(mouseX, mouseY);
            if (clickedWidget != null) {
                // Right-clicking a widget that is already selected keeps the whole selection, so
                // the menu acts on all of it; otherwise the selection is replaced by the clicked
                // widget.
                if (!getSelectedWidgets().contains(clickedWidget)) {
                    clearSelection();
                    addSelectedWidget(clickedWidget);
                }
                onSelectionContextMenu(mouseX, mouseY, getSelectedWidgets());
                return true;
            }

            // A right click on empty space inside the container clears the selection and is always
            // consumed.
            clearSelection();
            onEmptyContextMenu(mouseX, mouseY);
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Walks the list from the end, so a widget later in the list wins where widgets overlap;
     * inactive widgets, and those not marked selectable, are ignored.
     */
    protected AnimatedWidget getSelectableWidgetAt(double mouseX, double mouseY) {
        List<AnimatedWidget> widgets = getWidgets();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AnimatedWidget widget = widgets.get(i);
            if (widget.selectable && widget.isActive() && widget.isMouseOver(mouseX, mouseY)) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Returns the host button, not the mounted widget, and only when the cursor is over both the
     * host and one of its visible mounted widgets.
     */
    protected AnimatedWidget getMountedWidgetHostAt(double mouseX, double mouseY) {
        List<AnimatedWidget> widgets = getWidgets();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AnimatedWidget widget = widgets.get(i);
            if (!(widget instanceof MountableButtonWidget mountable)) continue;
            if (!widget.isVisible() || !widget.isMouseOver(mouseX, mouseY)) continue;

            for (int j = mountable.mountedWidgets.size() - 1; j >= 0; j--) {
                AnimatedWidget mountedWidget = mountable.mountedWidgets.get(j);
                if (mountedWidget.isVisible() && mountedWidget.isMouseOver(mouseX, mouseY)) {
                    return widget;
                }
            }
        }
        return null;
    }

    protected void focusClickedWidget(AnimatedWidget widget) {
        Screen screen = ScreenManager.currentScreen;
        if (screen == null) return;

        // A widget that cannot take focus still clears the screen focus if it held it, so focus
        // never stays on a widget that refuses it.
        if (widget.canBeFocused()) {
            screen.setFocusedWidget(widget);
        } else if (screen.getFocusedWidget() == widget) {
            screen.setFocusedWidget(null);
        }
    }

    protected void onSelectionContextMenu(double mouseX, double mouseY, List<AnimatedWidget> selectedWidgets) {}

    protected void onEmptyContextMenu(double mouseX, double mouseY) {}
}
