package beldavex.rebase.backend;

import java.util.concurrent.CompletableFuture;

/**
 * Provides access to server execution control (starting server and executing commands).
 */
public interface ExecutionProvider {

    /**
     * Starts the server.
     * @return A backend-specific result string.
     */
    CompletableFuture<String> startServer();

    /**
     * Stops the server.
     */
    CompletableFuture<Void> stopServer();

    /**
     * Sends a command to the server.
     */
    CompletableFuture<Void> sendCommand(String command);
}
