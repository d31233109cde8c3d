/*
 * Declares modpack handling on a backend: reading the installed modpack, checking for a newer
 * online version, and installing or updating one. Progress is reported through a callback taking
 * two Long values.
 */
package beldavex.rebase.backend.feature;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.resource.provider.OnlineResourceVersion;

public interface ModpackManagementFeature extends BackendFeature {
    /**
     * An empty Optional, not null, signals that no installed modpack info is available.
     */
    CompletableFuture<Optional<ModpackInfo>> getInstalledModpackInfo();

    CompletableFuture<Optional<OnlineResourceVersion>> checkForModpackUpdates();

    CompletableFuture<Void> installModpack(
            String projectId,
            OnlineResourceVersion version,
            String targetPath,
            BiConsumer<Long, Long> onProgress
    );

    CompletableFuture<Void> updateModpack(
            String projectId,
            String newVersion,
            BiConsumer<Long, Long> onProgress
    );

    /**
     * Identifies an installed modpack by provider and project, keeping both a version id and a
     * version number as strings.
     */
    record ModpackInfo(
            String provider,
            String projectId,
            String versionId,
            String versionNumber
    ) {
    }
}
