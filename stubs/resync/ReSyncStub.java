// Stand-in for ReSync, a plugin inside a Minecraft server that streams the world's surface to map clients over a
// WebSocket; no game server runs here. It speaks ReSync's binary protocol 2 (what ReSyncChunkLoader sends and reads):
//   frame  = u8 flags (0x80: payload deflated) | u8 type | u16 channel | i32 seq | i32 length | payload, big-endian;
//            str = i32 length + UTF-8
//   0 handshake  <- str apiKey, str clientId, i32 protocol (2), str clientVersion
//   1 response   -> u8 ok, str message, i32 2, str serverVersion, i32 n x str world, i32 n x i32 tileSize,
//                   i32 n x (str channel, i32 id)        (a wrong key or protocol: ok 0, then close 1008)
//   2 subscribe  <- str channel, i32 0                   (chunk requests need a subscription to "chunks")
//   4 data       <- on the chunk channel: i32 "RCQ1", str world, i32 n x (i32 cx, i32 cz, i32 priority 0-4)
//                -> on the chunk channel: i32 "RCP1", i32 n x (i32 length, chunk), sent by priority; a chunk is
//                   i32 cx, i32 cz, u16 palette size, palette x (u16 length, block id), 256 x (i16 height, u16 index),
//                   z-major. Payloads over 1 KiB are deflated.
//   5 heartbeat  <- i64 millis                           -> echoed
//   7 error      -> i32 code, str message                (unknown world, no subscription, unknown type)
// The world "world" is a generated superflat one: grass at y=-61, a dirt path along x=0 and z=0, and void (air)
// beyond 1024 blocks from the centre; "world_nether" and "world_the_end" are listed but void.
//
// Run with the program's classpath (it uses Java-WebSocket):
//   java -cp "<classpath>" stubs/resync/ReSyncStub.java [port] [apiKey]      (default 8793 and "resync-key"; port 0 = free)
// The first line on standard output is "ReSync stand-in on ws://127.0.0.1:<port>".
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ReSyncStub extends WebSocketServer {
    static final int PROTOCOL = 2;
    static final int CHUNK_CHANNEL = 12;
    static final int RCQ1 = 0x52435131;
    static final int RCP1 = 0x52435031;
    static final int SURFACE_Y = -61;
    static final int BORDER_CHUNKS = 64;
    static final List<String> WORLDS = List.of("world", "world_nether", "world_the_end");

    final String apiKey;
    final Set<WebSocket> authenticated = ConcurrentHashMap.newKeySet();
    final Set<WebSocket> subscribed = ConcurrentHashMap.newKeySet();

    ReSyncStub(int port, String apiKey) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.apiKey = apiKey;
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new ReSyncStub(args.length > 0 ? Integer.parseInt(args[0]) : 8793, args.length > 1 ? args[1] : "resync-key").start();
    }

    @Override
    public void onStart() {
        System.out.println("ReSync stand-in on ws://127.0.0.1:" + getPort());
        System.out.flush();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        authenticated.remove(conn);
        subscribed.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        error(conn, 400, "Binary frames only");
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        if (frame.remaining() < 12) return;
        frame.get();
        int type = frame.get() & 0xFF;
        int channel = Short.toUnsignedInt(frame.getShort());
        frame.getInt();
        int length = frame.getInt();
        if (length < 0 || length > frame.remaining()) return;
        ByteBuffer payload = frame.slice();
        payload.limit(length);
        if (type == 0) {
            handshake(conn, payload);
        } else if (!authenticated.contains(conn)) {
            error(conn, 401, "Not authenticated");
        } else if (type == 2) {
            if ("chunks".equals(str(payload))) subscribed.add(conn);
        } else if (type == 4 && channel == CHUNK_CHANNEL) {
            chunks(conn, payload);
        } else if (type == 5) {
            send(conn, 5, 0, ByteBuffer.allocate(8).putLong(payload.getLong()).array());
        } else {
            error(conn, 400, "Unsupported message type " + type + " on channel " + channel);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("ReSync stand-in: " + ex);
    }

    void handshake(WebSocket conn, ByteBuffer in) {
        String key = str(in);
        str(in);
        int protocol = in.getInt();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String problem = !apiKey.equals(key) ? "Invalid API key" : protocol != PROTOCOL ? "Unsupported protocol version " + protocol : null;
        if (problem != null) {
            out.write(0);
            putStr(out, problem);
            putInt(out, PROTOCOL);
            putStr(out, "stand-in");
            send(conn, 1, 0, out.toByteArray());
            conn.close(1008, problem);
            return;
        }
        authenticated.add(conn);
        out.write(1);
        putStr(out, "Welcome");
        putInt(out, PROTOCOL);
        putStr(out, "stand-in");
        putInt(out, WORLDS.size());
        WORLDS.forEach(w -> putStr(out, w));
        putInt(out, 1);
        putInt(out, 16);
        putInt(out, 2);
        putStr(out, "chunks");
        putInt(out, CHUNK_CHANNEL);
        putStr(out, "players");
        putInt(out, CHUNK_CHANNEL + 1);
        send(conn, 1, 0, out.toByteArray());
    }

    void chunks(WebSocket conn, ByteBuffer in) {
        if (in.getInt() != RCQ1) {
            error(conn, 400, "Not a chunk request");
            return;
        }
        String world = str(in);
        if (!subscribed.contains(conn)) {
            error(conn, 403, "Not subscribed to chunks");
            return;
        }
        if (!WORLDS.contains(world)) {
            error(conn, 404, "Unknown world " + world);
            return;
        }
        int n = in.getInt();
        List<int[]> requests = new ArrayList<>();
        for (int i = 0; i < n && in.remaining() >= 12; i++) requests.add(new int[]{in.getInt(), in.getInt(), in.getInt()});
        requests.sort(Comparator.comparingInt(r -> r[2]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, RCP1);
        putInt(out, requests.size());
        for (int[] r : requests) {
            byte[] chunk = chunk(world, r[0], r[1]);
            putInt(out, chunk.length);
            out.writeBytes(chunk);
        }
        send(conn, 4, CHUNK_CHANNEL, out.toByteArray());
    }

    /** One chunk of the generated world in the palette form. */
    static byte[] chunk(String world, int cx, int cz) {
        boolean voidChunk = !world.equals("world") || Math.abs(cx) >= BORDER_CHUNKS || Math.abs(cz) >= BORDER_CHUNKS;
        Map<String, Integer> palette = new LinkedHashMap<>();
        int[] heights = new int[256];
        int[] indexes = new int[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int bx = cx * 16 + x, bz = cz * 16 + z;
                String block = voidChunk ? "minecraft:air" : bx == 0 || bz == 0 ? "minecraft:dirt_path" : "minecraft:grass_block";
                indexes[z * 16 + x] = palette.computeIfAbsent(block, b -> palette.size());
                heights[z * 16 + x] = voidChunk ? -64 : block.equals("minecraft:dirt_path") ? SURFACE_Y - 1 : SURFACE_Y;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, cx);
        putInt(out, cz);
        putShort(out, palette.size());
        for (String block : palette.keySet()) {
            byte[] id = block.getBytes(StandardCharsets.UTF_8);
            putShort(out, id.length);
            out.writeBytes(id);
        }
        for (int i = 0; i < 256; i++) {
            putShort(out, heights[i]);
            putShort(out, indexes[i]);
        }
        return out.toByteArray();
    }

    void error(WebSocket conn, int code, String message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, code);
        putStr(out, message);
        send(conn, 7, 0, out.toByteArray());
    }

    /** Sends one frame; payloads over 1 KiB go deflated with the 0x80 flag. */
    static void send(WebSocket conn, int type, int channel, byte[] payload) {
        boolean deflate = payload.length > 1024;
        if (deflate) {
            Deflater deflater = new Deflater();
            deflater.setInput(payload);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
            deflater.end();
            payload = out.toByteArray();
        }
        ByteBuffer frame = ByteBuffer.allocate(12 + payload.length);
        frame.put((byte) (deflate ? 0x80 : 0)).put((byte) type).putShort((short) channel).putInt(0).putInt(payload.length).put(payload);
        if (conn.isOpen()) conn.send(frame.array());
    }

    static String str(ByteBuffer in) {
        int length = in.getInt();
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void putStr(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        putInt(out, bytes.length);
        out.writeBytes(bytes);
    }

    static void putInt(ByteArrayOutputStream out, int v) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(v).array());
    }

    static void putShort(ByteArrayOutputStream out, int v) {
        out.writeBytes(ByteBuffer.allocate(2).putShort((short) v).array());
    }
}
