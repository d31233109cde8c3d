/*
 * Builds and maintains an Overview and a Versions tab plus a side panel on a host ReScreen, all
 * sharing one content top and height. init has to run first: it creates the tab bar, both
 * scrolling single-column containers, the side panel and an empty markdown widget, then activates
 * the Overview tab. The host then fills content through the set, show and add methods, where each
 * show or set method clears its container first, and calls updatePositions after a resize.
 * Selecting a tab makes that tab's container the screen's active container.
 */
package beldavex.rebase.ui.screens.resources;

import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;

/**
 * Frame system for ResourceOverviewScreen containing tabs and side stats.
 * This frame system allows for the internal logic to be separated from the main overview screen frame.
 */
public class ResourceOverviewFrame {
    private final ReScreen screen;
    /**
     * Prefixes the container and side panel names, so that id "res" gives "resOverview",
     * "resVersions" and "resSidePanel".
     */
    private final String id;
    private final int tabsY;
    private final int contentY;
    /**
     * Used as the fallback in overviewTextWidth before the panel exists.
     */
    private final int sidePanelWidth;

    private Container overviewContainer;
    private Container versionsContainer;
    private SidePanel sidePanel;
    private MarkdownWidget markdownWidget;

    public ResourceOverviewFrame(ReScreen screen, String id, int tabsY, int contentY, int sidePanelWidth) {
        this.screen = screen;
        this.id = id;
        this.tabsY = tabsY;
        this.contentY = contentY;
        this.sidePanelWidth = sidePanelWidth;
    }

    public void init() {
        // The tab bar is locked: tabs cannot be added, closed, reordered or renamed by the user.
        screen.tabs().builder().position(5, tabsY).size(screen.getWidth() - 10, 18)
                .onTabSelected(this::onTabSwitch).allowAdd(false).allowClose(false).allowReorder(false).allowRename(false).build();

        int height = contentHeight();
        overviewContainer = screen.createContainer(id + "Overview", 5, contentY, screen.getWidth() - 10, height);
        overviewContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);

        versionsContainer = screen.createContainer(id + "Versions", 5, contentY, screen.getWidth() - 10, height);
        versionsContainer.layout(new ManagedLayout()).padding(5).columns(1).scrolling(true);

        screen.tabs().addTab("Overview", overviewContainer);
        screen.tabs().addTab("Versions", versionsContainer);

        sidePanel = screen.createSidePanel(id + "SidePanel")
                .width(sidePanelWidth)
                .y(contentY)
                .height(height)
                .show();
        sidePanel.container().layout(new ManagedLayout()).columns(1).padding(8).scrolling(true);

        // Created after the side panel, so its width already subtracts the panel's animated width.
        markdownWidget = new MarkdownWidget("", 0, 0, overviewTextWidth(), 0);
        overviewContainer.addWidget(markdownWidget);

        // Index 0 is Overview because it was added first.
        screen.tabs().setActiveTab(0);
        screen.setActiveContainer(overviewContainer);
    }

    /**
     * Needs init to have run; a null or blank description shows "No Description".
     */
    public void setOverviewMarkdown(String markdown) {
        overviewContainer.clearWidgets();
        markdownWidget = new MarkdownWidget((markdown != null && !markdown.isBlank()) ? markdown : "No Description", 0, 0, overviewTextWidth(), 0);
        overviewContainer.addWidget(markdownWidget);
    }

    /**
     * Replaces the overview content with a fixed 160 by 24 label.
     */
    public void showOverviewMessage(String message) {
        overviewContainer.clearWidgets();
        overviewContainer.addWidget(new IconButton.Builder()
                .label(message)
                .size(160, 24)
                .animateElevation(false)
                .build());
    }

    public void clearVersions() {
        versionsContainer.clearWidgets();
    }

    public void addVersionWidget(AnimatedWidget widget) {
        versionsContainer.addWidget(widget);
    }

    public void showVersionsMessage(String message) {
        versionsContainer.clearWidgets();
        versionsContainer.addWidget(new IconButton.Builder()
                .label(message)
                .size(160, 24)
                .animateElevation(false)
                .build());
    }

    /**
     * Clears through the panel's container, while addSideWidget adds through the panel itself.
     */
    public void clearSidePanel() {
        sidePanel.container().clearWidgets();
    }

    public void addSideWidget(AnimatedWidget widget) {
        sidePanel.addWidget(widget);
    }

    /**
     * The null checks let this run safely before init.
     */
    public void updatePositions() {
        int height = contentHeight();
        int width = screen.getWidth() - 10;

        if (overviewContainer != null) {
            overviewContainer.setSize(width, height);
            if (markdownWidget != null) {
                markdownWidget.setWidth(overviewTextWidth());
            }
            overviewContainer.updateWidgetPositions();
        }
        if (versionsContainer != null) {
            versionsContainer.setSize(width, height);
            versionsContainer.updateWidgetPositions();
        }
        if (sidePanel != null) {
            sidePanel.y(contentY).height(height);
        }
    }

    /**
     * Never narrower than 160; for example an effective width of 800, padding 5 and a 200-wide
     * panel give 800 - 10 - 200 = 590.
     */
    public int overviewTextWidth() {
        if (overviewContainer == null || sidePanel == null) {
            return Math.max(160, screen.getWidth() - sidePanelWidth - 20);
        }
        return Math.max(160, (int) (overviewContainer.getEffectiveWidth() - (overviewContainer.getPadding() * 2) - sidePanel.getAnimatedWidth()));
    }

    public boolean ready() {
        return overviewContainer != null && versionsContainer != null && sidePanel != null;
    }

    private void onTabSwitch(TabsManager.Tab tab) {
        if (tab != null && tab.getContainer() != null) {
            screen.setActiveContainer(tab.getContainer());
        }
    }

    /**
     * Leaves a 5-pixel bottom margin: a screen 480 high with contentY 60 gives 415.
     */
    private int contentHeight() {
        return screen.getHeight() - contentY - 5;
    }
}
