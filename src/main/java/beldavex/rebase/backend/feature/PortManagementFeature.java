/*
 * Declares asynchronous management of a server's network allocations: listing, creating, updating
 * and deleting them. Updates change an allocation's notes and primary flag, and allocations are
 * addressed by an Integer id.
 */
package beldavex.rebase.backend.feature;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.beldavex.api.models.ServerModels;

public interface PortManagementFeature extends BackendFeature {
    CompletableFuture<List<ServerModels.Allocation>> getAllocations();

    CompletableFuture<ServerModels.Allocation> createAllocation();

    CompletableFuture<ServerModels.Allocation> updateAllocation(Integer id, String notes, boolean isPrimary);

    CompletableFuture<Void> deleteAllocation(Integer id);
}
