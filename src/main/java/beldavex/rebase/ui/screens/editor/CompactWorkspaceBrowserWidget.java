/*
 * Builds a side panel that holds a search field, a row of square tool buttons and a scrolling tree
 * container driven by a WorkspaceTreeExplorer. Text typed into the search field is passed to the
 * explorer as its search query, and file opening goes through the callback given to the
 * constructor. layout() sizes the panel from the screen height and the top and bottom margins,
 * then places every child by hand from the panel container's bounds. show, hide, toggle and any
 * handled mouse release or drag call layout() again, and every input event is forwarded to the
 * side panel.
 */
package beldavex.rebase.ui.screens.editor;

import java.nio.file.Path;
import java.util.Collection;
import java.util.function.Consumer;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.layout.FreeLayout;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;

public class CompactWorkspaceBrowserWidget {
    private static final int SEARCH_HEIGHT = 16;
    private static final int TOOL_SIZE = 16;
    private static final int TREE_TOP = 24;
    private static final int PANEL_INSET = 2;

    private final ReScreen screen;
    private final SidePanel sidePanel;
    private final Container treeContainer;
    private final TextInputWidget searchInput;
    private final WorkspaceTreeExplorer treeExplorer;
    private final int top;
    private final int bottom;
    private final int minHeight;
    /**
     * With two tools this is 2 * (16 + 3) + 10 = 48 pixels, and with no tools it is 8.
     */
    private final int searchReservedWidth;
    private final SquareButtonWidget[] tools;

    public CompactWorkspaceBrowserWidget(ReScreen screen, String panelId, int top, int bottom, int defaultWidth, int minWidth, int minHeight, int entryHeight,
                                         Consumer<Path> onOpenFile, boolean defaultContextMenu, SidePanel.Anchor anchor,
                                         SquareButtonWidget... tools) {
        this.screen = screen;
        this.top = top;
        this.bottom = bottom;
        this.minHeight = minHeight;
        // A null varargs array becomes an empty one, so the length math and the placement loop in
        // layout() need no null check.
        this.tools = tools == null ? new SquareButtonWidget[0] : tools;
        // Horizontal space kept free beside the search field for the tool buttons
        this.searchReservedWidth = this.tools.length == 0 ? 8 : this.tools.length * (TOOL_SIZE + 3) + 10;

        this.searchInput = new TextInputWidget.Builder()
                .placeholder("Search")
                .forcePlaceholder(false)
                .size(120, SEARCH_HEIGHT)
                .onChange(this::updateSearch)
                .build();

        // The origin and height here are only starting values, because layout() sets the real
        // bounds.
        this.treeContainer = new Container(panelId + "-tree", 0, 0, defaultWidth, minHeight);
        this.treeContainer.layout(new ManagedLayout())
                .columns(1)
                .padding(0)
                .verticalSpacing(0)
                .scrolling(true)
                .backgroundDrawing(false);
        this.treeContainer.setRelativeScissor(1, 1, 1, 1);

        // The explorer fills treeContainer with entries and opens files through onOpenFile.
        this.treeExplorer = new WorkspaceTreeExplorer(screen, this.treeContainer, onOpenFile, defaultContextMenu);
        this.treeExplorer.setEntryHeight(entryHeight);

        // A null anchor falls back to the left edge.
        this.sidePanel = screen.createSidePanel(panelId)
                .anchor(anchor == null ? SidePanel.Anchor.LEFT : anchor)
                .minWidth(minWidth)
                .width(defaultWidth);
        // The panel container uses a free layout without animation, so the children keep the exact
        // positions that layout() gives them.
        this.sidePanel.container().layout(new FreeLayout())
                .backgroundDrawing(true)
                .enableSelecting(false)
                .setAnimateLayout(false);

        this.sidePanel.addWidget(this.searchInput);
        this.sidePanel.addWidget(this.tools);
        this.sidePanel.addWidget(this.treeContainer);
        // This runs only after all widgets are added, because layout() positions each of them.
        layout();
    }

    public void setWorkspace(Path root, FileSystemProvider provider, boolean expandAll) {
        this.treeExplorer.setWorkspace(root, provider, expandAll);
    }

