/*
 * Boots the product the way the GUI start does, but without a window, on a fresh temporary folder
 * per test, and checks what it loads from seeded files and what settings screens persist.
 * seedServers writes a local instance, an SSH instance bound to a saved host, the host list and an
 * auth file. start repeats the pre-window steps of the host's main. Screen tests drive the
 * ScreenManager singleton at 1600x900 with desktop mode off, so the home and settings screens are
 * plain screens. Other tests feed cut-short or mis-encoded JSON and expect a fallback rather than
 * a failed start or an overwritten file.
 */
package beldavex.rebase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.settings.controllers.AppearanceSettingsController;
import beldavex.rebase.settings.controllers.WindowSettingsController;
import beldavex.rebase.ui.screens.ServerManagerScreen;
import beldavex.rebase.ui.screens.editor.FileEditorScreen;
import beldavex.rebase.ui.screens.editor.workspace.WorkspaceManager;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingEntryWidget;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.settings.SettingsScreenFactory;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;

/** The product's start (what Main runs before the window) on a scratch app folder, headless. */
class RebaseStartTest {

    /** A local server and a remote one on a saved SSH host, as earlier runs leave them. */
    private static void seedServers(Path dir) throws IOException {
        // Backslashes are turned into forward slashes because in the properties format a backslash
        // starts an escape.
        Path lobby = Files.createDirectories(dir.resolve("instances/lobby"));
        Files.writeString(lobby.resolve("instance.properties"), """
                name=Lobby
                version=1.21.4
                path=%s
                instanceId=lobby
                modLoader=PAPER
                backend.type=LOCAL
                """.formatted(lobby.toString().replace("\\", "/")));
        // The remote path is not created locally; backend.cred.hostId ties this instance to the h1
        // entry in remote_hosts.json.
        Path survival = Files.createDirectories(dir.resolve("instances/survival"));
        Files.writeString(survival.resolve("instance.properties"), """
                name=Survival
                version=1.20.6
                path=/home/mc/survival
                instanceId=survival
                modLoader=FABRIC
                backend.type=SSH
                backend.cred.hostId=h1
                """);
        Files.writeString(dir.resolve("remote_hosts.json"),
                "[{\"hostId\":\"h1\",\"name\":\"Build Box\",\"ip\":\"127.0.0.1\",\"port\":9,\"user\":\"mc\"}]");
        Files.writeString(dir.resolve("auth.json"), "{\"email\":\"admin@example.org\",\"username\":\"admin\"}");
    }

    /** What Main does before the window: the app folder, the product, its config applied, then the theme. */
    private static Rebase start(Path dir) {
        // Config fields are static and shared by every test, so each start assigns them again.
        Config.applicationDir = dir;
        Rebase rebase = new Rebase("Remotely", true, dir);
        Config.configManager = rebase.getConfigManager();
        Config.configManager.apply();
        ThemeManager.init();
        return rebase;
    }

    // The start detects Java runtimes in the background, and that keeps logging into the folder after the test
    @Test
    void startSetsTheProductGoingUnderTheAppFolder(@TempDir(cleanup = CleanupMode.NEVER) Path dir) throws IOException {
        seedServers(dir);
        Rebase rebase = start(dir);

        // Rebase.get must return the instance just constructed.
        assertSame(rebase, Rebase.get());
        assertEquals("Remotely", rebase.getName());
        assertTrue(rebase.isServerEnvironment());

        rebase.getConfigManager().setShadow(false);
        rebase.getConfigManager().save();
        // save writes config.properties in the app folder, and the shadow setting is stored as
        // ui.shadow.
        assertTrue(Files.readString(dir.resolve("config.properties")).contains("ui.shadow=false"));

        // The instances folder is reported as an absolute, normalized path, so the expected value
        // is built the same way.
        Path appDir = dir.toAbsolutePath().normalize();
        assertEquals(appDir.resolve("instances"), rebase.getInstancesDir());
        InstanceManager instances = rebase.getInstanceManager();
        assertSame(instances, InstanceManager.getInstance());
        Instance lobby = instances.getInstanceById("lobby");
        assertInstanceOf(LocalBackend.class, lobby.getBackend());
        // The first remote host is the h1 entry, and its first instance is the SSH-backed survival
        // server.
        RemoteHost host = instances.getRemoteHosts().getFirst();
        Instance survival = instances.getRemoteInstances(host).getFirst();
        assertInstanceOf(SshBackend.class, survival.getBackend());

        // Each provider name must resolve, and the provider must report the same name back.
        for (String name : List.of("Modrinth", "CurseForge", "Hangar", "Spiget", "BeldaVex")) {
            assertNotNull(rebase.getResourceProvider(name), name);
            assertEquals(name, rebase.getResourceProvider(name).getName());
        }

        assertEquals("admin@example.org", BeldaVex.getInstance().getEmail());
        assertTrue(Files.isDirectory(appDir.resolve("backups")));
    }

