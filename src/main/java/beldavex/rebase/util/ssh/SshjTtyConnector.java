package beldavex.rebase.util.ssh;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;

/** A TtyConnector over an sshj session (with a PTY) and the streams of its shell or command. */
public class SshjTtyConnector implements TtyConnector {
    private final Session session;
    private final Reader reader;
    private final OutputStream output;

    public SshjTtyConnector(Session session, InputStream input, OutputStream output) {
        this.session = session;
        // The reader keeps its decoder state between reads, so a multi-byte character split across
        // two reads still decodes correctly.
        this.reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        this.output = output;
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        return reader.read(buf, offset, length);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        output.write(bytes);
        // Flushing every write sends keystrokes to the remote at once instead of holding them in a
        // buffer.
        output.flush();
    }

    @Override
    public void write(String string) throws IOException {
        write(string.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isConnected() {
        return session.isOpen();
    }

    /** Sends a window-change request; sshj's session channel is also the shell or command channel. */
    @Override
    public void resize(@NotNull TermSize termSize) {
        // Only a Shell accepts a window change. The pixel sizes are sent as 0, so only columns and
        // rows apply.
        if (session instanceof Session.Shell shell && session.isOpen()) {
            try {
                shell.changeWindowDimensions(termSize.getColumns(), termSize.getRows(), 0, 0);
            } catch (TransportException ignored) {
                // The session is going away; the next read reports it.
            }
        }
    }

    /** Waits for the channel to close and returns the remote exit status (-1 when the server sent none). */
    @Override
    public int waitFor() throws InterruptedException {
        try {
            session.join();
        } catch (ConnectionException e) {
            // An interrupt shows up as a ConnectionException and becomes an InterruptedException.
            // Any other connection error falls through to reading the exit status.
            if (Thread.interrupted()) throw new InterruptedException("Interrupted while waiting for the SSH session");
        }
        // The exit status is read only through the Command view of the session.
        Integer status = session instanceof Session.Command command ? command.getExitStatus() : null;
        return status != null ? status : -1;
    }

    @Override
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @Override
    public String getName() {
        return "SSH";
    }

    @Override
    public void close() {
        try {
            session.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
