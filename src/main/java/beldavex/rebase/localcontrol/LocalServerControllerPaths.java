/*
 * Resolves the controller's runtime directory and the fixed names of the discovery, log and lock
 * files inside it.
 */
package beldavex.rebase.localcontrol;

import java.nio.file.Path;

final class LocalServerControllerPaths {

    private LocalServerControllerPaths() {
    }

    static Path runtimeDir() {
        String configured = System.getProperty("rebase.localController.runtimeDir");
        // A non-blank system property overrides the default of "remotely/runtime" under the user's
        // home directory.
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured);
        }
        return Path.of(System.getProperty("user.home"), "remotely", "runtime");
    }

    static Path discoveryFile(Path runtimeDir) {
        return runtimeDir.resolve("local-server-controller.properties");
    }

    static Path logFile(Path runtimeDir) {
        return runtimeDir.resolve("local-server-controller.log");
    }

    static Path lockFile(Path runtimeDir) {
        return runtimeDir.resolve("local-server-controller.lock");
    }
}
