/*
 * Adapts a socket to the local controller into a JediTerm TtyConnector. Server output arrives as
 * length-prefixed UTF-8 frames and is handed out across read calls. Typed input is sent back in
 * the same frame format. Resizes and detach go through the controller client's endpoint calls, and
 * waitFor polls the shared connected flag until a read, error or close clears it.
 */
package beldavex.rebase.localcontrol;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

final class LocalServerControllerTtyConnector implements TtyConnector {

    private final LocalServerControllerClient.Endpoint endpoint;
    private final String serverId;
    private final String clientId;
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    /**
     * Volatile so that waitFor and isConnected, possibly on other threads, see end of stream or
     * close.
     */
    private volatile boolean connected = true;
    /**
     * pending holds the last decoded frame and pendingOffset how much of it has been returned. A
     * frame longer than the caller's buffer is therefore served over several reads.
     */
    private String pending;
    private int pendingOffset;

    LocalServerControllerTtyConnector(LocalServerControllerClient.Endpoint endpoint, String serverId, String clientId, Socket socket) throws IOException {
        this.endpoint = endpoint;
        this.serverId = serverId;
        this.clientId = clientId;
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        if (length <= 0) {
            return 0;
        }
        if (!connected) {
            return -1;
        }
        // Loops until unread text exists, so a zero-length frame decodes to an empty string and
        // another frame is read.
        while (pending == null || pendingOffset >= pending.length()) {
            int frameLength;
            try {
                frameLength = input.readInt();
            } catch (EOFException e) {
                frameLength = -1; // the controller closed the stream: the server ended
            }
            // A negative length or end of stream ends the session, and every later read returns -1
            // through the connected check.
            if (frameLength < 0) {
                connected = false;
                return -1;
            }
            byte[] bytes = input.readNBytes(frameLength);
            // A short read means the stream ended partway through a frame.
            if (bytes.length != frameLength) {
                connected = false;
                return -1;
            }
            pending = new String(bytes, StandardCharsets.UTF_8);
            pendingOffset = 0;
        }
        // For example, a 10-character frame read with length 4 is returned as 4, 4, then 2
        // characters.
        int count = Math.min(length, pending.length() - pendingOffset);
        pending.getChars(pendingOffset, pendingOffset + count, buf, offset);
        pendingOffset += count;
        return count;
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        if (!connected || bytes == null) {
            return;
        }
        // Locking keeps concurrent writers from interleaving one frame's length with another's
        // payload.
        synchronized (output) {
            output.writeInt(bytes.length);
            output.write(bytes);
            output.flush();
        }
    }

    @Override
    public void write(String string) throws IOException {
        write(string.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void resize(@NotNull TermSize termSize) {
        LocalServerControllerClient.resize(endpoint, serverId, termSize);
    }

    @Override
    public int waitFor() throws InterruptedException {
        // Polls every 250 ms and always reports exit code 0.
        while (connected) {
            Thread.sleep(250L);
        }
        return 0;
    }

    @Override
    public boolean ready() {
        try {
            // Buffered frame text counts as ready. An IOException from available() marks the
            // connector disconnected.
            return (pending != null && pendingOffset < pending.length()) || input.available() > 0;
        } catch (IOException e) {
            connected = false;
            return false;
        }
    }

    @Override
    public String getName() {
        return "Remotely Local Server";
    }

    @Override
    public void close() {
        // Cleared first so reads and waitFor stop. Detach still runs if closing the socket fails.
        connected = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        LocalServerControllerClient.detach(endpoint, serverId, clientId);
    }

}