    // The home connects to its hosts in the background, and that keeps logging into the folder after the test
    @Test
    void homeListsLocalThenEachHostsServersAndFollowsTheirState(@TempDir(cleanup = CleanupMode.NEVER) Path dir) throws IOException {
        seedServers(dir);
        Rebase rebase = start(dir);
        // With desktop mode off, setScreen shows the home as a plain screen.
        Config.desktopMode = false;
        ScreenManager screens = ScreenManager.getInstance();
        screens.updateDimensions(1600, 900);

        ServerManagerScreen home = new ServerManagerScreen();
        screens.setScreen(home);

        // Each row becomes "name: description", and any other widget becomes "heading". The
        // expected order is the heading, the local servers, then each host followed by its
        // servers.
        List<String> rows = home.container().getWidgets().stream()
                .map(w -> w instanceof MountableButtonWidget row ? row.name + ": " + row.description : "heading")
                .toList();
        assertEquals(List.of("heading", "Lobby: Paper 1.21.4 - Stopped", "Build Box: mc@127.0.0.1:9", "Survival: Fabric 1.20.6 - Stopped"), rows);

        // The row is read after processTasks, so any update queued by the state change has already
        // run.
        rebase.getInstanceManager().getInstanceById("lobby").setState(InstanceState.INSTALLING);
        screens.processTasks();
        MountableButtonWidget lobby = (MountableButtonWidget) home.container().getWidgets().get(1);
        assertEquals("Paper 1.21.4 - Installing", lobby.description);
    }

    @Test
    void appearanceToggleSavedInSettingsIsReadBackAfterRestart(@TempDir(cleanup = CleanupMode.NEVER) Path dir) {
        start(dir);
        Config.desktopMode = false;
        ScreenManager screens = ScreenManager.getInstance();
        screens.updateDimensions(1600, 900);
        // A settings screen with no parent and a single Appearance tab.
        SettingsScreen settings = SettingsScreenFactory.create(null,
                Map.of("Appearance", new AppearanceSettingsController(Config.configManager)::getSettings));
        screens.setScreen(settings);

        ToggleWidget shadow = toggleNamed(settings, "Text Shadow");
        // On a fresh folder the text shadow starts on.
        assertTrue(shadow.getValue());
        shadow.onClick(0, 0, 0);
        // The checkmark header button applies the change. The shadow must then be off both in
        // Config and in a fresh RebaseConfigManager reading the same folder, so it reached disk.
        settings.getHeader().getButtonByImagePath("checkmark.png").onClick(0, 0, 0);

        assertFalse(Config.shadow);
        assertFalse(new RebaseConfigManager(dir).getShadow());
    }

