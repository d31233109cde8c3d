/*
 * Declares the asynchronous backup operations a backend can offer. These cover listing, creating,
 * deleting, restoring and lock-toggling backups and fetching a download link. Each backup is
 * addressed by a UUID string, and each result arrives through a CompletableFuture.
 */
package beldavex.rebase.backend.feature;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.beldavex.api.models.ServerModels;

public interface BackupFeature extends BackendFeature {
    CompletableFuture<List<ServerModels.Backup>> getBackups();

    CompletableFuture<ServerModels.Backup> createBackup(String name, List<String> ignored, boolean isLocked);

    CompletableFuture<Void> deleteBackup(String backupUuid);

    CompletableFuture<String> getDownloadUrl(String backupUuid);

    CompletableFuture<Void> restoreBackup(String backupUuid, boolean truncateDirectory);

    /**
     * Completes with a backup model rather than Void, so callers get the backup's state after the
     * toggle.
     */
    CompletableFuture<ServerModels.Backup> toggleBackupLock(String backupUuid);
}
