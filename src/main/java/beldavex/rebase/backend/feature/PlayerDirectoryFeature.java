/*
 * Declares lookup of online players with operator status, ping and address alongside each player's
 * UUID and name.
 */
package beldavex.rebase.backend.feature;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;

public interface PlayerDirectoryFeature extends BackendFeature {
    CompletableFuture<List<DetailedPlayer>> getOnlinePlayersDetailed();

    record DetailedPlayer(UUID uuid, String name, boolean isOp, int ping, String address) {}
}
