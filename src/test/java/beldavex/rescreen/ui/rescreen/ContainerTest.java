/*
 * Exercises Container layout, scrolling and click routing with Box, a fixed-height AnimatedWidget
 * that counts its clicks, and checks how TabsManager keeps the active tab and a pending rename
 * when a tab is closed. withBoxes builds the five-box fixture whose numbers the scroll and click
 * tests depend on. tabsOf builds a rename-enabled TabsManager through a ReScreen's tabs() builder
 * and fills it with containers. Each test creates its own objects, so no state passes from one
 * test to the next.
 */
package beldavex.rescreen.ui.rescreen;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import beldavex.rescreen.ui.widgets.AnimatedWidget;

class ContainerTest {

    /**
     * Created at the origin and ten pixels wide; the layout test expects the container to replace
     * this position and width.
     */
    private static class Box extends AnimatedWidget {
        int clicks;

        Box(int height) {
            super(0, 0, 10, height, "");
        }

        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            // Counted so the click test can tell which of the five boxes received the click.
            clicks++;
        }
    }

    // Container at (10,20) 100x50, default padding and spacing 3; five 20px boxes sit at y 23, 46, 69, 92, 115
    // so the content is 3 + 5*20 + 4*3 + 3 = 118px high and the scroll range is [0, 68]
    private static Container withBoxes(List<Box> boxes) {
        Container c = new Container("test", 10, 20, 100, 50);
        for (int i = 0; i < 5; i++) {
            Box b = new Box(20);
            boxes.add(b);
            c.addWidget(b);
        }
        return c;
    }

    @Test
    void defaultLayoutStacksWidgetsWithPaddingAndSpacing() {
        // With padding 4 at x 10, y 20, the first child goes to x 14, y 24 and gets width 100 -
        // 2*4 = 92. The second child sits one 20px child plus 2px spacing lower, at y 46.
        Container c = new Container("test", 10, 20, 100, 200).padding(4).verticalSpacing(2);
        Box a = new Box(20), b = new Box(30);
        c.addWidget(a);
        c.addWidget(b);
        assertEquals(14, a.getX());
        assertEquals(24, a.getY());
        assertEquals(92, a.getWidth());
        assertEquals(14, b.getX());
        assertEquals(24 + 20 + 2, b.getY());
    }

    @Test
    void scrollingClampsToContentBounds() {
        Container c = withBoxes(new java.util.ArrayList<>());
        // A large downward wheel step (negative delta) must stop at the 68px maximum and report
        // the event as handled. The point (50,40) lies inside the container at (10,20) 100x50.
        assertTrue(c.mouseScrolled(50, 40, -100));
        assertEquals(68f, c.getScrollOffset());
        c.mouseScrolled(50, 40, 100);
        assertEquals(0f, c.getScrollOffset());
        // setScrollOffset clamps the same way the wheel does: 500 becomes 68.
        c.setScrollOffset(500);
        assertEquals(68f, c.getScrollOffset());
    }

    @Test
    void clickAtScrolledPositionReachesChildUnderCursor() {
        List<Box> boxes = new java.util.ArrayList<>();
        Container c = withBoxes(boxes);
        c.setScrollOffset(46);
        // Setting smoothOffset to the target and relaying out places the children for offset 46
        // before the click, so the positions in the comment below hold.
        c.smoothOffset = c.getScrollOffset();
        c.updateWidgetPositions();
        // Scrolled by 46 the boxes are at y -23, 0, 23, 46, 69: y=30 is inside the third one
        assertTrue(c.mouseClicked(50, 30, 0));
        for (int i = 0; i < boxes.size(); i++) {
            // Exactly one click must land, on index 2; every other box must stay at zero.
            assertEquals(i == 2 ? 1 : 0, boxes.get(i).clicks, "clicks of box " + i);
        }
    }

    private static TabsManager tabsOf(ReScreen screen, int count) {
        // allowRename(true) lets the rename test call startRename; each tab gets its own 400x300
        // container at y 60.
        TabsManager tabs = screen.tabs().builder().allowRename(true).build();
        for (int i = 0; i < count; i++) tabs.addTab("Tab " + i, new Container("tab" + i, 0, 60, 400, 300));
        return tabs;
    }

    @Test
    void closingATabBeforeTheActiveOneKeepsTheSameTabActive() {
        ReScreen screen = new ReScreen();
        TabsManager tabs = tabsOf(screen, 4);
        tabs.setActiveTab(2);
        TabsManager.Tab active = tabs.getActiveTab();

        // Removing index 0 shifts the active tab from index 2 to 1. The same Tab object must stay
        // active, and its container must remain the screen's container.
        tabs.removeTab(0);

        assertSame(active, tabs.getActiveTab());
        assertSame(active.getContainer(), screen.container());
    }

    @Test
    void closingTheTabBeingRenamedThenFinishingTheRenameDoesNotThrow() {
        TabsManager tabs = tabsOf(new ReScreen(), 2);
        tabs.setActiveTab(1);
        tabs.startRename(1);
        assertTrue(tabs.isRenaming());

        // The rename started on index 1 is still pending when that tab is removed. finishRename
        // must then not throw, and the remaining tab keeps its original name.
        tabs.removeTab(tabs.getActiveTabIndex()); // as Ctrl+W closes the active tab

        assertDoesNotThrow(tabs::finishRename);
        assertEquals("Tab 0", tabs.getTabs().getFirst().getName());
    }
}
