/*
 * Declares what a screen host offers its widgets: adding and removing drawable children, focus,
 * modifier-key state, current and initial size, render order, a Screen view and a hit-bottom flag.
 */
package beldavex.rescreen.platform;

import java.util.List;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

public interface UiHost {
    <T extends Widget> T addDrawableChild(T widget);

    void remove(Widget widget);

    void setFocusedWidget(Widget widget);

    Widget getFocusedWidget();

    boolean hasShiftDown();

    boolean hasControlDown();

    boolean hasAltDown();

    int getWidth();

    int getHeight();

    int getInitialWidth();

    int getInitialHeight();

    void updateRenderOrder(List<AnimatedWidget> widgets);

    Screen asScreen();

    void setHitBottom(boolean hitBottom);
}
