/*
 * Implements IMSMPApi over one WebSocket at a time. connect replaces any earlier socket, and call
 * sends numbered JSON-RPC requests and keeps each one's future in pending under its id.
 * handleMessage completes those futures from responses, or routes id-less notifications to the two
 * listeners. The volatile socket field is the state every method checks: closing or replacing it
 * fails whatever is still pending, and an unanswered request times out on its own. Player-related
 * notifications trigger a fresh getPlayers, which combines the players and operators queries.
 */
package beldavex.rebase.msmp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import beldavex.rebase.msmp.dto.Player;
import beldavex.rescreen.debug.DebugManager;

/**
 * MSMP client: JSON-RPC 2.0 over a WebSocket, authenticated with {@code Authorization: Bearer <secret>}.
 * Methods (positional params): {@code minecraft:players}, {@code minecraft:operators},
 * {@code minecraft:players/kick [[{player, message{literal}}]]}, {@code minecraft:bans/add [[{player, reason, expires}]]},
 * {@code minecraft:bans/remove [[player]]}, {@code minecraft:operators/add [[{player, permissionLevel,
 * bypassesPlayerLimit}]]}, {@code minecraft:operators/remove [[player]]}; a player is {@code {id, name}}.
 * The server pushes {@code minecraft:notification/server/(started|stopping|saving|saved)} and
 * {@code minecraft:notification/(players/joined|players/left|operators/added|operators/removed)} to every client.
 */
public class MSMPClient implements IMSMPApi {
    /**
     * connect completes with false if neither open nor close has happened within 10 seconds.
     */
    private static final long CONNECT_TIMEOUT_MS = 10_000;
    /**
     * A request with no response within 15 seconds fails with a TimeoutException through
     * orTimeout.
     */
    private static final long REQUEST_TIMEOUT_MS = 15_000;
    private static final String NOTIFICATION_PREFIX = "minecraft:notification/";

    /**
     * Atomic, so concurrent callers always get distinct ids, starting at 1.
     */
    private final AtomicLong nextId = new AtomicLong(1);
    /**
     * Entries leave on a response, a send failure, a timeout or a close, whichever comes first.
     */
    private final Map<Long, CompletableFuture<JsonElement>> pending = new ConcurrentHashMap<>();
    /**
     * The current connection, or null after close. onClose compares against it to tell the live
     * client from a replaced one.
     */
    private volatile WebSocketClient socket;
    /**
     * Each listener field holds at most one listener. Readers copy it to a local before use, so a
     * concurrent replacement cannot change it between the null check and the call.
     */
    private volatile Consumer<String> lifecycleListener;
    private volatile Consumer<List<Player>> playersListener;
    private volatile String contextId = "MSMP";

    /** The id (an instance id) that log entries of this connection are recorded under. */
    public void setContextId(String contextId) {
        // A null or blank id is ignored and the previous one kept.
        if (contextId != null && !contextId.isBlank()) this.contextId = contextId;
    }

    @Override
    public CompletableFuture<Boolean> connect(String wsUrl, int port, String token) {
        // Dropping the old connection first fails its pending requests, so no request waits on a
        // socket that is no longer current.
        close();
        CompletableFuture<Boolean> opened = new CompletableFuture<>();
        URI uri;
        try {
            uri = URI.create(wsUrl + ":" + port);
        } catch (IllegalArgumentException e) {
            return CompletableFuture.failedFuture(e);
        }
        // Without a token, no Authorization header is sent at all.
        Map<String, String> headers = token == null || token.isBlank() ? Map.of() : Map.of("Authorization", "Bearer " + token);
        WebSocketClient client = new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                opened.complete(true);
            }

