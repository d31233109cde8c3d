/*
 * Collects icon, hint and view triples through register, then build turns them into one icon-mode
 * tab switch added to the host screen. Selecting a tab scrolls the host's main container to the
 * view registered at the same position, then passes that index to the optional listener.
 * Registrations should come before build, because the option lists are given to the tab builder at
 * that point.
 */
package beldavex.rebase.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;

public class ViewSwitcherWidget {
    private final List<String> iconOptions = new ArrayList<>();
    private final List<String> hintOptions = new ArrayList<>();
    private final List<AnimatedWidget> registeredViews = new ArrayList<>();
    private final Container hostMainContainer;
    private final ReScreen hostScreen;

    private TabSwitchWidget widget;
    private IntConsumer onChange;

    public ViewSwitcherWidget(ReScreen hostScreen, Container mainContainer) {
        this.hostScreen = hostScreen;
        this.hostMainContainer = mainContainer;
    }

    /**
     * The three lists are parallel, so entry i of each list belongs to the same tab; they must
     * always be appended together.
     */
    public void register(String iconPath, String hint, AnimatedWidget view) {
        iconOptions.add(iconPath);
        hintOptions.add(hint);
        registeredViews.add(view);
    }

    public void build() {
        // Removes any switch from an earlier build so that calling build again does not leave two
        // on the screen.
        cleanup();

        // Each tab takes 19 pixels of width, so three registered views give a 57 by 18 widget.
        int size = iconOptions.size() * 19;

        widget = new TabSwitchWidget.Builder()
                .entranceCorner(AnimatedWidget.EntranceCorner.TOP_RIGHT)
                .size(size, 18)
                .iconMode(true)
                .optionsHints(hintOptions)
                .options(iconOptions)
                .onChange(this::handleChange)
                .build();

        hostScreen.addDrawableChild(widget);
    }

    private void handleChange(int index) {
        // An out-of-range index is replaced with 0, so the first registered view is the one
        // scrolled to.
        if (index < 0 || index >= registeredViews.size()) {
            index = 0;
        }
        AnimatedWidget target = registeredViews.get(index);
        hostMainContainer.scrollToWidget(target);

        if (onChange != null) {
            onChange.accept(index);
        }
    }

    public void setOnChange(IntConsumer consumer) {
        this.onChange = consumer;
    }

    public TabSwitchWidget getWidget() {
        return widget;
    }

    public void setPosition(int x, int y) {
        if (widget != null) {
            widget.setPosition(x, y);
        }
    }

    public void setActiveIndex(int index) {
        if (widget != null) {
            widget.handleTabClick(index);
        }
    }

    public void cleanup() {
        if (widget != null) {
            hostScreen.remove(widget);
        }
    }
}
