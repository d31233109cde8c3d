package beldavex.rebase.minecraft;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A Source RCON client over TCP. A packet is: int32 length (little-endian, counting what follows), int32 request
 * id, int32 type, the UTF-8 body and two NUL bytes. Types: 3 login, 2 command (also the login answer), 0 response.
 * Every read and the connect time out after {@code timeoutMs}.
 */
public class RconClient {
    private static final int TYPE_RESPONSE = 0;
    private static final int TYPE_COMMAND = 2;
    private static final int TYPE_AUTH = 3;
    /** Larger packets are not RCON: the stream is out of step. */
    private static final int MAX_PACKET_LENGTH = 1 << 20;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int nextRequestId = 1;

    public RconClient(String host, int port, int timeoutMs) throws IOException {
        socket = new Socket();
        // The socket is closed if connecting fails, so a failed constructor leaves nothing open.
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // The read timeout ends the wait loops in authenticate and execute with an exception
            // if the expected packet never arrives.
            socket.setSoTimeout(timeoutMs);
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** Logs in; false when the server answers with request id -1 (wrong password). */
    public synchronized boolean authenticate(String password) throws IOException {
        int id = nextId();
        send(id, TYPE_AUTH, password == null ? "" : password);
        while (true) {
            Packet packet = read();
            // Some servers send an empty response before the login answer.
            if (packet.type() != TYPE_COMMAND) continue;
            // Checked before the request id: -1 is the server's rejection.
            if (packet.id() == -1) return false;
            if (packet.id() == id) return true;
        }
    }

    /**
     * Runs a command and returns its output. With {@code allowMultiPacket}, an empty response packet is sent after
     * the command as a marker: the server answers requests in order, so every response before the marker's echo is
     * part of the command's output (long outputs arrive split over several packets).
     */
    public synchronized String execute(String command, boolean allowMultiPacket) throws IOException {
        int id = nextId();
        send(id, TYPE_COMMAND, command);
        if (!allowMultiPacket) {
            while (true) {
                Packet packet = read();
                // Id -1 is the server refusing a command from an unauthenticated session.
                if (packet.id() == -1) throw new IOException("RCON session is not authenticated");
                if (packet.id() == id) return packet.body();
            }
        }
        int markerId = nextId();
        // The marker is an empty type-0 packet. Its echo ends the output.
        send(markerId, TYPE_RESPONSE, "");
        StringBuilder output = new StringBuilder();
        while (true) {
            Packet packet = read();
            if (packet.id() == -1) throw new IOException("RCON session is not authenticated");
            if (packet.id() == markerId) return output.toString();
            // Packets with other ids, such as a late answer to an earlier timed-out request, are
            // dropped.
            if (packet.id() == id) output.append(packet.body());
        }
    }

    /**
     * Synchronized, so this waits until a running authenticate or execute finishes or its read
     * times out.
     */
    public synchronized void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private int nextId() {
        int id = nextRequestId++;
        // Ids cycle over 1 to MAX_VALUE - 1, so they stay positive and never equal the failure id
        // -1.
        if (nextRequestId == Integer.MAX_VALUE) nextRequestId = 1;
        return id;
    }

    private void send(int id, int type, String body) throws IOException {
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        // Body "list" is 4 bytes: length field 14, 18 bytes in all.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + 4 + payload.length + 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(4 + 4 + payload.length + 2).putInt(id).putInt(type).put(payload).put((byte) 0).put((byte) 0);
        out.write(buffer.array());
        out.flush();
    }

    private Packet read() throws IOException {
        // DataInputStream reads big-endian, so the bytes are reversed for the little-endian field.
        int length = Integer.reverseBytes(in.readInt());
        // 10 is id, type and the two NULs, the smallest valid packet.
        if (length < 10 || length > MAX_PACKET_LENGTH) throw new IOException("Invalid RCON packet length " + length);
        byte[] data = new byte[length];
        in.readFully(data);
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int id = buffer.getInt();
        int type = buffer.getInt();
        // The body excludes the trailing NULs: a length of 14 leaves 4 body bytes.
        int bodyLength = length - 10;
        return new Packet(id, type, new String(data, 8, bodyLength, StandardCharsets.UTF_8));
    }

    private record Packet(int id, int type, String body) {
    }
}
