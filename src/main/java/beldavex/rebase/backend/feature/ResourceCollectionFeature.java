/*
 * Plans and applies a resource collection against an instance in two steps. planCollection gives
 * each collection entry a status and, where found, a version. applyCollection installs the
 * collection while reporting progress through a consumer. The plan record sums statuses into
 * installable and blocked counts. The apply result carries installed, skipped and failed counts
 * plus failure messages.
 */
package beldavex.rebase.backend.feature;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.preset.ResourceCollectionEntry;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.resource.provider.OnlineResourceVersion;

public interface ResourceCollectionFeature extends BackendFeature {
    CompletableFuture<ResourceCollectionPlan> planCollection(Instance instance, ResourceList collection);

    CompletableFuture<ResourceCollectionApplyResult> applyCollection(
            Instance instance,
            ResourceList collection,
            Consumer<ResourceCollectionProgress> onProgress
    );

    record ResourceCollectionPlan(
            ResourceList collection,
            List<ResourceCollectionPlanEntry> entries
    ) {
        /**
         * Counts READY and INSTALLED entries, so already-installed ones still count as
         * installable. For example, statuses READY, INSTALLED and FAILED give 2.
         */
        public long installableCount() {
            return entries.stream()
                    .filter(entry -> entry.status == ResourceCollectionPlanStatus.READY
                            || entry.status == ResourceCollectionPlanStatus.INSTALLED)
                    .count();
        }

        /**
         * Counts NO_PROVIDER, NO_COMPATIBLE_VERSION and DISABLED entries. FAILED entries fall into
         * neither count, so installableCount plus blockedCount can be less than the number of
         * entries.
         */
        public long blockedCount() {
            return entries.stream()
                    .filter(entry -> entry.status == ResourceCollectionPlanStatus.NO_PROVIDER
                            || entry.status == ResourceCollectionPlanStatus.NO_COMPATIBLE_VERSION
                            || entry.status == ResourceCollectionPlanStatus.DISABLED)
                    .count();
        }
    }

    record ResourceCollectionPlanEntry(
            ResourceCollectionEntry entry,
            OnlineResourceVersion version,
            ResourceCollectionPlanStatus status,
            String message
    ) {
    }

    enum ResourceCollectionPlanStatus {
        READY,
        INSTALLED,
        DISABLED,
        NO_PROVIDER,
        NO_COMPATIBLE_VERSION,
        FAILED
    }

    /**
     * Reports that completed of total items are done, with displayName naming the current item;
     * for example, 3 and 10 means three of ten.
     */
    record ResourceCollectionProgress(
            String displayName,
            int completed,
            int total
    ) {
    }

    record ResourceCollectionApplyResult(
            int installedCount,
            int skippedCount,
            int failedCount,
            List<String> failures
    ) {
    }
}
