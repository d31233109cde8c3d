// Part of the Minecraft server stand-in (see Main): console log lines in the real server's format,
// "[HH:mm:ss] [<thread>/<LEVEL>]: <message>".
package stubs.minecraft;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

final class ServerLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private ServerLog() {
    }

    static void info(String message) {
        log("INFO", message);
    }

    static void warn(String message) {
        log("WARN", message);
    }

    static void log(String level, String message) {
        log(Thread.currentThread().getName(), level, message);
    }

    /** A line as the named thread of the real server prints it (for work the stand-in does on another thread). */
    static synchronized void log(String thread, String level, String message) {
        System.out.println("[" + LocalTime.now().format(TIME) + "] [" + thread + "/" + level + "]: " + message);
        System.out.flush();
    }
}
