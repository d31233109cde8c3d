/*
 * Drives the desktop window manager through the shared ScreenManager. Each test installs a Desk
 * shell as the desktop, opens App screens with setScreen, and checks the windows
 * DesktopWindowsOverlay makes for them: their order and focus, minimise, maximise and full screen,
 * closing, and how switching Config.desktopMode moves screens between windows and full screen.
 * Config and ScreenManager hold static state shared across tests, so desktop() saves and sets that
 * state before every test and restore() undoes it afterwards. Helpers open a screen and fetch its
 * window, run an action with a given screen as ScreenManager.currentScreen, and check that a
 * window lies within the work area.
 */
package beldavex.rescreen.ui.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.ui.screens.auth.BeldaVexLoginScreen;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.config.ConfigManager;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.desktop.DesktopMetrics;
import beldavex.rescreen.ui.desktop.DesktopShellScreen;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

/** The desktop as the program runs it: a shell with a bottom taskbar, screens opened through ScreenManager.setScreen. */
class DesktopWindowsOverlayTest {
    /**
     * JUnit gives each test a fresh temporary folder, used here as both the application directory
     * and the ConfigManager home.
     */
    @TempDir
    Path home;

    /**
     * The shared ScreenManager instance; changes made to it outlive a single test, which is why
     * restore() resets it.
     */
    private final ScreenManager screens = ScreenManager.getInstance();
    /**
     * The Config values from before the test, which restore() puts back.
     */
    private boolean desktopMode;
    private boolean animations;
    private Desk desk;
    private DesktopWindowsOverlay overlay;

    /**
     * A desktop shell with one header button that counts its presses. shouldForceSuperScreen
     * returns true, the same switch the full-screen App uses.
     */
    static class Desk extends DesktopShellScreen {
        int settingsClicks;

        @Override
        public void init() {
            super.init();
            // The taskbar is only set up when desktop mode is on at init time. The last test
            // expects the header to sit at the top or the bottom to match the mode after each
            // switch.
            if (Config.desktopMode) setupDesktopTaskbar(DesktopMetrics.DEFAULT_TASKBAR_HEIGHT);
            // Each press of this button adds one to settingsClicks; the last test expects one
            // press per mode, two in all.
            header().addLeft("settings.png", () -> settingsClicks++, "Settings").build();
        }

        @Override
        public boolean shouldForceSuperScreen() {
            return true;
        }
    }

    /**
     * A plain ReScreen with a fixed app id, used in window lookups and failure messages, and a
     * choice of whether it forces the whole screen.
     */
    static class App extends ReScreen {
        private final String id;
        private final boolean fullScreen;

        App(String id, boolean fullScreen) {
            this.id = id;
            this.fullScreen = fullScreen;
        }

        @Override
        public String getDesktopAppId() {
            return id;
        }

        @Override
        public boolean shouldForceSuperScreen() {
            return fullScreen;
        }
    }

    /**
     * GUI scale 2 on a 1600x800 display gives an 800x400 scaled screen, and every size below
     * follows from that. Desktop mode is turned on and animations off for each test, after the old
     * values are saved. ThemeManager is initialised before the Desk is created.
     */
    @BeforeEach
    void desktop() {
        desktopMode = Config.desktopMode;
        animations = Config.animationsEnabled;
        Config.applicationDir = home;
        Config.configManager = new ConfigManager(home);
        ThemeManager.init();
        Config.desktopMode = true;
        Config.animationsEnabled = false;
        screens.setGuiScale(2f);
        screens.updateDimensions(1600, 800);
        desk = new Desk();
        // The supplier and the current desktop screen both point at the same Desk, and the overlay
        // is fetched only after both are set.
        screens.setDesktopSuperScreenSupplier(() -> desk);
        screens.setDesktopSuperScreen(desk);
        overlay = screens.getDesktopWindowsOverlay();
    }

