/*
 * Checks that a ResourceWidget whose adapter reports a pending update shows its update button in
 * the normal layout. In COMPACT_UPDATE the button must stay hidden, even after a tick.
 */
package beldavex.rebase.ui.widgets.resources;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.config.ConfigManager;
import beldavex.rescreen.theme.ThemeManager;

/** A resource row with an update pending, in its normal and its compact update layout. */
class ResourceWidgetTest {
    /**
     * The adapter is a dynamic proxy. enabled and updateAvailable return true, the name,
     * description, version and author calls echo their first argument, and every other method
     * returns null.
     */
    @SuppressWarnings("unchecked")
    private final ResourceWidget.ResourceAdapter<String> updatable = (ResourceWidget.ResourceAdapter<String>) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{ResourceWidget.ResourceAdapter.class}, (proxy, method, args) -> switch (method.getName()) {
                case "enabled", "updateAvailable" -> true;
                case "name", "description", "version", "author" -> args[0];
                default -> null;
            });

    @Test
    void theCompactUpdateLayoutKeepsTheUpdateButtonHiddenAcrossTicks(@TempDir Path home) {
        Config.applicationDir = home;
        if (Config.configManager == null) Config.configManager = new ConfigManager(home);
        ThemeManager.init();
        ResourceWidget<String> row = new ResourceWidget<>("Lumen Lights", updatable);
        row.tick();
        assertTrue(row.updateButton.isVisible());

        row.setRenderingMode(ResourceWidget.RenderingMode.COMPACT_UPDATE);
        row.tick();
        assertFalse(row.updateButton.isVisible());

        row.setRenderingMode(ResourceWidget.RenderingMode.NORMAL);
        // No tick runs between the mode change and this check, so switching back to NORMAL must by
        // itself make the button visible again.
        assertTrue(row.updateButton.isVisible());
    }
}
