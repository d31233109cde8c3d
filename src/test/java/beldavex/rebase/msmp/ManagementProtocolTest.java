/*
 * Starts a StandInServer in a temporary folder with the management server enabled, TLS off and a
 * fixed secret, then finds its port in the console output. The JSON-RPC-over-WebSocket protocol is
 * tested at three levels: raw sockets for the upgrade and framing rules, a Java-WebSocket client
 * for pings, fragments, long messages and errors, and the program's MSMPClient and MSMPManager for
 * player actions and notifications. The local backend is registered once before all tests so that
 * an Instance can be built. Each server is closed through try-with-resources, and every test times
 * out after 60 seconds.
 */
package beldavex.rebase.msmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.Opcode;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.backend.BackendFactory;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.minecraft.StandInServer;
import beldavex.rebase.msmp.dto.Player;

/** The management protocol as the server stand-in speaks it, and the program's client and manager against it. */
@Timeout(60)
class ManagementProtocolTest {
    private static final String SECRET = "Zr7GJw0aQk2PbmX9sVtL4cY1hN8eUoD3iF6yA5Kx";
    /**
     * Passed to StandInServer.start; the same secret is later sent as the Bearer token.
     */
    private static final String PROPERTIES = "management-server-enabled=true\nmanagement-server-tls-enabled=false\n"
            + "management-server-secret=" + SECRET + "\n";
    /**
     * Group 1 captures the port digits.
     */
    private static final Pattern LISTENING = Pattern.compile("listening on localhost:(\\d+)");

    @BeforeAll
    static void localInstancesHaveTheirBackend() {
        // As the program's start registers it
        BackendFactory.register("LOCAL", LocalBackend::new);
    }