    @AfterEach
    void restore() {
        // The desktop supplier and screen are cleared, and desktop mode is turned off, before the
        // relayout and setScreen(null), so those calls run without a desktop. Only after that are
        // the saved Config values restored.
        screens.setDesktopSuperScreenSupplier(null);
        screens.setDesktopSuperScreen(null);
        Config.desktopMode = false;
        screens.updateDimensions(1600, 800);
        screens.setScreen(null);
        Config.desktopMode = desktopMode;
        Config.animationsEnabled = animations;
    }

    private ScreenWindowWidget open(Screen screen) {
        // In desktop mode setScreen is expected to open the screen in a window rather than replace
        // the current screen; the window is then looked up by its screen.
        screens.setScreen(screen);
        ScreenWindowWidget window = overlay.getWindowForScreen(screen);
        assertNotNull(window, "a window for " + screen.getDesktopAppId());
        return window;
    }

    /** As a window runs its screen's input: that screen is current meanwhile. */
    private static void asCurrent(Screen screen, Runnable action) {
        // The previous screen is put back only if the action left this screen current. A setScreen
        // inside the action that switched to another screen therefore stays in effect.
        Screen previous = ScreenManager.currentScreen;
        ScreenManager.currentScreen = screen;
        action.run();
        if (ScreenManager.currentScreen == screen) ScreenManager.currentScreen = previous;
    }

    private static void assertInside(ScreenManager.DesktopWorkArea area, ScreenWindowWidget w) {
        assertTrue(w.getX() >= area.x() && w.getY() >= area.y(), "top left inside the work area");
        assertTrue(w.getX() + w.getWidth() <= area.x() + area.width(), "right edge inside the work area");
        assertTrue(w.getY() + w.getHeight() <= area.y() + area.height(), "bottom edge above the taskbar");
    }

    @Test
    void screensOpenAsWindowsOverTheDesktopAndTheLastIsInFront() {
        App a = new App("a", false);
        App b = new App("b", false);
        ScreenWindowWidget wa = open(a);
        ScreenWindowWidget wb = open(b);

        // Opening screens leaves the desktop as the current screen. Windows are listed in stacking
        // order, with the last one opened at the end and active.
        assertSame(desk, screens.getCurrentScreen());
        assertEquals(List.of(wa, wb), overlay.getWindows());
        assertSame(wb, overlay.getActiveWindow());
        ScreenManager.DesktopWorkArea area = screens.getDesktopWorkArea();
        // At GUI scale 2 the 800-pixel-high display is 400 scaled pixels tall, and the work area
        // leaves out the taskbar height.
        assertEquals(400 - DesktopMetrics.DEFAULT_TASKBAR_HEIGHT, area.height());
        assertInside(area, wa);
        // The screen is laid out for the window's content from its init on
        assertEquals(wa.getContentWidth(), a.width);
        assertEquals(wa.getContentHeight(), a.height);

        // A click on the title of the window behind (where the front one does not cover it) brings it to the front
        wa.setPosition(area.x(), area.y() + 20);
        // Window a sits 20 below the work area's top and b sits 300 to the right of it, so the
        // point 20 right of and 4 below a's top lies on a's title bar and outside b.
        wb.setPosition(area.x() + 300, area.y() + 60);
        // A press and release together form one click. The clicked window must move to the end of
        // the list and become active.
        assertTrue(overlay.mouseClicked(wa.getX() + 20, wa.getY() + 4, 0));
        overlay.mouseReleased(wa.getX() + 20, wa.getY() + 4, 0);
        assertEquals(List.of(wb, wa), overlay.getWindows());
        assertSame(wa, overlay.getActiveWindow());
    }

