package beldavex.rebase.instance;

import beldavex.rebase.util.RebaseLogger;

/**
 * Install and management messages of one instance (e.g. "[Progress:40] Downloading server... 40%").
 * Each line goes to the instance's log listeners, numbered in order, and to the application log.
 */
public class InstanceLogger {
    private final Instance instance;
    private int lineNumber;

    public InstanceLogger(Instance instance) {
        this.instance = instance;
    }

    public void addLog(String line) {
        if (line == null) return;
        int number;
        // Only the counter is locked, so numbers are unique and increasing. Listeners run outside
        // the lock and may see lines from different threads out of order.
        synchronized (this) {
            number = ++lineNumber;
        }
        instance.onLogOutput(number, line);
        RebaseLogger.log("[" + instance.getName() + "] " + line);
    }
}
