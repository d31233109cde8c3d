/*
 * Opens a resource overview screen for one mod, fetched through the resource provider named in the
 * test and served by the host object started in start(). The test renders it frame by frame with a
 * draw context that records every drawn string and its position. Each frame runs pending
 * ScreenManager tasks, renders, and looks in the top-level containers for the popup titled
 * Compatibility, which appears only once the details arrive. After that it renders a few more
 * frames, then checks that each compatibility value is drawn inside the popup horizontally and
 * between its row label and the next one vertically.
 */
package beldavex.rebase.ui.screens.resources;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceHostsStandIn;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.platform.IMatrixStack;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.widgets.PopupWidget;

/** The overview of a stand-in Modrinth mod drawn without a window: its compatibility values in their rows. */
class ResourceOverviewScreenTest {
    @TempDir
    static Path home;
    /**
     * Created first in start() and closed last in stop().
     */
    private static ResourceHostsStandIn standIn;
    private static boolean desktopMode, animations;

    @BeforeAll
    static void start() throws Exception {
        standIn = new ResourceHostsStandIn();
        desktopMode = Config.desktopMode;
        animations = Config.animationsEnabled;
        Config.applicationDir = home;
        Config.configManager = new Rebase("Remotely", true, home).getConfigManager();
        ThemeManager.init();
        Config.desktopMode = false;
        Config.animationsEnabled = false;
        ScreenManager.getInstance().setGuiScale(1f);
        ScreenManager.getInstance().updateDimensions(1600, 900);
    }

    @AfterAll
    static void stop() {
        ScreenManager.getInstance().setScreen(null);
        Config.desktopMode = desktopMode;
        Config.animationsEnabled = animations;
        standIn.close();
    }

    /**
     * A string with the x and y that drawText received.
     */
    private record Text(String text, int x, int y) {
    }

    /** A draw context that draws nothing and keeps each text with where it was drawn. */
    @SuppressWarnings("unchecked")
    private static <T> T recording(Class<T> type, List<Text> texts) {
        // The same recursion as a no-op proxy, one level deep, so texts drawn through either
        // interface go into the same list.
        IMatrixStack matrices = type == IMatrixStack.class ? null : recording(IMatrixStack.class, texts);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Records only five-argument drawText calls whose first argument is a String, casting
            // the next two arguments to int as the position.
            if (m.getName().equals("drawText") && a.length == 5 && a[0] instanceof String s) texts.add(new Text(s, (int) a[1], (int) a[2]));
            if (m.getReturnType() == IMatrixStack.class) return matrices;
            if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, a);
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == long.class) return 0L;
            return null;
        });
    }

    /**
     * Returns the first occurrence in draw order, so a repeated string resolves to where it was
     * drawn first.
     */
    private static Text drawn(List<Text> texts, String text) {
        return texts.stream().filter(t -> t.text.equals(text)).findFirst().orElseThrow(() -> new AssertionError(text + " is not drawn"));
    }

    @Test
    void compatibilityValuesAreDrawnInTheirRowsInsideThePanel() throws Exception {
        IResourceProvider modrinth = Rebase.get().getResourceProvider("Modrinth");
        // The server instance whose version and software type the screen checks compatibility
        // against.
        Instance server = new Instance("server", "1.21.4", home.resolve("server").toString());
        server.setServerSoftwareType("FABRIC");
        // join blocks until the details future completes, so the screen starts with details
        // already in hand.
        ResourceOverviewScreen screen = new ResourceOverviewScreen(null, modrinth, modrinth.getResourceDetails("LumenL1t").join(),
                server, ResourceType.MOD, true, null);
        ScreenManager.getInstance().setScreen(screen);

        List<Text> texts = new ArrayList<>();
        IDrawContext ctx = recording(IDrawContext.class, texts);
        PopupWidget compatibility = null;
        // Frames as the program draws them until the details came, then two more with the side panel laid out
        for (int frame = 0, after = 0; frame < 300 && after < 3; frame++) {
            // Cleared every frame, so once the loop ends the list holds only the last frame's
            // text.
            texts.clear();
            ScreenManager.getInstance().processTasks();
            screen.renderHandler(ctx, 0, 0, Config.deltaTime);
            for (Widget widget : screen.widgets) {
                if (!(widget instanceof Container container)) continue;
                for (Widget child : container.getWidgets()) {
                    if (child instanceof PopupWidget popup && popup.getTitle().equals("Compatibility")) compatibility = popup;
                }
            }
            if (compatibility != null) after++;
            else Thread.sleep(20);
        }
        assertNotNull(compatibility, "the details never came");

        Text minecraft = drawn(texts, "Minecraft"), loaders = drawn(texts, "Loaders"), environments = drawn(texts, "Environments");
        // The popup's bottom edge serves as the next row's top for the last row.
        int bottom = compatibility.getY() + compatibility.getHeight();
        // The stand-in's Lumen Lights: Minecraft 1.21.1 and 1.21.4, Fabric, client optional and server required
        for (String value : List.of("1.21.1", "1.21.4")) assertInRow(drawn(texts, value), minecraft.y, loaders.y, compatibility);
        assertInRow(drawn(texts, "Fabric"), loaders.y, environments.y, compatibility);
        for (String value : List.of("Client: Optional", "Server: Required")) {
            assertInRow(drawn(texts, value), environments.y, bottom, compatibility);
        }
    }

    private static void assertInRow(Text value, int rowTop, int nextRowTop, PopupWidget popup) {
        // The value's x must lie strictly inside the popup's horizontal span.
        assertTrue(value.x > popup.getX() && value.x < popup.getX() + popup.getWidth(), value + " beside " + popup.getX());
        // The value may start up to 4 above its row label and must end, taken as 8 tall, at or
        // before the next row's top. For rows at 100 and 120, y must be 96 to 112.
        assertTrue(value.y >= rowTop - 4 && value.y + 8 <= nextRowTop, value + " between " + rowTop + " and " + nextRowTop);
    }
}
