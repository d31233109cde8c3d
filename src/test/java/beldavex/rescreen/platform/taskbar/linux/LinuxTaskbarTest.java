/*
 * Runs only on Linux. It moves user.home to a temp folder and writes a remotely.desktop there with
 * one existing action, Old. updateRecent must then replace all action blocks and the Actions key
 * with one block per TaskbarAction, keeping the entry's first lines, and with a null list must
 * remove them again. The real home is restored afterwards.
 */
package beldavex.rescreen.platform.taskbar.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rescreen.platform.taskbar.TaskbarAction;
import beldavex.rescreen.platform.taskbar.TaskbarManager;

/** TaskbarManager on Linux writes the actions into the program's .desktop file (here a scratch one under a scratch home). */
class LinuxTaskbarTest {
    @TempDir
    Path home;

    private String previousHome;
    private Path desktopFile;

    @BeforeEach
    void scratchDesktopFile() throws Exception {
        // The .desktop handling is Linux-only, so other systems skip the test.
        assumeTrue(System.getProperty("os.name").toLowerCase().contains("linux"));
        previousHome = System.getProperty("user.home");
        // The file below sits in ~/.local/share/applications, so moving user.home makes this
        // scratch file the one the manager edits.
        System.setProperty("user.home", home.toString());
        desktopFile = Files.createDirectories(home.resolve(".local/share/applications")).resolve("remotely.desktop");
        // The Old action must disappear after the update, proving blocks are replaced rather than
        // appended.
        Files.writeString(desktopFile, String.join("\n",
                "[Desktop Entry]",
                "Type=Application",
                "Name=Remotely",
                "Exec=remotely",
                "Actions=Old;",
                "",
                "[Desktop Action Old]",
                "Name=Old action",
                "Exec=remotely --old",
                ""));
    }

    @AfterEach
    void restoreHome() {
        // Null when the assumption skipped the test before user.home was changed, so there is
        // nothing to restore.
        if (previousHome != null) System.setProperty("user.home", previousHome);
    }

    @Test
    void actionsReplaceTheDesktopFilesActionBlocks() throws Exception {
        TaskbarManager taskbar = TaskbarManager.getInstance();
        // The app id selects remotely.desktop as the file to edit.
        taskbar.setAppId("remotely");
        taskbar.updateRecent("Recent servers", List.of(
                new TaskbarAction("Lobby", "--open lobby", "/icons/lobby.png", "Open Lobby"),
                new TaskbarAction("Survival", "--open survival", null, "Open Survival")));

        List<String> lines = Files.readAllLines(desktopFile);
        // The first four lines stay as written; Actions now lists ids built from each action's
        // position, Action0 and Action1.
        assertEquals(List.of("[Desktop Entry]", "Type=Application", "Name=Remotely", "Exec=remotely", "Actions=Action0;Action1;"),
                lines.subList(0, 5));
        assertFalse(lines.contains("[Desktop Action Old]"));
        int first = lines.indexOf("[Desktop Action Action0]");
        assertEquals("Name=Lobby", lines.get(first + 1));
        // Only the suffix is fixed: the program part of Exec depends on how the process was
        // launched.
        assertTrue(lines.get(first + 2).startsWith("Exec=") && lines.get(first + 2).endsWith(" --open lobby"));
        assertEquals("Icon=/icons/lobby.png", lines.get(first + 3));
        int second = lines.indexOf("[Desktop Action Action1]");
        assertEquals("Name=Survival", lines.get(second + 1));
        assertTrue(lines.get(second + 2).endsWith(" --open survival"));
        // A null icon means the block has no Icon line at all.
        assertFalse(lines.get(second + 3).startsWith("Icon="));

        // Removing the category removes its actions (and the Actions key) again
        taskbar.updateRecent("Recent servers", null);
        // Reads the whole file as one string so the checks below can look for text anywhere in it.
        String text = Files.readString(desktopFile);
        assertFalse(text.contains("Actions="));
        assertFalse(text.contains("[Desktop Action"));
        assertTrue(text.startsWith("[Desktop Entry]\nType=Application\nName=Remotely\nExec=remotely"));
    }
}
