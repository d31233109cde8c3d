// Part of the Minecraft server stand-in (see Main): the real server's management protocol (Minecraft 1.21.9+), JSON-RPC
// 2.0 over a WebSocket on management-server-host:management-server-port (0: any free port, told in the log line) when
// management-server-enabled=true. A client shows the secret (management-server-secret) as `Authorization: Bearer
// <secret>`; without it the upgrade is refused with 401. Methods (params by position or by name, each one list):
// minecraft:players, minecraft:players/kick, minecraft:operators(/add|/remove) and minecraft:bans(/add|/remove),
// answered from the PlayerList. Every client gets minecraft:notification/server/(started|stopping),
// players/(joined|left), operators/(added|removed) and bans/(added|removed). The stand-in speaks plain WebSocket
// only: with management-server-tls-enabled=true (the default) it does not listen.
package stubs.minecraft;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class ManagementServer {
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int MAX_MESSAGE = 1 << 20;
    private static final int TEXT = 0x1;
    private static final int CLOSE = 0x8;
    private static final int PING = 0x9;
    private static final int PONG = 0xA;

    private final MinecraftServer server;
    private final String secret;
    private final ServerSocket socket;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final AtomicInteger threads = new AtomicInteger(1);

    private ManagementServer(MinecraftServer server, String secret, ServerSocket socket) {
        this.server = server;
        this.secret = secret;
        this.socket = socket;
        server.players.events = this::notify;
        Thread acceptor = new Thread(this::accept, "Management server acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens when server.properties enables the management server; null when it does not (or cannot). */
    static ManagementServer start(MinecraftServer server, ServerProperties properties) {
        if (!properties.getBoolean("management-server-enabled")) return null;
        if (properties.getBoolean("management-server-tls-enabled")) {
            ServerLog.warn("This stand-in's management server speaks plain WebSocket only: set management-server-tls-enabled=false to use it");
            return null;
        }
        String host = properties.get("management-server-host").isEmpty() ? "localhost" : properties.get("management-server-host");
        try {
            ServerSocket socket = new ServerSocket(properties.getInt("management-server-port", 0), 50, InetAddress.getByName(host));
            ManagementServer management = new ManagementServer(server, properties.get("management-server-secret"), socket);
            ServerLog.info("Json-RPC Management connection listening on " + host + ":" + socket.getLocalPort());
            return management;
        } catch (IOException e) {
            ServerLog.warn("Could not start the management server on " + host + ": " + e);
            return null;
        }
    }

    /** Sends a notification (minecraft:notification/<event>, with the parameter when there is one) to every client. */
    void notify(String event, Object parameter) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("jsonrpc", "2.0");
        message.put("method", "minecraft:notification/" + event);
        if (parameter != null) {
            List<Object> params = new ArrayList<>();
            params.add(parameter);
            message.put("params", params);
        }
        String text = Json.write(message);
        for (Connection connection : connections) {
            try {
                connection.send(TEXT, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                connections.remove(connection);
            }
        }
    }

    void close() {
        for (Connection connection : connections) {
            try {
                connection.close(1001, "Server closed");
            } catch (IOException ignored) {
                // The client is gone already
            }
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closing anyway
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread io = new Thread(() -> serve(client), "Management server IO #" + threads.getAndIncrement());
                io.setDaemon(true);
                io.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The HTTP upgrade (with the secret), then the connection's frames until it closes. */
    private void serve(Socket client) {
        try (Socket open = client) {
            InputStream in = new BufferedInputStream(open.getInputStream());
            OutputStream out = open.getOutputStream();
            Map<String, String> headers = new HashMap<>();
            String request = readHead(in, headers);
            String key = headers.get("sec-websocket-key");
            if (request == null || !request.startsWith("GET ") || key == null || !"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                refuse(out, "400 Bad Request");
                return;
            }
            if (!("Bearer " + secret).equals(headers.get("authorization"))) {
                refuse(out, "401 Unauthorized");
                return;
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Connection connection = new Connection(out);
            connections.add(connection);
            try {
                connection.read(new DataInputStream(in));
            } finally {
                connections.remove(connection);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // The connection ends
        }
    }

    /** Reads the request line and headers (names in lower case) up to the blank line; null when the stream ends first. */
    private static String readHead(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (head.size() < 16384) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
            byte[] bytes = head.toByteArray();
            int n = bytes.length;
            if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') {
                String[] lines = new String(bytes, StandardCharsets.ISO_8859_1).split("\r\n");
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                }
                return lines[0];
            }
        }
        return null;
    }

    private static void refuse(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private final class Connection {
        private final OutputStream out;

        Connection(OutputStream out) {
            this.out = out;
        }

        /** Frames from the client (always masked): text messages (maybe in fragments) are answered, pings ponged, a close echoed. */
        void read(DataInputStream in) throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int first = in.read();
                if (first < 0) return;
                int second = in.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = in.readLong();
                if ((second & 0x80) == 0) {
                    close(1002, "Frames from a client must be masked");
                    return;
                }
                if (length < 0 || message.size() + length > MAX_MESSAGE) {
                    close(1009, "Message too big");
                    return;
                }
                byte[] mask = new byte[4];
                in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
                int opcode = first & 0x0F;
                if (opcode == 0x0 || opcode == TEXT) {
                    if (opcode == TEXT) message.reset();
                    message.write(payload);
                    if ((first & 0x80) != 0) {
                        handle(new String(message.toByteArray(), StandardCharsets.UTF_8));
                        message.reset();
                    }
                } else if (opcode == CLOSE) {
                    send(CLOSE, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                    return;
                } else if (opcode == PING) {
                    send(PONG, payload);
                } else if (opcode != PONG) {
                    close(1003, "Only text messages are understood");
                    return;
                }
            }
        }

        synchronized void send(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xFF);
            } else {
                frame.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) payload.length >> shift) & 0xFF);
            }
            frame.write(payload);
            out.write(frame.toByteArray());
            out.flush();
        }

        void close(int code, String reason) throws IOException {
            byte[] text = reason.getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[2 + text.length];
            payload[0] = (byte) (code >> 8);
            payload[1] = (byte) code;
            System.arraycopy(text, 0, payload, 2, text.length);
            send(CLOSE, payload);
        }

        /** Answers one JSON-RPC request (a notification from the client runs without an answer). */
        private void handle(String text) throws IOException {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("jsonrpc", "2.0");
            response.put("id", null);
            boolean answer = true;
            try {
                Object parsed;
                try {
                    parsed = Json.parse(text);
                } catch (RuntimeException e) {
                    throw new RpcError(-32700, "Parse error");
                }
                if (!(parsed instanceof Map) || !(((Map<?, ?>) parsed).get("method") instanceof String)) throw new RpcError(-32600, "Invalid Request");
                Map<?, ?> request = (Map<?, ?>) parsed;
                answer = request.containsKey("id");
                response.put("id", request.get("id"));
                String method = (String) request.get("method");
                Object params = request.get("params");
                response.put("result", server.call(() -> call(method, params)));
            } catch (RpcError e) {
                response.put("error", error(e.code, e.getMessage()));
            } catch (Exception e) {
                response.put("error", error(-32603, "Internal error: " + e));
            }
            if (answer) send(TEXT, Json.write(response).getBytes(StandardCharsets.UTF_8));
        }
    }

    // --- Methods, run on the server thread ---

    private Object call(String method, Object params) throws RpcError {
        PlayerList players = server.players;
        switch (method) {
            case "minecraft:players": {
                List<Object> online = new ArrayList<>();
                for (PlayerList.Player player : players.online()) online.add(player.toJson());
                return online;
            }
            case "minecraft:players/kick": {
                List<Object> kicked = new ArrayList<>();
                for (Map<?, ?> kick : items(params)) {
                    PlayerList.Profile profile = profile(kick.get("player"));
                    PlayerList.Player player = profile != null ? players.find(profile.uuid) : null;
                    if (player == null) continue;
                    Object message = kick.get("message");
                    Object literal = message instanceof Map ? ((Map<?, ?>) message).get("literal") : null;
                    players.disconnect(player, literal instanceof String ? (String) literal : "Kicked by an operator");
                    kicked.add(player.toJson());
                }
                return kicked;
            }
            case "minecraft:operators":
                return players.operators();
            case "minecraft:operators/add":
                for (Map<?, ?> operator : items(params)) {
                    PlayerList.Profile profile = profile(operator.get("player"));
                    Object level = operator.get("permissionLevel");
                    if (profile != null) players.op(profile, level instanceof Number ? ((Number) level).intValue() : players.opLevel,
                            Boolean.TRUE.equals(operator.get("bypassesPlayerLimit")));
                }
                return players.operators();
            case "minecraft:operators/remove":
                for (Map<?, ?> player : items(params)) {
                    PlayerList.Profile profile = profile(player);
                    if (profile != null) players.deop(profile);
                }
                return players.operators();
            case "minecraft:bans":
                return players.bans();
            case "minecraft:bans/add":
                for (Map<?, ?> ban : items(params)) {
                    PlayerList.Profile profile = profile(ban.get("player"));
                    Object source = ban.get("source");
                    if (profile != null) players.ban(profile, text(ban.get("reason")), source instanceof String ? (String) source : "Management server",
                            text(ban.get("expires")));
                }
                return players.bans();
            case "minecraft:bans/remove":
                for (Map<?, ?> player : items(params)) {
                    PlayerList.Profile profile = profile(player);
                    if (profile != null) players.pardon(profile);
                }
                return players.bans();
            // Any other method, such as minecraft:allowlist or minecraft:server/stop, ends here
            // with -32601 in this stub, while the real server answers those.
            default:
                throw new RpcError(-32601, "Method not found: " + method);
        }
    }

    /** The one list a method takes, by position ({@code [[…]]}) or by name ({@code {"name": […]}}), of objects. */
    private static List<Map<?, ?>> items(Object params) throws RpcError {
        Object list = params instanceof List && ((List<?>) params).size() == 1 ? ((List<?>) params).get(0)
                : params instanceof Map && ((Map<?, ?>) params).size() == 1 ? ((Map<?, ?>) params).values().iterator().next() : null;
        if (!(list instanceof List)) throw new RpcError(-32602, "Invalid params");
        List<Map<?, ?>> items = new ArrayList<>();
        for (Object item : (List<?>) list) {
            if (!(item instanceof Map)) throw new RpcError(-32602, "Invalid params");
            items.add((Map<?, ?>) item);
        }
        return items;
    }

    /** The player a reference {id, name} names, as the server knows it. */
    private PlayerList.Profile profile(Object reference) {
        if (!(reference instanceof Map)) return null;
        Map<?, ?> player = (Map<?, ?>) reference;
        return server.players.profile(text(player.get("id")), text(player.get("name")));
    }

    private static String text(Object value) {
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    private static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
