/*
 * Declares an asynchronous check of whether a server has a server jar, a start script and an
 * accepted EULA.
 */
package beldavex.rebase.backend.feature;

import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;

public interface ServerHealthFeature extends BackendFeature {
    CompletableFuture<ServerHealthStatus> checkHealth();

    record ServerHealthStatus(
            boolean hasServerJar,
            boolean hasStartScript,
            boolean eulaAccepted
    ) {
        /**
         * True only when all three checks pass; a single false, such as an unaccepted EULA, makes
         * the result unhealthy.
         */
        public boolean isHealthy() {
            return hasServerJar && hasStartScript && eulaAccepted;
        }
    }
}