    @Test
    void minimiseHidesTheWindowAndRestoreBringsItBack() {
        ScreenWindowWidget wa = open(new App("a", false));
        ScreenWindowWidget wb = open(new App("b", false));
        // The bounds recorded before minimising, compared with the bounds after restore.
        int x = wb.getX(), y = wb.getY(), w = wb.getWidth(), h = wb.getHeight();

        overlay.minimizeWindow(wb);
        assertTrue(wb.isMinimized());
        assertFalse(wb.isVisible());
        assertSame(wa, overlay.getActiveWindow());
        // The minimised window must not be found under the point that was its centre.
        assertTrue(overlay.findTopMostWindowAt(x + w / 2, y + h / 2) != wb);

        overlay.restoreWindow(wb);
        assertFalse(wb.isMinimized());
        assertTrue(wb.isVisible());
        assertSame(wb, overlay.getActiveWindow());
        // Restore must bring back exactly the position and size recorded before minimising.
        assertEquals(List.of(wb.getX(), wb.getY(), wb.getWidth(), wb.getHeight()), List.of(x, y, w, h));
    }

    @Test
    void maximiseFillsTheSafeAreaAboveTheTaskbar() {
        ScreenWindowWidget wa = open(new App("a", false));
        // A double click on the title bar maximises
        overlay.mouseClicked(wa.getX() + 20, wa.getY() + 4, 0);
        overlay.mouseReleased(wa.getX() + 20, wa.getY() + 4, 0);
        overlay.mouseClicked(wa.getX() + 20, wa.getY() + 4, 0);
        overlay.mouseReleased(wa.getX() + 20, wa.getY() + 4, 0);

        // The two press-and-release pairs at one title-bar point form a double click. With
        // animations off, the window must then match the work area exactly.
        ScreenManager.DesktopWorkArea area = screens.getDesktopWorkArea();
        assertEquals(List.of(area.x(), area.y(), area.width(), area.height()),
                List.of(wa.getX(), wa.getY(), wa.getWidth(), wa.getHeight()));
        // y 395 is inside the bottom taskbar of the 400-high screen, which the desktop still
        // reports as its header area.
        assertTrue(desk.isInHeaderArea(10, 400 - 5), "the taskbar stays outside the maximised window");

        // F11 covers the whole screen, taskbar included, and toggles back
        overlay.keyPressed(300, 0, 0);
        // 300 is GLFW's key code for F11. The first press makes the window a fake super screen
        // covering the whole scaled 800x400 screen; the second press returns it to the maximised
        // work-area bounds.
        assertTrue(wa.isFakeSuperScreen());
        assertEquals(List.of(0, 0, 800, 400), List.of(wa.getX(), wa.getY(), wa.getWidth(), wa.getHeight()));
        overlay.keyPressed(300, 0, 0);
        assertEquals(List.of(area.x(), area.y(), area.width(), area.height()),
                List.of(wa.getX(), wa.getY(), wa.getWidth(), wa.getHeight()));
    }

    @Test
    void goingBackClosesOnlyTheCallersWindow() {
        App a = new App("a", false);
        App b = new App("b", false);
        open(a);
        ScreenWindowWidget wb = open(b);

        // b (the current screen while its window handles its input) goes back to a: b closes, a comes to the front
        asCurrent(b, () -> screens.setScreen(a));
        // wb is kept so the test can check that the closed window is also hidden, not only dropped
        // from the list.
        assertNull(overlay.getWindowForScreen(b));
        assertEquals(1, overlay.getWindows().size());
        assertSame(a, overlay.getActiveWindow().getScreen());
        assertFalse(wb.isVisible());

        // a goes back to the desktop: its window closes, the desktop stays
        asCurrent(a, () -> screens.setScreen(desk));
        assertSame(desk, screens.getCurrentScreen());
        assertTrue(overlay.getWindows().isEmpty());
    }