    public void setWorkspace(Path root, FileSystemProvider provider, boolean expandAll, Collection<Path> expandedDirectories) {
        this.treeExplorer.setWorkspace(root, provider, expandAll, expandedDirectories);
    }

    public WorkspaceTreeExplorer treeExplorer() {
        return this.treeExplorer;
    }

    public SidePanel sidePanel() {
        return this.sidePanel;
    }

    public Container treeContainer() {
        return this.treeContainer;
    }

    public TextInputWidget searchInput() {
        return this.searchInput;
    }

    public int visibleLayoutWidth() {
        // The width counts four insets on top of the desired width, so 200 becomes 208. A hidden
        // panel reports 0.
        return this.sidePanel.isVisible() ? this.sidePanel.getDesiredWidth() + PANEL_INSET * 4 : 0;
    }

    public void show() {
        this.sidePanel.show();
        layout();
    }

    public void hide() {
        this.sidePanel.hide();
        layout();
    }

    public void toggle() {
        this.sidePanel.toggle();
        layout();
    }

    public boolean isVisible() {
        return this.sidePanel.isVisible();
    }

    public void layout() {
        this.sidePanel
                .y(this.top)
                .height(Math.max(this.minHeight, this.screen.getHeight() - this.top - this.bottom));
        // The container bounds must be refreshed before they are read below, or the children would
        // be placed from stale values.
        this.sidePanel.updateContainerBounds();

        Container panelContainer = this.sidePanel.container();
        int panelX = panelContainer.getX();
        int panelY = panelContainer.getY();
        int panelWidth = Math.max(0, panelContainer.getWidth());
        int panelHeight = Math.max(this.minHeight, panelContainer.getHeight());

        this.searchInput.setPosition(panelX + PANEL_INSET * 2, panelY + PANEL_INSET * 2);
        // A 200-wide panel with two tools leaves 200 - 48 = 152 for the search field, and the
        // field is never narrower than 40.
        this.searchInput.setSize(Math.max(40, panelWidth - this.searchReservedWidth), SEARCH_HEIGHT);

        // Tool buttons are placed right to left from the panel's right edge
        int toolX = panelX + panelWidth - PANEL_INSET * 2;
        // The last tool is placed first. With panelX 0 and width 200 it lands at x 180, and the
        // one before it at 161, leaving a 3-pixel gap. All tools share the search field's top.
        for (int i = this.tools.length - 1; i >= 0; i--) {
            SquareButtonWidget tool = this.tools[i];
            toolX -= TOOL_SIZE;
            tool.setPosition(toolX, panelY + PANEL_INSET * 2);
            tool.setSize(TOOL_SIZE, TOOL_SIZE);
            toolX -= 3;
        }

        // The tree starts 24 pixels below the panel top, clear of the 16-high search field, which
        // sits 4 pixels down.
        this.treeContainer.setPosition(panelX + PANEL_INSET, panelY + TREE_TOP);
        // With a panel height of 450 the tree gets 450 - 24 - 2 = 424 pixels of height.
        this.treeContainer.setSize(Math.max(0, panelWidth - PANEL_INSET * 2), Math.max(0, panelHeight - TREE_TOP - PANEL_INSET));
        // The scissor is set again after the resize so the one-pixel clip follows the new bounds.
        this.treeContainer.setRelativeScissor(1, 1, 1, 1);
        // This repositions the tree entries inside the resized container.
        this.treeContainer.updateWidgetPositions();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return this.sidePanel.mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // When the panel handles a release, layout() runs so the children match the panel's
        // current size.
        boolean handled = this.sidePanel.mouseReleased(mouseX, mouseY, button);
        if (handled) {
            layout();
        }
        return handled;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A handled drag also triggers layout(), so the children follow the panel while it
        // changes.
        boolean handled = this.sidePanel.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        if (handled) {
            layout();
        }
        return handled;
    }

    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        return this.sidePanel.mouseScrolled(mouseX, mouseY, amount);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return this.sidePanel.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr, int modifiers) {
        return this.sidePanel.charTyped(chr, modifiers);
    }

    /**
     * This is the search field's change callback, which hands every edit straight to the explorer.
     */
    private void updateSearch(String query) {
        this.treeExplorer.setSearchQuery(query);
    }
}
