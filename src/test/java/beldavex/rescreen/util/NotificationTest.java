/*
 * Drives Notification's static list of active notifications with tickAll, a list shared by every
 * test. A new notification is active and listed. One made with the plain constructor is gone
 * within 16 seconds of ticks. A loading one stays until it is updated to not loading. Updating one
 * that is already gone shows it again.
 */
package beldavex.rescreen.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NotificationTest {

    private static void tick(float seconds) {
        // Time advances in 0.1-second steps; accumulated float rounding can make the step count
        // differ by one from seconds times ten.
        for (float t = 0; t < seconds; t += 0.1f) {
            Notification.tickAll(0.1f);
        }
    }

    @Test
    void newNotificationIsActive() {
        Notification n = new Notification("Saved", "All files written", Notification.Type.SUCCESS);
        assertTrue(n.active);
        assertTrue(Notification.getActiveNotifications().contains(n));
    }

    @Test
    void autoSlidingNotificationIsRemovedAfterItsTime() {
        Notification n = new Notification("Hello", Notification.Type.INFO);
        // After one second the notification is still listed; a further 15 seconds must be past its
        // display time.
        tick(1f);
        assertTrue(Notification.getActiveNotifications().contains(n));
        tick(15f);
        assertFalse(Notification.getActiveNotifications().contains(n));
        assertFalse(n.active);
    }

    @Test
    void loadingNotificationStaysUntilUpdated() {
        Notification n = new Notification.Builder().message("Downloading").loading(true).build();
        tick(30f);
        assertTrue(n.active);

        n.update().loading(false).commit();
        tick(15f);
        assertFalse(n.active);
        assertFalse(Notification.getActiveNotifications().contains(n));
    }

    @Test
    void commitShowsAGoneNotificationAgain() {
        Notification n = new Notification("Done", Notification.Type.INFO);
        tick(15f);
        assertFalse(n.active);

        n.updateProgress("Again", 5, 10);
        assertTrue(n.active);
        assertTrue(Notification.getActiveNotifications().contains(n));
    }
}
