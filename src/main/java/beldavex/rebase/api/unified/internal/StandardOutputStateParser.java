/*
 * Watches server output line by line and moves an Instance between RUNNING, STOPPED, CRASHED and
 * STARTING by matching text patterns after stripping ANSI colour codes. The ready check runs first
 * and applies to every instance, also notifying LifecycleManager. The stop, crash and start checks
 * are skipped for instances that LifecycleManager reports as local. The line number argument is
 * not used.
 */
package beldavex.rebase.api.unified.internal;

import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.localcontrol.LifecycleManager;

/**
 * Parses server output to update instance state automatically.
 */
public class StandardOutputStateParser implements BiConsumer<Integer, String> {

    private final Instance instance;

    private static final Pattern SERVER_READY_PATTERN = Pattern.compile("(?i).*\\bDone\\b.*type\\s*\"help\".*");
    private static final Pattern SERVER_READY_PATTERN_STRICT = Pattern.compile("(?i).*Done \\([0-9.]+s\\)!.*");
    private static final Pattern SERVER_STOP_PATTERN = Pattern.compile("(?i).*(Stopping the server|Stopping server|Server stopped|Closing Server).*");
    /**
     * Matches CSI escape sequences such as ESC[32m, so coloured output is tested against the same
     * patterns as plain text.
     */
    private static final Pattern ANSI_ESCAPE_PATTERN = Pattern.compile("\\u001B\\[[0-9;?]*[ -/]*[@-~]");

    public StandardOutputStateParser(Instance instance) {
        this.instance = instance;
    }

    @Override
    public void accept(Integer lineNumber, String line) {
        if (instance == null || line == null) return;

        String lineCleaned = ANSI_ESCAPE_PATTERN.matcher(line).replaceAll("");

        // Either form counts: a line like Done (3.2s)! For help, type "help" matches both
        // patterns.
        if (SERVER_READY_PATTERN.matcher(lineCleaned).find()
                || SERVER_READY_PATTERN_STRICT.matcher(lineCleaned).find()) {
            LifecycleManager.markReady(instance);
            instance.setState(InstanceState.RUNNING);
            return;
        }

        // Don't modify state for local system instances based on remote parsing
        if (beldavex.rebase.localcontrol.LifecycleManager.isLocal(instance)) {
            return;
        }

        // Stop is checked before the crash markers, so a line matching both sets STOPPED.
        if (SERVER_STOP_PATTERN.matcher(lineCleaned).find()) {
            instance.setState(InstanceState.STOPPED);
        } else if (lineCleaned.matches(".*\\b[Ff]atal\\b.*")
                || lineCleaned.matches(".*\\b[Uu]nhandled exception\\b.*")
                || lineCleaned.contains("You need to agree to the EULA")
                || lineCleaned.contains("Error: Unable to access jarfile")
                || lineCleaned.contains("Failed to bind to port")
                || lineCleaned.contains("java.lang.OutOfMemoryError")
                || lineCleaned.contains("locked by another process")) {
            instance.setState(InstanceState.CRASHED);
        } else if (lineCleaned.toLowerCase().contains("starting minecraft server") &&
                (instance.getState() == InstanceState.STOPPED || instance.getState() == InstanceState.CRASHED)) {
            // Only reached from STOPPED or CRASHED, so a late startup line cannot pull a RUNNING
            // or STARTING instance back.
            instance.setState(InstanceState.STARTING);
        }
    }
}