    @Test
    void aScreenThatForcesTheWholeScreenCoversTheDesktopAndKeepsTheWindows() {
        ScreenWindowWidget wa = open(new App("a", false));
        App login = new App("login", true);
        // The login App forces the whole screen. Its window must become a fake super screen at 0,0
        // 800x400 with the screen laid out 800 wide, while a's window stays open and the desktop
        // stays current.
        ScreenWindowWidget full = open(login);

        assertTrue(full.isFakeSuperScreen());
        assertEquals(List.of(0, 0, 800, 400), List.of(full.getX(), full.getY(), full.getWidth(), full.getHeight()));
        assertEquals(800, login.width);
        assertTrue(overlay.getWindows().contains(wa));
        assertSame(desk, screens.getCurrentScreen());
    }

    @Test
    void theSignInClosesItsOwnWindowFromOutsideItsInput() {
        ScreenWindowWidget wa = open(new App("a", false));
        BeldaVexLoginScreen login = new BeldaVexLoginScreen(desk, null);
        open(login);
        // A completed sign-in closes as Escape does, but on a later frame, with the desktop as the current screen
        login.keyPressed(256, 0, 0);
        // 256 is GLFW's Escape key code. The key is sent straight to the screen without asCurrent,
        // so the desktop stays current, as it would on that later frame.
        assertNull(overlay.getWindowForScreen(login));
        assertEquals(List.of(wa), overlay.getWindows());
    }

    @Test
    void switchingDesktopModeMovesTheActiveScreenBetweenWindowAndFullScreen() {
        App a = new App("a", false);
        App b = new App("b", false);
        open(a);
        open(b);

        // Turning desktop mode off and relaying out must show b, the active window's screen, full
        // screen at 800 wide and leave no windows. Turning the mode back on must return b to a
        // window over the desktop, and make it active.
        Config.desktopMode = false;
        screens.updateDimensions(1600, 800);
        assertSame(b, screens.getCurrentScreen());
        assertTrue(overlay.getWindows().isEmpty());
        assertEquals(800, b.width);

        Config.desktopMode = true;
        screens.updateDimensions(1600, 800);
        assertSame(desk, screens.getCurrentScreen());
        assertNotNull(overlay.getWindowForScreen(b));
        assertSame(b, overlay.getActiveWindow().getScreen());

        // Started full screen on a desktop screen: that screen becomes the desktop, it is not opened in a window
        Config.desktopMode = false;
        screens.updateDimensions(1600, 800);
        // A new Desk opened while desktop mode is off becomes the current screen. Switching the
        // mode on then makes it the desktop itself rather than opening it in a window.
        Desk fullScreenDesk = new Desk();
        screens.setScreen(fullScreenDesk);
        Config.desktopMode = true;
        screens.updateDimensions(1600, 800);
        assertSame(fullScreenDesk, screens.getCurrentScreen());
        assertSame(fullScreenDesk, screens.getDesktopSuperScreen());
        assertTrue(overlay.getWindows().isEmpty());
    }

    @Test
    void switchingDesktopModeOffAndOnPutsTheDesktopsHeaderWhereTheModeDoesAndItTakesClicks() {
        Config.desktopMode = false;
        screens.updateDimensions(1600, 800);
        // The header's first left button is the settings button added in Desk.init.
        AnimatedWidget settings = desk.header().leftButtons.getFirst();
        assertTrue(settings.getY() + settings.getHeight() <= desk.header().getHeaderSize(), "the header is at the top");
        // Outside desktop mode, the desk itself handles the click on its header.
        assertTrue(desk.mouseClicked(settings.getX() + 2, settings.getY() + 2, 0));

        Config.desktopMode = true;
        screens.updateDimensions(1600, 800);
        // The button is read again after the relayout; in desktop mode the click goes through the
        // desktop UI overlay, making two presses in all.
        settings = desk.header().leftButtons.getFirst();
        assertTrue(settings.getY() >= 400 - DesktopMetrics.DEFAULT_TASKBAR_HEIGHT, "the taskbar is at the bottom");
        assertTrue(screens.getDesktopUiOverlay().mouseClicked(settings.getX() + 2, settings.getY() + 2, 0));
        assertEquals(2, desk.settingsClicks);
    }
}