    @Test
    void defaultFullscreenSavedInTheGlobalWindowSettingsIsReadBack(@TempDir(cleanup = CleanupMode.NEVER) Path dir) {
        start(dir);
        Config.desktopMode = false;
        ScreenManager screens = ScreenManager.getInstance();
        screens.updateDimensions(1600, 900);
        SettingsScreen settings = SettingsScreenFactory.create(null,
                Map.of("Window", new WindowSettingsController(null, Config.configManager)::getSettings));
        screens.setScreen(settings);

        ToggleWidget fullscreen = toggleNamed(settings, "Default Fullscreen");
        // Starts off. After the checkmark saves it, a screen built on a fresh manager over the
        // same folder must show it on.
        assertFalse(fullscreen.getValue());
        fullscreen.onClick(0, 0, 0);
        settings.getHeader().getButtonByImagePath("checkmark.png").onClick(0, 0, 0);

        SettingsScreen reopened = SettingsScreenFactory.create(null,
                Map.of("Window", new WindowSettingsController(null, new RebaseConfigManager(dir))::getSettings));
        screens.setScreen(reopened);
        assertTrue(toggleNamed(reopened, "Default Fullscreen").getValue());
    }

    /**
     * Walks every setting's popup rows for the SettingEntryWidget with the given option name and
     * returns the first ToggleWidget mounted on it. Each container widget is cast to Setting, and
     * fail ends the test when no setting matches.
     */
    private static ToggleWidget toggleNamed(SettingsScreen settings, String name) {
        for (AnimatedWidget widget : settings.container().getWidgets()) {
            for (PopupWidget.PopupRow row : ((Setting) widget).rows) {
                for (Widget w : row.widgets) {
                    if (w instanceof SettingEntryWidget entry && entry.getOption().getName().equals(name)) {
                        return (ToggleWidget) entry.mountedWidgets.stream().filter(ToggleWidget.class::isInstance).findFirst().orElseThrow();
                    }
                }
            }
        }
        return org.junit.jupiter.api.Assertions.fail("no setting " + name);
    }

    @Test
    void startWithAnAuthFileCutShortByAnInterruptedSaveLeavesTheUserSignedOut(@TempDir(cleanup = CleanupMode.NEVER) Path dir) throws IOException {
        // The JSON stops partway through a key, as an interrupted write would leave it.
        Files.writeString(dir.resolve("auth.json"), "{\"email\":\"admin@example.org\",\"user");

        Rebase rebase = start(dir);

        // The start still completes with a usable product; only the sign-in is lost.
        assertSame(rebase, Rebase.get());
        assertFalse(BeldaVex.getInstance().isAuthenticated());
    }

    @Test
    void aWorkspacesFileThatCannotBeReadIsNotOverwrittenWithTheDefaults(@TempDir(cleanup = CleanupMode.NEVER) Path dir) throws IOException {
        // Saved by another editor in Latin-1: not UTF-8, so reading it fails
        byte[] saved = "{\"workspaces\":[{\"id\":\"a\",\"name\":\"Caf\u00e9\",\"path\":\"/srv\"}],\"active\":\"a\"}".getBytes(StandardCharsets.ISO_8859_1);
        // The file is in place before start runs, so the start sees it.
        Path workspaces = Files.write(Files.createDirectories(dir.resolve("data/editor")).resolve("workspaces.json"), saved);
        start(dir);

        // An unreadable file yields the default Universal workspace, and the bytes on disk must
        // stay exactly as written.
        assertEquals("Universal", new WorkspaceManager().getActiveWorkspace().name);
        assertArrayEquals(saved, Files.readAllBytes(workspaces));
    }

    @Test
    void editorOpensOnItsDefaultWorkspaceWhenTheWorkspacesFileWasCutShort(@TempDir(cleanup = CleanupMode.NEVER) Path dir) throws IOException {
        Path workspaces = Files.createDirectories(dir.resolve("data/editor")).resolve("workspaces.json");
        // The JSON stops inside the first workspace object.
        Files.writeString(workspaces, "{\"workspaces\":[{\"id\":\"a\",\"name\":\"A\"");
        start(dir);
        Config.desktopMode = false;
        ScreenManager screens = ScreenManager.getInstance();
        screens.updateDimensions(1600, 900);

        // The editor is built with three nulls and the app folder as its path; it must still
        // become the current screen, opened on Universal.
        FileEditorScreen editor = new FileEditorScreen(null, null, null, dir);
        screens.setScreen(editor);

        assertSame(editor, screens.getCurrentScreen());
        assertEquals("Universal", editor.getActiveWorkspaceEntry().name);
    }
}
