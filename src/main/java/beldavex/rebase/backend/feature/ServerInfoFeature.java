/*
 * Declares fetching the host address and port used to reach a server.
 */
package beldavex.rebase.backend.feature;

import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;

public interface ServerInfoFeature extends BackendFeature {
    CompletableFuture<ServerConnectionInfo> getConnectionInfo();

    record ServerConnectionInfo(String hostIp, String serverPort) {
        /**
         * Returns "Unknown" only when hostIp is null; a null serverPort is not checked and is
         * joined as the text null.
         */
        public String getDisplayString() {
            if (hostIp == null) return "Unknown";
            return hostIp + ":" + serverPort;
        }
    }
}
