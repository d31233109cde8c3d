/*
 * Declares asynchronous player moderation on a backend: listing online players, kicking, banning,
 * unbanning and changing operator status. Every action is keyed by the player's UUID.
 */
package beldavex.rebase.backend.feature;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;

public interface PlayerManagementFeature extends BackendFeature {
    CompletableFuture<List<SimplePlayer>> getOnlinePlayers();

    CompletableFuture<Void> kick(UUID playerUuid, String reason);

    /**
     * The permanent flag selects between a permanent ban and a non-permanent one.
     */
    CompletableFuture<Void> ban(UUID playerUuid, String reason, boolean permanent);

    CompletableFuture<Void> unban(UUID playerUuid);

    CompletableFuture<Void> setOp(UUID playerUuid, boolean isOp);

    record SimplePlayer(UUID uuid, String name) {}
}
