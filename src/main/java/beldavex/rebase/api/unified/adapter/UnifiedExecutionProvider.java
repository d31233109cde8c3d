/*
 * Forwards each ExecutionProvider call to an InstanceApi console, so code written against
 * ExecutionProvider can drive that console and gets back the console's own futures.
 */
package beldavex.rebase.api.unified.adapter;

import java.util.concurrent.CompletableFuture;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.backend.ExecutionProvider;

/**
 * Adapts InstanceApi.ConsoleApi to ExecutionProvider
 */
public class UnifiedExecutionProvider implements ExecutionProvider {

    private final InstanceApi.ConsoleApi consoleApi;

    public UnifiedExecutionProvider(InstanceApi.ConsoleApi consoleApi) {
        this.consoleApi = consoleApi;
    }

    @Override
    public CompletableFuture<String> startServer() {
        return consoleApi.startServer();
    }

    @Override
    public CompletableFuture<Void> stopServer() {
        return consoleApi.stopServer();
    }

    @Override
    public CompletableFuture<Void> sendCommand(String command) {
        // sendCommand maps onto the console's execute method, and the command string is passed on
        // without any checks.
        return consoleApi.execute(command);
    }
}
