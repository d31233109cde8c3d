/*
 * Plans and applies a resource collection against an instance. Planning resolves each collection
 * entry concurrently through its named provider. The result is a status and, for READY entries, a
 * concrete online version. Applying reuses that plan and installs the READY entries one after
 * another through ResourceInstallationService. It records hash metadata, reports progress and
 * counts installed, skipped and failed entries. The counters and failure list are created per
 * apply call and threaded through the sequential chain.
 */
package beldavex.rebase.service;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.feature.ResourceCollectionFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.preset.ResourceCollectionEntry;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.resource.ResourceMetadata;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.util.FileUtils;
import beldavex.rebase.util.RebaseLogger;

public class DefaultResourceCollectionFeature implements ResourceCollectionFeature {
    /**
     * Every entry's planning future starts at once; allOf only gates completion, and the joined
     * list keeps the collection's entry order, so the i-th plan entry belongs to the i-th
     * collection entry.
     */
    @Override
    public CompletableFuture<ResourceCollectionPlan> planCollection(Instance instance, ResourceList collection) {
        List<ResourceCollectionEntry> entries = collection.getEntries();
        List<CompletableFuture<ResourceCollectionPlanEntry>> futures = entries.stream()
                .map(entry -> planEntry(instance, entry))
                .toList();

        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(v -> new ResourceCollectionPlan(
                        collection,
                        futures.stream().map(CompletableFuture::join).toList()
                ));
    }

    /**
     * Only READY plan entries are installed; DISABLED, NO_PROVIDER, NO_COMPATIBLE_VERSION and
     * FAILED entries are never attempted and end up in the skipped count.
     */
    @Override
    public CompletableFuture<ResourceCollectionApplyResult> applyCollection(Instance instance,
                                                                            ResourceList collection,
                                                                            Consumer<ResourceCollectionProgress> progressCallback) {
        return planCollection(instance, collection).thenCompose(plan -> {
            List<ResourceCollectionPlanEntry> installable = plan.entries().stream()
                    .filter(entry -> entry.status() == ResourceCollectionPlanStatus.READY)
                    .toList();

            AtomicInteger completed = new AtomicInteger();
            AtomicInteger installed = new AtomicInteger();
            AtomicInteger failed = new AtomicInteger();
            List<String> failures = new ArrayList<>();

            // Each install is attached with thenCompose to the previous stage, so entries install
            // strictly in sequence; exceptionally recovers a failure to null so later entries
            // still run, and because it sits after thenRun a failed install never increments
            // installed.
            CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
            for (ResourceCollectionPlanEntry planEntry : installable) {
                chain = chain.thenCompose(v -> installPlannedEntry(instance, planEntry, progressCallback, completed, installable.size())
                        .thenRun(installed::incrementAndGet)
                        .exceptionally(ex -> {
                            failed.incrementAndGet();
                            failures.add(planEntry.entry().displayName + ": " + ex.getMessage());
                            RebaseLogger.log("Failed to install collection resource " + planEntry.entry().projectId + ": " + ex.getMessage());
                            return null;
                        }));
            }

            return chain.thenApply(v -> {
                // Skipped is every plan entry that neither installed nor failed: for 5 entries
                // with 3 READY, of which 2 install and 1 fails, skipped = 5 - 2 - 1 = 2.
                int skipped = plan.entries().size() - installed.get() - failed.get();
                // The instance's resource cache is invalidated once, after every install has
                // settled, rather than per entry.
                Rebase.get().getResourceManager().invalidateCache(instance);
                return new ResourceCollectionApplyResult(installed.get(), skipped, failed.get(), failures);
            });
        });
    }

