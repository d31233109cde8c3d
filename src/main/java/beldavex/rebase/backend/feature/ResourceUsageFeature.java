/*
 * Declares an asynchronous snapshot of a server's resources: memory and its limit, CPU percent,
 * uptime, disk use, and network bytes received and sent.
 */
package beldavex.rebase.backend.feature;

import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;

public interface ResourceUsageFeature extends BackendFeature {
    CompletableFuture<ResourceUsage> getResources();

    record ResourceUsage(
            long memoryBytes, 
            double cpuPercent, 
            long memoryLimitBytes, 
            long uptimeMs, 
            long diskBytes,
            long networkRxBytes,
            long networkTxBytes
    ) {}
}
