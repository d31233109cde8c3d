/*
 * Tests RconClient against a throwaway loopback server that each test scripts by hand. withServer
 * runs the script on a pool thread that accepts the single connection, while the test thread
 * drives the client. The script reads the client's packets through readPacket, which records every
 * raw packet in sent, and answers with writePacket. After the call returns, the script's
 * completion is awaited so its failures fail the test, and the recorded bytes are then compared
 * against the exact wire format.
 */
package beldavex.rebase.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RconClientTest {
    interface Server { void run(DataInputStream in, OutputStream out) throws Exception; }
    interface Client<T> { T run(RconClient client) throws Exception; }

    /** Every packet the client sent, raw (length prefix included). */
    private final List<byte[]> sent = new CopyOnWriteArrayList<>();

    /** Reads one packet and returns it positioned after the length: id, type, body. */
    private ByteBuffer readPacket(DataInputStream in) throws Exception {
        // readInt is big-endian, so reverseBytes recovers the little-endian length: the bytes
        // 12,0,0,0 read as 0x0C000000 and reverse to 12.
        int length = Integer.reverseBytes(in.readInt());
        // The prefix is written back little-endian ahead of the rest, so each entry of sent
        // matches the bytes on the wire exactly.
        byte[] raw = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN).putInt(length).array();
        in.readFully(raw, 4, length);
        sent.add(raw);
        // The view starts after the prefix, so a caller's first getInt yields the request id and
        // the second yields the type.
        return ByteBuffer.wrap(raw, 4, length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void writePacket(OutputStream out, int id, int type, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // The length field counts everything after itself: 4 id + 4 type + body + 2 NULs. An empty
        // body therefore gives 10 and a 14-byte packet.
        out.write(ByteBuffer.allocate(14 + b.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(10 + b.length).putInt(id).putInt(type).put(b).put((byte) 0).put((byte) 0).array());
        out.flush();
    }

    private <T> T withServer(Server script, Client<T> call) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 on loopback suffices for the one
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Checked exceptions are wrapped so they complete done exceptionally and resurface
            // from done.get.
            CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    script.run(new DataInputStream(s.getInputStream()), s.getOutputStream());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            RconClient client = new RconClient("127.0.0.1", server.getLocalPort(), 5000);
            try {
                T result = call.run(client);
                // Waiting only after the call lets the script and the client talk concurrently; a
                // script failure, or a hang over 5 s, then fails the test.
                done.get(5, TimeUnit.SECONDS);
                return result;
            } finally {
                client.close();
            }
        }
    }

    @Test
    void packetsAreLittleEndianLengthIdTypeBodyAndTwoNuls() throws Exception {
        // Echoing the login's own id with type 2 is the acceptance reply.
        withServer((in, out) -> writePacket(out, readPacket(in).getInt(), 2, ""), c -> c.authenticate("pw"));
        // 12 = 4 id + 4 type + "pw" + 2 NULs; id 1 is the first request and type 3 is the login.
        assertArrayEquals(new byte[]{12, 0, 0, 0, 1, 0, 0, 0, 3, 0, 0, 0, 'p', 'w', 0, 0}, sent.getFirst());
    }

    @Test
    void authenticateSucceedsOnOwnIdAndFailsOnMinusOne() throws Exception {
        boolean accepted = withServer((in, out) -> {
            int id = readPacket(in).getInt();
            writePacket(out, id, 0, ""); // the empty response some servers send first
            writePacket(out, id, 2, "");
        }, c -> c.authenticate("right"));
        // An answer under id -1, rather than the request's id, signals a refused password.
        boolean refused = withServer((in, out) -> { readPacket(in); writePacket(out, -1, 2, ""); },
                c -> c.authenticate("wrong"));
        assertTrue(accepted);
        assertFalse(refused);
    }

    @Test
    void executeJoinsMultiPacketResponseUntilMarkerEcho() throws Exception {
        // With true, the client sends the command and then an empty marker packet, and keeps
        // reading until the marker's id comes back. The two chunks before it arrive under the
        // command's id.
        String output = withServer((in, out) -> {
            ByteBuffer command = readPacket(in);
            ByteBuffer marker = readPacket(in);
            int id = command.getInt();
            int markerId = marker.getInt();
            writePacket(out, id, 0, "There are 2 ");
            writePacket(out, id, 0, "players online: ä, b");
            writePacket(out, markerId, 0, "");
        }, c -> c.execute("list", true));
        // Chunks are joined with nothing between them, and the multi-byte ä must survive the UTF-8
        // decoding.
        assertEquals("There are 2 players online: ä, b", output);
        // Command packet: id 1, type 2, length 14 = 8 + "list" + 2 NULs.
        assertArrayEquals(new byte[]{14, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 'l', 'i', 's', 't', 0, 0}, sent.get(0));
        // Marker packet: the next id 2, type 0, empty body, so the length is 10.
        assertArrayEquals(new byte[]{10, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0}, sent.get(1));
    }
}
