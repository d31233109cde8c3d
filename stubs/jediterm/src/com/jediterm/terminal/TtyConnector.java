// Stand-in for JediTerm's com.jediterm.terminal.TtyConnector (JediTerm is not served by Maven Central).
// Only the members Remotely's terminal code implements and calls.
package com.jediterm.terminal;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import com.jediterm.core.util.TermSize;

public interface TtyConnector {
    int read(char[] buf, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean isConnected();

    void resize(@NotNull TermSize termSize);

    int waitFor() throws InterruptedException;

    boolean ready() throws IOException;

    String getName();

    void close();
}
