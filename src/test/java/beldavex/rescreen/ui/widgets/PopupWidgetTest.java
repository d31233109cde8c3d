/*
 * Checks PopupWidget as built by its Builder. Rows keep their order and set the popup's height. A
 * keyed row can be hidden and shown again, and the height is restored. hide runs onClose once even
 * when the callback hides the popup again. A popup opened from a button inside another popup goes
 * in front of it in the shared PopupOverlay. The last test changes the static Config.desktopMode
 * and clears the overlay, and puts the mode back at the end.
 */
package beldavex.rescreen.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.screens.PopupOverlay;

class PopupWidgetTest {

    @Test
    void builderRowsAreLaidOutInOrder() {
        Widget first = new Widget(0, 0, 50, 20, "first");
        Widget second = new Widget(0, 0, 50, 20, "second");
        // One addRow form takes only a label; the other takes a key before the label, and
        // setRowVisibility looks rows up by that key in the next test.
        PopupWidget popup = new PopupWidget.Builder("Rows")
                .addRow("Name", true, 20, first)
                .addRow("path", "Path", true, 20, second)
                .build();

        assertEquals(2, popup.rows.size());
        assertSame(first, popup.rows.get(0).widgets.getFirst());
        assertSame(second, popup.rows.get(1).widgets.getFirst());
        assertTrue(second.getY() > first.getY());
        // The popup's height must reach at least the bottom of the last row's widget, measured
        // from the popup's top.
        assertTrue(popup.getHeight() >= second.getY() + second.getHeight() - popup.getY());
    }

    @Test
    void setRowVisibilityHidesTheRow() {
        Widget kept = new Widget(0, 0, 50, 20, "kept");
        Widget hidden = new Widget(0, 0, 50, 20, "hidden");
        PopupWidget popup = new PopupWidget.Builder("Visibility")
                .addRow("hiddenRow", "Hidden", true, 20, hidden)
                .addRow("Kept", true, 20, kept)
                .build();
        // Height and lower-row position with both rows shown. Hiding the first row must shrink the
        // popup and move the kept row up, and showing it again must restore the full height.
        int fullHeight = popup.getHeight();
        int keptY = kept.getY();

        popup.setRowVisibility("hiddenRow", false);

        assertTrue(popup.getHeight() < fullHeight);
        assertTrue(kept.getY() < keptY);

        popup.setRowVisibility("hiddenRow", true);
        assertEquals(fullHeight, popup.getHeight());
    }

    @Test
    void hideRunsOnCloseOnce() {
        AtomicInteger closed = new AtomicInteger();
        PopupWidget popup = new PopupWidget.Builder("Close").onClose(closed::incrementAndGet).build();

        popup.hide();

        assertEquals(1, closed.get());
        assertFalse(popup.isVisible());
    }

    @Test
    void onCloseThatHidesDoesNotRecurse() {
        PopupWidget popup = new PopupWidget.Builder("Self").build();
        AtomicInteger closed = new AtomicInteger();
        // onClose is replaced after build and calls hide again from inside hide. The count must
        // stay at 1, so the nested hide neither runs onClose again nor loops.
        popup.onClose = () -> {
            closed.incrementAndGet();
            popup.hide();
        };

        popup.hide();

        assertEquals(1, closed.get());
    }

    @Test
    void aPopupShownByAClickInAnotherPopupIsInFrontOfIt() {
        boolean desktopMode = Config.desktopMode;
        // Desktop mode is turned off for this test only; the saved value is restored after the
        // overlay is cleared.
        Config.desktopMode = false;
        PopupWidget[] shown = new PopupWidget[1];
        // The button's callback stores the popup it creates in shown[0], so the test can compare
        // it with the overlay's last widget.
        AnimatedButton next = new AnimatedButton.Builder().label("Next")
                .onClick(() -> (shown[0] = new PopupWidget.Builder("Data").build()).show()).build();
        PopupWidget details = new PopupWidget.Builder("Details").addRow("", true, 20, next).build();
        details.setPosition(0, 0); // placed where its rows were laid out, as a frame would before the click
        details.show();
        PopupOverlay overlay = ScreenManager.getInstance().getPopupOverlay();

        // The click lands 2px inside the Next button and must be handled by the overlay, which
        // routes it into the Details popup.
        assertTrue(overlay.mouseClicked(next.getX() + 2, next.getY() + 2, 0));

        // The new popup must be both the last overlay widget and the active popup, in front of
        // Details, which opened it.
        assertSame(shown[0], overlay.widgets.getLast());
        assertSame(shown[0], overlay.getActivePopup());
        overlay.clearAllPopups();
        Config.desktopMode = desktopMode;
    }
}