    /**
     * Takes the console line announcing the listener; a line ending in localhost:40123 gives
     * 40123.
     */
    private static int port(StandInServer server) {
        Matcher matcher = LISTENING.matcher(server.find("Json-RPC Management connection listening on"));
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    /**
     * A name-based UUID of "OfflinePlayer:" plus the name; the assertions below require the server
     * to report players under exactly these ids.
     */
    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls every 50 ms and fails the test once 10 seconds pass without the condition holding.
     */
    private static void eventually(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "not reached in time");
            Thread.sleep(50);
        }
    }

    /**
     * Sends a raw WebSocket upgrade request, with the Authorization header only when a secret is
     * given. It then reads byte by byte up to the blank line and returns the status line and
     * headers.
     */
    private static String upgrade(Socket socket, String secret) throws Exception {
        socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n"
                + (secret != null ? "Authorization: Bearer " + secret + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(in.read());
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    void theUpgradeNeedsTheSecretAndFramesFromTheClientMustBeMasked(@TempDir Path dir) throws Exception {
        try (StandInServer server = StandInServer.start(dir, PROPERTIES)) {
            int port = port(server);
            try (Socket socket = new Socket("localhost", port)) {
                // A wrong secret and a missing header must both be refused with 401.
                assertTrue(upgrade(socket, "wrong").startsWith("HTTP/1.1 401 "));
            }
            try (Socket socket = new Socket("localhost", port)) {
                assertTrue(upgrade(socket, null).startsWith("HTTP/1.1 401 "));
            }
            try (Socket socket = new Socket("localhost", port)) {
                String head = upgrade(socket, SECRET);
                assertTrue(head.startsWith("HTTP/1.1 101 "), head);
                // RFC 6455's example key and answer
                assertTrue(head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"), head);
                // One text frame with FIN set and the mask bit clear, carrying two bytes; an
                // unmasked frame from a client breaks the protocol.
                socket.getOutputStream().write(new byte[]{(byte) 0x81, 2, '{', '}'});
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The server must answer with a close frame (FIN plus opcode 8).
                assertEquals(0x88, in.readUnsignedByte());
                // The second byte is the close payload length, read directly because the server
                // sends the frame unmasked.
                byte[] close = new byte[in.readUnsignedByte()];
                in.readFully(close);
                // The first two payload bytes are the close code, big-endian; 1002 is protocol
                // error.
                assertEquals(1002, ((close[0] & 0xFF) << 8) | (close[1] & 0xFF));
            }
            // With a wrong secret, MSMPClient completes with false instead of failing.
            assertFalse(new MSMPClient().connect("ws://localhost", port, "wrong").get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void answersFragmentedAndLongMessagesPingsAndClose(@TempDir Path dir) throws Exception {
        try (StandInServer server = StandInServer.start(dir, PROPERTIES)) {
            BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();
            CompletableFuture<Void> pong = new CompletableFuture<>();
            CompletableFuture<Integer> closed = new CompletableFuture<>();
            // A plain client that sends the Bearer token, queues each parsed message, and
            // completes futures on pong and on close.
            WebSocketClient client = new WebSocketClient(URI.create("ws://localhost:" + port(server)), Map.of("Authorization", "Bearer " + SECRET)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String message) {
                    messages.add(JsonParser.parseString(message).getAsJsonObject());
                }

                @Override
                public void onWebsocketPong(WebSocket connection, Framedata frame) {
                    pong.complete(null);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    closed.complete(code);
                }

                @Override
                public void onError(Exception e) {
                }
            };
            assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
            client.sendPing();
            pong.get(5, TimeUnit.SECONDS);

            byte[] request = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"minecraft:players\",\"params\":[]}".getBytes(StandardCharsets.UTF_8);
            // The first 20 bytes go without FIN and the rest with it, so the server must join the
            // fragments before it can answer id 1 with an empty player list.
            client.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(request, 0, 20), false);
            client.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(request, 20, request.length - 20), true);
            JsonObject players = messages.poll(5, TimeUnit.SECONDS);
            assertEquals(1, players.get("id").getAsInt());
            assertEquals(new JsonArray(), players.get("result"));

            // Over 65535 bytes each way: the unknown method comes back in the error
            String method = "minecraft:" + "x".repeat(70_000);
            client.send("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"" + method + "\"}");
            JsonObject unknown = messages.poll(5, TimeUnit.SECONDS).getAsJsonObject("error");
            // -32601 is the JSON-RPC code for an unknown method, and the message must end with the
            // full 70,000-character name.
            assertEquals(-32601, unknown.get("code").getAsInt());
            assertTrue(unknown.get("message").getAsString().endsWith(method));

            client.send("{\"jsonrpc\":");
            // A cut-short request must yield the JSON-RPC parse error -32700.
            assertEquals(-32700, messages.poll(5, TimeUnit.SECONDS).getAsJsonObject("error").get("code").getAsInt());

            client.closeBlocking();
            // A client-initiated close must end with the normal code 1000.
            assertEquals(1000, closed.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void eachActionGoesThroughTheManagerToTheServer(@TempDir Path dir) throws Exception {
        try (StandInServer server = StandInServer.start(dir, PROPERTIES)) {
            // An instance on the temporary folder, from which the manager is obtained.
            Instance instance = new Instance("players", "1.21.9", dir.toString());
            MSMPManager manager = instance.getMSMPManager();
            // The port is any free one: the manager finds it in the console line, as the terminal hands it over
            manager.handleConsoleLine(server.find("Json-RPC Management connection listening on"));
            manager.connect();
            try {
                // Waits until the manager's isConnected field turns true.
                eventually(() -> manager.isConnected);
                InstanceApi.PlayersApi players = InstanceApi.of(instance).players();
                server.command("join Steve 1.5 64 -3.25");
                server.command("join Alex");
                // Waiting for Alex's join message makes sure both players are online before the
                // list is read.
                server.await("Alex joined the game");
                assertEquals(List.of(new InstanceApi.PlayersApi.PlayerInfo(offline("Steve"), "Steve", false, 0, null),
                        new InstanceApi.PlayersApi.PlayerInfo(offline("Alex"), "Alex", false, 0, null)), players.getOnline().get());

                players.setOp(offline("Steve"), true).get(10, TimeUnit.SECONDS);
                assertTrue(players.getOnline().get().getFirst().isOp());
                JsonObject op = JsonParser.parseString(Files.readString(dir.resolve("ops.json"))).getAsJsonArray().get(0).getAsJsonObject();
                assertEquals("Steve", op.get("name").getAsString());
                // Opping writes ops.json with level 4, and removing the op leaves an empty array.
                assertEquals(4, op.get("level").getAsInt());
                players.setOp(offline("Steve"), false).get(10, TimeUnit.SECONDS);
                assertEquals("[]", Files.readString(dir.resolve("ops.json")));

                players.kick(offline("Alex"), "See you").get(10, TimeUnit.SECONDS);
                // The kick reason shows in the server's disconnect line.
                server.await("Alex lost connection: See you");
                assertEquals(List.of("Steve"), players.getOnline().get().stream().map(InstanceApi.PlayersApi.PlayerInfo::name).toList());

                // The management protocol's player bans hold no address: an IP ban is no plain ban, and no console takes it here
                assertThrows(ExecutionException.class, () -> players.ban(offline("Steve"), "Griefing", true).get(10, TimeUnit.SECONDS));
                // The failed IP ban leaves Steve online.
                assertEquals(List.of("Steve"), players.getOnline().get().stream().map(InstanceApi.PlayersApi.PlayerInfo::name).toList());
                players.ban(offline("Steve"), "Griefing", false).get(10, TimeUnit.SECONDS);
                server.await("Steve lost connection: You are banned from this server.");
                // A plain ban records the uuid and reason, removes the player from the online
                // list, and refuses the next join.
                JsonObject ban = JsonParser.parseString(Files.readString(dir.resolve("banned-players.json"))).getAsJsonArray().get(0).getAsJsonObject();
                assertEquals(offline("Steve").toString(), ban.get("uuid").getAsString());
                assertEquals("Griefing", ban.get("reason").getAsString());
                assertEquals(List.of(), players.getOnline().get());
                server.command("join Steve");
                server.await("Disconnecting Steve");

                players.unban(offline("Steve")).get(10, TimeUnit.SECONDS);
                // Unbanning empties the file, and the next join succeeds.
                assertEquals("[]", Files.readString(dir.resolve("banned-players.json")));
                server.command("join Steve");
                server.await("Steve joined the game");
            } finally {
                // Disconnects the manager before the server closes, even when an assertion fails.
                manager.disconnect();
            }
        }
    }

    @Test
    void clientsAreToldOfPlayersAndOfTheServerStopping(@TempDir Path dir) throws Exception {
        try (StandInServer server = StandInServer.start(dir, PROPERTIES)) {
            MSMPClient client = new MSMPClient();
            assertTrue(client.connect("ws://localhost", port(server), SECRET).get(10, TimeUnit.SECONDS));
            BlockingQueue<List<Player>> lists = new LinkedBlockingQueue<>();
            BlockingQueue<String> lifecycle = new LinkedBlockingQueue<>();
            // Every player change delivers the whole current list to the players listener.
            client.subscribeToPlayers(lists::add);
            client.subscribeToLifecycle(lifecycle::add);

            server.command("join Steve");
            List<Player> joined = lists.poll(5, TimeUnit.SECONDS);
            assertEquals("Steve", joined.getFirst().name);
            assertEquals(offline("Steve"), joined.getFirst().uuid);
            server.command("op Steve");
            // Opping through the console sends a new list in which Steve is an operator; his
            // leaving sends an empty list.
            assertTrue(lists.poll(5, TimeUnit.SECONDS).getFirst().isOperator);
            server.command("leave Steve");
            assertEquals(List.of(), lists.poll(5, TimeUnit.SECONDS));

            server.command("stop");
            // A console stop must reach lifecycle subscribers as "stopping".
            assertEquals("stopping", lifecycle.poll(5, TimeUnit.SECONDS));
        }
    }
}
