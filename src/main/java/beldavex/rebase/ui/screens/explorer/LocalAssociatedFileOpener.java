/*
 * Checks that the file exists, then uses java.awt.Desktop when it can open files; otherwise it
 * starts the platform's opener command, chosen from os.name.
 */
package beldavex.rebase.ui.screens.explorer;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;

/** Opens a local file with the program the operating system associates with it. */
final class LocalAssociatedFileOpener {
    private LocalAssociatedFileOpener() {
    }

    static void open(Path file) throws IOException {
        // A null or missing path is reported as NoSuchFileException, which the explorer shows as
        // an error notification.
        if (file == null || !Files.exists(file)) {
            throw new NoSuchFileException(String.valueOf(file));
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file.toFile());
            return;
        }
        // The os.name check tries Windows first, then macOS, and uses xdg-open for everything
        // else.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String[] command;
        if (os.contains("win")) {
            command = new String[]{"rundll32", "url.dll,FileProtocolHandler", file.toString()};
        } else if (os.contains("mac")) {
            command = new String[]{"open", file.toString()};
        } else {
            command = new String[]{"xdg-open", file.toString()};
        }
        // The command is started but not waited for; an exception is thrown only if it cannot be
        // started.
        Runtime.getRuntime().exec(command);
    }
}
