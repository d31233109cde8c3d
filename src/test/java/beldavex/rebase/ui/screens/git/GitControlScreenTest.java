/*
 * Drives the git screen's Changes tab without a window against a real repository. It points the
 * static Config at a temporary home, stages two files with the git command line and opens the
 * screen. It then unchecks one file's toggle and commits through the popup, and finally reads git
 * log and git status to check that only the checked file was committed. Rows and the commit both
 * appear asynchronously, so each is awaited by polling.
 */
package beldavex.rebase.ui.screens.git;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;

/** The Changes tab of the git screen, driven without a window on a real repository. */
class GitControlScreenTest {
    @Test
    void commitSelectedLeavesOutAStagedFileThatWasUnchecked(@TempDir Path home) throws Exception {
        Config.applicationDir = home;
        Config.configManager = new Rebase("Remotely", true, home).getConfigManager();
        ThemeManager.init();
        boolean desktopMode = Config.desktopMode;
        // The desktop-mode setting is static, so its earlier value is saved above and put back at
        // the end of the test.
        Config.desktopMode = false;
        ScreenManager screens = ScreenManager.getInstance();
        screens.updateDimensions(1600, 900);
        Path server = Files.createDirectories(home.resolve("server"));
        git(server, "init", "-q");
        git(server, "config", "user.name", "Test");
        git(server, "config", "user.email", "test@example.org");
        Files.writeString(server.resolve("a.txt"), "a\n");
        Files.writeString(server.resolve("b.txt"), "b\n");
        git(server, "add", "a.txt", "b.txt");

        // The instance points at the repository directory, and that directory is what the screen's
        // git view works on.
        GitControlScreen screen = new GitControlScreen(null, new Instance("server", "1.21.4", server.toString()));
        screens.setScreen(screen);
        MountableButtonWidget b = null;
        // The file rows appear only after the screen has opened. Each pass sleeps 50 ms and runs
        // queued UI tasks, waiting up to 100 × 50 ms = 5 s for a widget whose message is b.txt.
        for (int i = 0; i < 100 && b == null; i++) {
            Thread.sleep(50);
            screens.processTasks();
            b = (MountableButtonWidget) screen.container().getWidgets().stream().filter(w -> "b.txt".equals(w.getMessage())).findFirst().orElse(null);
        }
        assertNotNull(b);
        ((ToggleWidget) b.mountedWidgets.stream().filter(ToggleWidget.class::isInstance).findFirst().orElseThrow()).onClick(0, 0, 0);
        // After the toggle click, the first widget in the container is cast to the commit popup.
        // Its rows are flattened into one list so that the message input and the Commit Selected
        // button can be found in it.
        PopupWidget commit = (PopupWidget) screen.container().getWidgets().getFirst();
        List<Widget> rows = commit.rows.stream().flatMap(row -> row.widgets.stream()).map(Widget.class::cast).toList();
        ((TextInputWidget) rows.stream().filter(TextInputWidget.class::isInstance).findFirst().orElseThrow()).setText("Only a");
        ((AnimatedButton) rows.stream().filter(w -> "Commit Selected".equals(w.getMessage())).findFirst().orElseThrow()).onClick(0, 0, 0);

        // An empty string means no commit yet. With --format= and --name-only, git log prints only
        // the names of committed files, so the loop ends as soon as any file shows up, or after 5
        // s.
        String committed = "";
        for (int i = 0; i < 100 && committed.isEmpty(); i++) {
            Thread.sleep(50);
            committed = new String(new ProcessBuilder("git", "log", "--name-only", "--format=").directory(server.toFile()).start().getInputStream().readAllBytes()).trim();
        }
        assertEquals("a.txt", committed);
        // b.txt was staged but unchecked, so after the commit it must be untracked, not staged and
        // not committed.
        assertEquals("?? b.txt", git(server, "status", "--short").trim());
        screens.setScreen(null);
        Config.desktopMode = desktopMode;
    }

    /**
     * Runs git in cwd with stderr merged into stdout and returns the output. A nonzero exit fails
     * the test, with that output as the message.
     */
    private static String git(Path cwd, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
