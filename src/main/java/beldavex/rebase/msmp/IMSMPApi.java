package beldavex.rebase.msmp;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import beldavex.rebase.msmp.dto.Player;

/** The Minecraft Server Management Protocol (JSON-RPC 2.0 over WebSocket) as the manager uses it. */
public interface IMSMPApi {
    /** Connects to {@code wsUrl:port} (wsUrl = {@code ws://host} or {@code wss://host}); false when refused. */
    CompletableFuture<Boolean> connect(String wsUrl, int port, String token);

    /**
     * True only while the socket is open.
     */
    boolean isConnected();

    /**
     * Requests still waiting for an answer fail.
     */
    void close();

    /**
     * Each player's operator flag is filled in.
     */
    CompletableFuture<List<Player>> getPlayers();

    /** Receives "started", "stopping", "saving" and "saved". */
    void subscribeToLifecycle(Consumer<String> listener);

    /** Receives the full player list whenever a player joins or leaves or is opped or deopped. */
    void subscribeToPlayers(Consumer<List<Player>> listener);

    /** Completes with the players that were kicked. */
    CompletableFuture<List<Player>> kickPlayer(String uuid, String reason);

    /** {@code expires}: an ISO-8601 instant, or null for a permanent ban. */
    CompletableFuture<Void> banPlayer(String uuid, String name, String reason, String expires);

    CompletableFuture<Void> unbanPlayer(String uuid);

    /**
     * The level is sent unchecked.
     */
    CompletableFuture<Void> opPlayer(String uuid, int permissionLevel);

    CompletableFuture<Void> deopPlayer(String uuid);
}