            @Override
            public void onMessage(String message) {
                handleMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Only the first completion counts: closing before open resolves connect with
                // false, and after open this call has no effect.
                opened.complete(false);
                log("Closed (" + code + (reason == null || reason.isBlank() ? "" : ", " + reason) + ")");
                // A replaced connection must not fail the requests of its successor.
                if (socket == this) failPending(new IOException("MSMP connection closed"));
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged. Failing pending requests is left to onClose.
                log("Error: " + e.getMessage());
            }
        };
        // The library's ping-based check for a dead connection, in seconds.
        client.setConnectionLostTimeout(30);
        // Assigned before connecting, so onClose already sees this client as the current one.
        socket = client;
        client.connect();
        return opened.completeOnTimeout(false, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS).thenApply(success -> {
            // A refused or timed-out attempt is closed, so a late open cannot leave a stray
            // connection.
            if (!success) client.close();
            return success;
        });
    }

    @Override
    public boolean isConnected() {
        WebSocketClient client = socket;
        return client != null && client.isOpen();
    }

    @Override
    public void close() {
        WebSocketClient client = socket;
        // Cleared before closing, so the client's own onClose skips failPending; the call below
        // does it instead.
        socket = null;
        if (client != null) client.close();
        failPending(new IOException("MSMP connection closed"));
    }

    @Override
    public CompletableFuture<List<Player>> getPlayers() {
        // If the operators query fails, an empty set is used: the player list still loads, with
        // nobody marked as operator.
        CompletableFuture<Set<String>> operatorIds = call("minecraft:operators", new JsonArray())
                .thenApply(result -> {
                    Set<String> ids = new HashSet<>();
                    if (result != null && result.isJsonArray()) {
                        for (JsonElement op : result.getAsJsonArray()) {
                            JsonObject player = op.isJsonObject() && op.getAsJsonObject().get("player") instanceof JsonObject p ? p : null;
                            String id = player != null ? string(player, "id") : null;
                            // Lowercased to match UUID.toString, which is lowercase. An id "ABCD…"
                            // therefore still matches the player's parsed UUID.
                            if (id != null) ids.add(id.toLowerCase());
                        }
                    }
                    return ids;
                })
                .exceptionally(ex -> Set.of());
        // Waits for both queries. Only a failure of the players query fails the result.
        return call("minecraft:players", new JsonArray()).thenCombine(operatorIds, (result, ops) -> {
            List<Player> players = new ArrayList<>();
            if (result != null && result.isJsonArray()) {
                for (JsonElement element : result.getAsJsonArray()) {
                    if (!element.isJsonObject()) continue;
                    Player player = toPlayer(element.getAsJsonObject());
                    // A player whose id did not parse as a UUID is never marked as operator.
                    player.isOperator = player.uuid != null && ops.contains(player.uuid.toString());
                    players.add(player);
                }
            }
            return players;
        });
    }

    /** Replaces the lifecycle listener. */
    @Override
    public void subscribeToLifecycle(Consumer<String> listener) {
        // Passing null stops lifecycle events, because handleNotification skips a null listener.
        this.lifecycleListener = listener;
    }

    /** Replaces the player-list listener. */
    @Override
    public void subscribeToPlayers(Consumer<List<Player>> listener) {
        this.playersListener = listener;
    }

    @Override
    public CompletableFuture<List<Player>> kickPlayer(String uuid, String reason) {
        JsonObject kick = new JsonObject();
        kick.add("player", playerRef(uuid, null));
        // A blank reason omits the message object entirely.
        if (reason != null && !reason.isBlank()) {
            JsonObject message = new JsonObject();
            message.addProperty("literal", reason);
            kick.add("message", message);
        }
        return call("minecraft:players/kick", listParam(kick)).thenApply(result -> {
            List<Player> kicked = new ArrayList<>();
            if (result != null && result.isJsonArray()) {
                result.getAsJsonArray().forEach(p -> {
                    if (p.isJsonObject()) kicked.add(toPlayer(p.getAsJsonObject()));
                });
            }
            return kicked;
        });
    }

    @Override
    public CompletableFuture<Void> banPlayer(String uuid, String name, String reason, String expires) {
        JsonObject ban = new JsonObject();
        ban.add("player", playerRef(uuid, name));
        if (reason != null && !reason.isBlank()) ban.addProperty("reason", reason);
        // A blank expires is omitted, like a null one.
        if (expires != null && !expires.isBlank()) ban.addProperty("expires", expires);
        return call("minecraft:bans/add", listParam(ban)).thenApply(result -> null);
    }

    @Override
    public CompletableFuture<Void> unbanPlayer(String uuid) {
        return call("minecraft:bans/remove", listParam(playerRef(uuid, null))).thenApply(result -> null);
    }

    @Override
    public CompletableFuture<Void> opPlayer(String uuid, int permissionLevel) {
        JsonObject operator = new JsonObject();
        operator.add("player", playerRef(uuid, null));
        operator.addProperty("permissionLevel", permissionLevel);
        // Operators added here never bypass the player limit.
        operator.addProperty("bypassesPlayerLimit", false);
        return call("minecraft:operators/add", listParam(operator)).thenApply(result -> null);
    }

    @Override
    public CompletableFuture<Void> deopPlayer(String uuid) {
        return call("minecraft:operators/remove", listParam(playerRef(uuid, null))).thenApply(result -> null);
    }

    private CompletableFuture<JsonElement> call(String method, JsonArray params) {
        WebSocketClient client = socket;
        // Fails at once, without using an id or a pending entry.
        if (client == null || !client.isOpen()) {
            return CompletableFuture.failedFuture(new IOException("MSMP is not connected"));
        }
        long id = nextId.getAndIncrement();
        JsonObject request = new JsonObject();
        request.addProperty("jsonrpc", "2.0");
        request.addProperty("id", id);
        request.addProperty("method", method);
        request.add("params", params);
        CompletableFuture<JsonElement> response = new CompletableFuture<>();
        // Registered before sending, so even an immediate response finds its future.
        pending.put(id, response);
        try {
            client.send(request.toString());
        } catch (RuntimeException e) {
            // A send failure removes the entry here, so it does not wait for the timeout.
            pending.remove(id);
            return CompletableFuture.failedFuture(new IOException("MSMP send failed: " + e.getMessage(), e));
        }
        // Removal happens on every outcome, which covers timeouts. After a response the entry is
        // already gone, and this removal does nothing.
        return response.orTimeout(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .whenComplete((result, error) -> pending.remove(id));
    }

    private void handleMessage(String message) {
        JsonObject json;
        try {
            JsonElement parsed = JsonParser.parseString(message);
            // Anything other than a JSON object, such as a batch array, is ignored.
            if (!parsed.isJsonObject()) return;
            json = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            log("Unreadable message: " + e.getMessage());
            return;
        }
        // A method without an id is a server notification, not a response.
        if (json.has("method") && !json.has("id")) {
            handleNotification(string(json, "method"));
            return;
        }
        JsonElement idElement = json.get("id");
        // Only numeric ids can match, since call only sends numbers.
        if (idElement == null || !idElement.isJsonPrimitive() || !idElement.getAsJsonPrimitive().isNumber()) return;
        // Returns null for unknown ids or for requests that have already timed out, and such
        // responses are dropped.
        CompletableFuture<JsonElement> response = pending.remove(idElement.getAsLong());
        if (response == null) return;
        // An error object takes priority over any result.
        if (json.get("error") instanceof JsonObject error) {
            response.completeExceptionally(new IOException("MSMP error " + string(error, "code") + ": " + string(error, "message")));
        } else {
            // A missing result completes with null, which every caller checks for.
            response.complete(json.get("result"));
        }
    }

    private void handleNotification(String method) {
        if (method == null || !method.startsWith(NOTIFICATION_PREFIX)) return;
        // "minecraft:notification/server/saved" gives "server/saved", and the lifecycle listener
        // receives "saved".
        String event = method.substring(NOTIFICATION_PREFIX.length());
        switch (event) {
            case "server/started", "server/stopping", "server/saving", "server/saved" -> {
                Consumer<String> listener = lifecycleListener;
                if (listener != null) listener.accept(event.substring("server/".length()));
            }
            case "players/joined", "players/left", "operators/added", "operators/removed" -> {
                Consumer<List<Player>> listener = playersListener;
                if (listener != null) {
                    // Each such event triggers a full refresh. A failed refresh is logged, and the
                    // listener is not called.
                    getPlayers().thenAccept(listener).exceptionally(ex -> {
                        log("Player refresh failed: " + ex.getMessage());
                        return null;
                    });
                }
            }
            // Other notifications are ignored.
            default -> {
            }
        }
    }

    private void failPending(Throwable error) {
        // Iterates over a copy of the keys. Each entry is removed before it is failed, and a null
        // means another thread already took it.
        for (Long id : List.copyOf(pending.keySet())) {
            CompletableFuture<JsonElement> response = pending.remove(id);
            if (response != null) response.completeExceptionally(error);
        }
    }

    private static Player toPlayer(JsonObject json) {
        Player player = new Player();
        player.name = string(json, "name");
        String id = string(json, "id");
        if (id != null) {
            try {
                player.uuid = UUID.fromString(id);
            } catch (IllegalArgumentException ignored) {
                // Not a UUID: the player stays without one.
            }
        }
        return player;
    }

    private static JsonObject playerRef(String uuid, String name) {
        JsonObject player = new JsonObject();
        // Blank fields are left out, so playerRef(null, null) yields {}.
        if (uuid != null && !uuid.isBlank()) player.addProperty("id", uuid);
        if (name != null && !name.isBlank()) player.addProperty("name", name);
        return player;
    }

    /** Positional params holding one list: {@code [[item]]}. */
    private static JsonArray listParam(JsonElement item) {
        JsonArray list = new JsonArray();
        list.add(item);
        JsonArray params = new JsonArray();
        params.add(list);
        return params;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // Primitives come back as text, so a numeric error code 5 becomes "5". Objects, arrays and
        // missing keys give null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private void log(String message) {
        // Recorded under contextId, or under "MSMP" until one is set.
        DebugManager.getInstance().recordEvent(contextId, "Connection", "MSMP", message);
    }
}
