/*
 * Opens an interactive terminal connection for a local instance and can mirror everything read
 * from it into a caller's consumer. A server instance attaches to its running session through the
 * local controller client. Any other instance, or no instance at all, gets a new process from the
 * terminal process manager, started in the instance folder or in the user's home. The result is
 * either that connector itself or a wrapper that forwards every call unchanged, except that it
 * also copies each read out as a string.
 */
package beldavex.rebase.backend.impl;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.IOException;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.localcontrol.LocalServerControllerClient;
import beldavex.rebase.terminal.TerminalProcessManager;

public class LocalTerminalFeature implements TerminalFeature {
    private final Instance instance;

    public LocalTerminalFeature(Instance instance) {
        this.instance = instance;
    }

    @Override
    public Object createTtyConnector(int columns, int rows, Consumer<String> outputConsumer) throws Exception {
        // With no instance there is no folder to start in, so the shell opens in the JVM user's
        // home directory.
        String path = instance != null ? instance.getPath() : System.getProperty("user.home");
        // A server's console is its session in the controller daemon (null while it is not running)
        TtyConnector base = instance != null && instance.isServer()
                ? LocalServerControllerClient.attachIfRunning(instance, new TermSize(columns, rows))
                : TerminalProcessManager.createTtyConnector(instance, path, new TermSize(columns, rows));
        // A null base, such as a server that is not running, goes back to the caller as null.
        // Without a consumer there is nothing to copy, so the base connector is returned
        // unwrapped.
        if (base == null || outputConsumer == null) return base;
        return new TtyConnector() {
            @Override
            public int read(char[] buf, int offset, int length) throws IOException {
                int n = base.read(buf, offset, length);
                // Only the n chars actually read are emitted, starting at offset. For example, a
                // read that returns 5 into buf at offset 10 emits buf[10..14]. A result of 0 or -1
                // (end of stream) emits nothing.
                if (n > 0) outputConsumer.accept(new String(buf, offset, n));
                return n;
            }
            @Override public void write(byte[] bytes) throws IOException { base.write(bytes); }
            @Override public void write(String string) throws IOException { base.write(string); }
            @Override public boolean isConnected() { return base.isConnected(); }
            @Override public void resize(@NotNull TermSize termSize) { base.resize(termSize); }
            @Override public int waitFor() throws InterruptedException { return base.waitFor(); }
            @Override public boolean ready() throws IOException { return base.ready(); }
            @Override public String getName() { return base.getName(); }
            @Override public void close() { base.close(); }
        };
    }
}