    /**
     * Provider errors never make this future fail: they become a FAILED plan entry carrying the
     * exception message. A null entry counts as disabled and the plan entry then holds a null
     * entry reference.
     */
    private CompletableFuture<ResourceCollectionPlanEntry> planEntry(Instance instance, ResourceCollectionEntry entry) {
        if (entry == null || !entry.enabled) {
            return CompletableFuture.completedFuture(new ResourceCollectionPlanEntry(entry, null, ResourceCollectionPlanStatus.DISABLED, "Disabled"));
        }
        IResourceProvider provider = Rebase.get().getResourceProvider(entry.providerName);
        if (provider == null) {
            return CompletableFuture.completedFuture(new ResourceCollectionPlanEntry(entry, null, ResourceCollectionPlanStatus.NO_PROVIDER, "Provider Missing"));
        }

        // Pinning takes effect only with a non-blank preferred version id; a PINNED entry without
        // one falls through to the latest-compatible lookup below.
        if (entry.versionPolicy == ResourceCollectionEntry.VersionPolicy.PINNED
                && entry.preferredVersionId != null
                && !entry.preferredVersionId.isBlank()) {
            return provider.getResourceVersion(entry.preferredVersionId)
                    .thenApply(version -> version != null
                            ? new ResourceCollectionPlanEntry(entry, version, ResourceCollectionPlanStatus.READY, "Pinned")
                            : new ResourceCollectionPlanEntry(entry, null, ResourceCollectionPlanStatus.NO_COMPATIBLE_VERSION, "Version Missing"))
                    .exceptionally(ex -> new ResourceCollectionPlanEntry(entry, null, ResourceCollectionPlanStatus.FAILED, ex.getMessage()));
        }

        // The MOD default applies only to this compatibility lookup; installPlannedEntry still
        // passes the entry's own, possibly null, resource type.
        ResourceType type = entry.resourceType != null ? entry.resourceType : ResourceType.MOD;
        return provider.getLatestCompatibleVersion(entry.projectId, instance, type)
                .thenApply(version -> version.<ResourceCollectionPlanEntry>map(
                        onlineResourceVersion -> new ResourceCollectionPlanEntry(entry, onlineResourceVersion, ResourceCollectionPlanStatus.READY, "Compatible")
                ).orElseGet(() -> new ResourceCollectionPlanEntry(entry, null, ResourceCollectionPlanStatus.NO_COMPATIBLE_VERSION, "No Compatible Version")))
                .exceptionally(ex -> new ResourceCollectionPlanEntry(entry, null, ResourceCollectionPlanStatus.FAILED, ex.getMessage()));
    }

    /**
     * The provider is looked up again by name because the plan entry keeps only the version; if it
     * is gone by now the install fails and applyCollection counts the entry as failed.
     */
    private CompletableFuture<Void> installPlannedEntry(Instance instance,
                                                        ResourceCollectionPlanEntry planEntry,
                                                        Consumer<ResourceCollectionProgress> progressCallback,
                                                        AtomicInteger completed,
                                                        int total) {
        ResourceCollectionEntry entry = planEntry.entry();
        OnlineResourceVersion version = planEntry.version();
        IResourceProvider provider = Rebase.get().getResourceProvider(entry.providerName);
        if (provider == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Provider Missing"));
        }

        String displayName = entry.displayName == null || entry.displayName.isBlank()
                ? entry.projectId
                : entry.displayName;

        // Progress is reported before the download with the count so far and after success with
        // the incremented count: with total 3 the first entry gives (name, 0, 3) then (name, 1,
        // 3). A failed entry never increments completed, so the last report can stay below total.
        if (progressCallback != null) {
            progressCallback.accept(new ResourceCollectionProgress(displayName, completed.get(), total));
        }

        return ResourceInstallationService.getInstance()
                .installResource(instance, provider, version, null, entry.resourceType, displayName)
                .thenRun(() -> {
                    // The primary file is hashed at the path built from the entry's resource type,
                    // and metadata is stored under that SHA-1 with the collection entry's project
                    // id; nothing is stored when there is no primary file or the hash is null or
                    // blank.
                    ResourceInstallationService service = ResourceInstallationService.getInstance();
                    OnlineResourceVersion.VersionFile file = service.selectPrimaryFile(version);
                    if (file != null) {
                        Path destination = service.resolveDestinationPath(instance, entry.resourceType)
                                .resolve(file.filename);
                        String hash = FileUtils.calculateSHA1(destination);
                        if (hash != null && !hash.isBlank()) {
                            Rebase.get().getResourceMetadataManager().put(hash, new ResourceMetadata(
                                    provider.getName(),
                                    entry.projectId,
                                    version.id,
                                    version.versionNumber
                            ));
                        }
                    }

                    int current = completed.incrementAndGet();
                    if (progressCallback != null) {
                        progressCallback.accept(new ResourceCollectionProgress(displayName, current, total));
                    }
                });
    }
}
