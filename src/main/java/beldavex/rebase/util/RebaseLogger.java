/*
 * Prints each timestamped line to standard output and, once Config.applicationDir is set, appends
 * it to logs/rebase.log under that folder.
 */
package beldavex.rebase.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import beldavex.rescreen.config.Config;

public final class RebaseLogger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Object LOCK = new Object();

    private RebaseLogger() {
    }

    public static void log(String message) {
        String line = "[" + LocalDateTime.now().format(TIME) + "] " + message;
        System.out.println(line);
        Path appDir = Config.applicationDir;
        // Before the folder is known, lines go to the console only.
        if (appDir == null) return;
        // The lock keeps whole lines from interleaving when threads of this process append at
        // once.
        synchronized (LOCK) {
            try {
                Path logFile = appDir.resolve("logs").resolve("rebase.log");
                Files.createDirectories(logFile.getParent());
                Files.writeString(logFile, line + System.lineSeparator(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // Reported on standard error rather than through log, which would try the same
                // file again.
                System.err.println("Could not write rebase.log: " + e.getMessage());
            }
        }
    }
}
