/*
 * Keeps a catalog of instance backups as a JSON list in backups.json under the launcher's backups
 * directory, and creates, downloads, restores, extends and deletes the archives it describes.
 * Non-SSH instances are zipped file by file into a local archive, while SSH instances are archived
 * on their remote host with tar and only the remote archive path is recorded. Additions, removals
 * and expiry extensions are each followed by saveBackups and notifyBackupListChanged, so the JSON
 * file and registered listeners follow the in-memory list. A one-thread daemon scheduler ticks
 * every minute, and queueAutoBackup uses the active-id set and the last-run map to start an auto
 * backup only when none is running for that instance and its interval has passed. Long operations
 * return CompletableFutures on the shared IO executor and report through optional status and
 * progress callbacks.
 */
package beldavex.rebase.backup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.util.ssh.SSHManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

public class BackupManager {
    /**
     * These two values serve as the storage type written into BackupInfo and as the backend type
     * names compared case-insensitively in supportsManagedBackups and isSshInstance.
     */
    private static final String LOCAL_STORAGE_TYPE = "LOCAL";
    private static final String SSH_STORAGE_TYPE = "SSH";
    private final Path backupsDir;
    private final Path backupsMetaFile;
    /**
     * A copy-on-write list lets the scheduler thread, IO executor threads and UI callers iterate
     * the catalog while another thread adds or removes entries, without
     * ConcurrentModificationException.
     */
    private final List<BackupInfo> backups = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final Set<Runnable> changeListeners = ConcurrentHashMap.newKeySet();
    /**
     * Ids of instances whose auto backup is in progress; queueAutoBackup relies on add returning
     * false as an atomic guard against starting a second one for the same instance.
     */
    private final Set<String> activeAutoBackupInstanceIds = ConcurrentHashMap.newKeySet();
    /**
     * Epoch millis at which the last auto backup for an instance was started. It is held in memory
     * only, so after a restart every enabled instance counts as due, and it is removed when a
     * backup fails so the next tick retries.
     */
    private final Map<String, Long> lastAutoBackupRunAtByInstance = new ConcurrentHashMap<>();
    /**
     * Start time of the auto backup currently running for an instance, read by
     * getAutoBackupStartedAt and cleared when that backup completes either way.
     */
    private final Map<String, Long> activeAutoBackupStartedAtByInstance = new ConcurrentHashMap<>();
    private final ScheduledExecutorService autoBackupScheduler;

    /**
     * Order matters here: the directory is created before the metadata is loaded and the scheduler
     * is started last, so the first tick, one minute later, already sees the persisted catalog. A
     * failure to create the directory is only printed, and later writes into it will fail on their
     * own.
     */
    public BackupManager(Path launcherDir) {
        this.backupsDir = launcherDir.resolve("backups");
        this.backupsMetaFile = backupsDir.resolve("backups.json");
        // The factory makes the single scheduler thread a named daemon, so it does not keep the
        // JVM alive on shutdown.
        this.autoBackupScheduler = Executors.newSingleThreadScheduledExecutor(new BackupThreadFactory());

        try {
            Files.createDirectories(backupsDir);
        } catch (IOException e) {
            System.err.println("Failed to create backup directories: " + e.getMessage());
        }

        loadBackups();
        startAutoBackupScheduler();
    }

    /**
     * Replaces the in-memory catalog with the file's contents. A missing file leaves an empty
     * catalog; unreadable or malformed JSON is printed and also leaves it empty. Listeners are
     * notified in every case, including the empty ones.
     */
    public void loadBackups() {
        // Clearing first means a repeated call reloads rather than appending duplicates of every
        // entry.
        backups.clear();
        if (Files.exists(backupsMetaFile)) {
            try (FileReader reader = new FileReader(backupsMetaFile.toFile())) {
                // The anonymous TypeToken subclass keeps the generic element type that erasure
                // would otherwise lose, so Gson builds BackupInfo objects instead of maps.
                Type listType = new TypeToken<ArrayList<BackupInfo>>(){}.getType();
                List<BackupInfo> loadedBackups = gson.fromJson(reader, listType);
                // Gson returns null for an empty file, which is treated like having no backups.
                if (loadedBackups != null) {
                    backups.addAll(loadedBackups);
                }
            } catch (IOException | com.google.gson.JsonParseException e) {
                System.err.println("Could not load backup metadata: " + e.getMessage());
            }
        }
        notifyBackupListChanged();
    }

    /**
     * Synchronized so saves from IO threads, the scheduler and UI calls do not interleave writes
     * to the same file. The whole current list overwrites the file; a write failure is only
     * logged, leaving the file behind the in-memory list until the next successful save.
     */
    private synchronized void saveBackups() {
        try (FileWriter writer = new FileWriter(backupsMetaFile.toFile())) {
            gson.toJson(backups, writer);
        } catch (IOException e) {
            Rebase.get().log("Could not save backup metadata: " + e.getMessage());
        }
    }

    /**
     * Convenience entry with no callbacks that shows a success notification when the backup is
     * done.
     */
    public CompletableFuture<BackupInfo> createBackup(Instance instance, String description, List<Path> pathsToBackup, Duration retention, String customBackupPath) {
        return createBackup(instance, description, pathsToBackup, retention, customBackupPath, null, null, true);
    }

    /**
     * Used by queueAutoBackup with notifySuccess false, so scheduled runs do not raise a success
     * notification each time.
     */
    private CompletableFuture<BackupInfo> createBackup(Instance instance, String description, List<Path> pathsToBackup, Duration retention, String customBackupPath, boolean notifySuccess) {
        return createBackup(instance, description, pathsToBackup, retention, customBackupPath, null, null, notifySuccess);
    }

    /**
     * Callback variant: status text and byte progress are reported while the archive is built, and
     * the success notification is not shown.
     */
    public CompletableFuture<BackupInfo> createBackup(
            Instance instance,
            String description,
            List<Path> pathsToBackup,
            Duration retention,
            String customBackupPath,
            java.util.function.Consumer<String> statusCallback,
            BiConsumer<Long, Long> progressCallback
    ) {
        return createBackup(instance, description, pathsToBackup, retention, customBackupPath, statusCallback, progressCallback, false);
    }

    /**
     * Core path behind all overloads. The archive is built on the IO executor, and the catalog
     * changes only after the archive exists; an IOException becomes a RuntimeException so the
     * returned future completes exceptionally and nothing is added or saved.
     */
    private CompletableFuture<BackupInfo> createBackup(
            Instance instance,
            String description,
            List<Path> pathsToBackup,
            Duration retention,
            String customBackupPath,
            java.util.function.Consumer<String> statusCallback,
            BiConsumer<Long, Long> progressCallback,
            boolean notifySuccess
    ) {
        return CompletableFuture.supplyAsync(() -> {
            long creationTime = System.currentTimeMillis();
            BackupInfo backupInfo;
            try {
                notifyStatus(statusCallback, isSshInstance(instance) ? "Preparing Remote Backup" : "Preparing Backup");
                // Storage follows the instance backend: SSH instances get a remote tar.gz on their
                // host, all others a local zip.
                backupInfo = isSshInstance(instance)
                        ? createRemoteStoredBackup(instance, description, pathsToBackup, retention, customBackupPath, creationTime, statusCallback, progressCallback)
                        : createLocalStoredBackup(instance, description, pathsToBackup, retention, customBackupPath, creationTime, statusCallback, progressCallback);
            } catch (IOException e) {
                Rebase.get().log("backup_error: " + e.getMessage());
                throw new RuntimeException("Failed to create backup for " + instance.getName(), e);
            }

            // Add, save and notify run in this order so a listener reacting to the change already
            // finds the entry in the list and in the file.
            backups.add(backupInfo);
            saveBackups();
            notifyBackupListChanged();

            if (notifySuccess) {
                // The Notification is created through ScreenManager's executor rather than on this
                // IO thread.
                ScreenManager.getInstance().execute(() -> new Notification("Backup Created", description, Notification.Type.SUCCESS));
            }
            Rebase.get().log("create_backup: Instance: " + instance.getName() + ", Retention: " + retention.toMinutes() + " minutes");
            return backupInfo;
        }, beldavex.rebase.util.Executors.IO);
    }

    /**
     * Picks the zip location, expands the selection into concrete files, sums their sizes as the
     * progress total, then writes one zip entry per file while counting the uncompressed bytes
     * read.
     */
    private BackupInfo createLocalStoredBackup(
            Instance instance,
            String description,
            List<Path> pathsToBackup,
            Duration retention,
            String customBackupPath,
            long creationTime,
            java.util.function.Consumer<String> statusCallback,
            BiConsumer<Long, Long> progressCallback
    ) throws IOException {
        Path backupFile;
        // A custom path gets ".zip" appended when missing, so "C:/saves/world" becomes
        // "C:/saves/world.zip"; a null or blank value falls back to the default name.
        if (customBackupPath != null && !customBackupPath.trim().isEmpty()) {
            backupFile = Path.of(customBackupPath);
            if (!backupFile.toString().endsWith(".zip")) {
                backupFile = Path.of(customBackupPath + ".zip");
            }
        } else {
            // Default name is instance id, underscore, creation millis: id "abc" at 1700000000000
            // gives backups/abc_1700000000000.zip.
            backupFile = backupsDir.resolve(instance.getInstanceId() + "_" + creationTime + ".zip");
        }

        Path instancePath = Path.of(instance.getPath()).normalize();
        // collectLocalFiles throws when any selected path lies outside the instance directory and
        // silently skips paths that do not exist.
        List<Path> filesToBackup = collectLocalFiles(pathsToBackup, instancePath);
        // Failing here, before the output stream is opened, keeps an empty archive from being
        // written.
        if (filesToBackup.isEmpty()) {
            throw new IOException("Nothing selected to backup.");
        }

        List<String> relativePaths = new ArrayList<>();
        // Sizes are measured before compression and serve as the progress denominator; the
        // progress counter also counts uncompressed input bytes, so both sides use the same unit.
        long totalBytes = calculateLocalTotalBytes(filesToBackup);
        Path backupParent = backupFile.getParent();
        if (backupParent != null) {
            Files.createDirectories(backupParent);
        }

        notifyProgress(progressCallback, 0L, totalBytes);
        notifyStatus(statusCallback, "Compressing Files");
        // A one-element array lets addFileToZip keep a running byte count across its separate
        // calls.
        long[] transferredBytes = new long[]{0L};

        try (ZipOutputStream zos = new ZipOutputStream(new java.io.FileOutputStream(backupFile.toFile()))) {
            for (Path file : filesToBackup) {
                addFileToZip(file, instancePath, zos, relativePaths, transferredBytes, totalBytes, progressCallback);
            }
        }

        // A final total/total report is sent even if files changed size while they were being
        // read.
        notifyProgress(progressCallback, totalBytes, totalBytes);
        notifyStatus(statusCallback, "Backup Ready");

        // Expiry is creation time plus retention: a 7-day retention adds 604800000 ms.
        return new BackupInfo(
                instance.getInstanceId(),
                instance.getName(),
                description,
                creationTime,
                creationTime + retention.toMillis(),
                backupFile.toString(),
                relativePaths,
                LOCAL_STORAGE_TYPE
        );
    }

    /**
     * Nothing is transferred to this machine; tar runs on the host and writes the archive there,
     * and the recorded file path is that remote path.
     */
    private BackupInfo createRemoteStoredBackup(
            Instance instance,
            String description,
            List<Path> pathsToBackup,
            Duration retention,
            String customBackupPath,
            long creationTime,
            java.util.function.Consumer<String> statusCallback,
            BiConsumer<Long, Long> progressCallback
    ) throws IOException {
        SshBackend backend = requireSshBackend(instance);
        SSHManager ssh = backend.getSshManager();
        Path instancePath = Path.of(instance.getPath()).normalize();
        // Selections are reduced to distinct relative paths with nested ones dropped, so tar does
        // not archive the same files twice.
        List<String> relativePaths = collectRelativeBackupPaths(pathsToBackup, instancePath);
        if (relativePaths.isEmpty()) {
            throw new IOException("Nothing selected to backup.");
        }

        // The total comes from du on the host and is 0 when that fails, so a caller may receive a
        // zero total.
        long totalBytes = calculateRemoteTotalBytes(ssh, instancePath, relativePaths);
        notifyProgress(progressCallback, 0L, totalBytes);

        String remoteBackupFile = resolveRemoteBackupFilePath(instance, ssh, customBackupPath, creationTime);
        // The archive must not be written inside the instance tree; otherwise tar could read its
        // own growing output when a selected folder contains it.
        if (isPathInsideInstance(remoteBackupFile, instancePath)) {
            throw new IOException("Remote backup path must be outside the instance directory.");
        }

        // The archive's parent directory is created first because tar does not create missing
        // parent directories for its output file.
        String remoteBackupDir = parentRemotePath(remoteBackupFile);
        if (remoteBackupDir != null && !remoteBackupDir.isBlank()) {
            ssh.prepareRemoteDirectorySync(remoteBackupDir);
        }

        String relativeArgs = relativePaths.stream()
                .map(ssh::shQuote)
                .collect(Collectors.joining(" "));

        try {
            notifyStatus(statusCallback, "Creating Remote Archive");
            // The "--" ends tar's option parsing so a relative path beginning with "-" is read as
            // a file name.
            ssh.runRemoteCommandSync(
                    "cd " + ssh.shQuote(toRemotePath(instancePath))
                            + " && tar -czf " + ssh.shQuote(remoteBackupFile)
                            + " -- " + relativeArgs,
                    0L
            );
        } catch (Exception e) {
            // unwrap reports the innermost cause rather than a chain of wrappers.
            throw new IOException("Failed to create remote backup archive", unwrap(e));
        }

        // The remote tar gives no incremental progress, so progress jumps from 0 straight to the
        // total.
        notifyProgress(progressCallback, totalBytes, totalBytes);
        notifyStatus(statusCallback, "Remote Backup Ready");

        return new BackupInfo(
                instance.getInstanceId(),
                instance.getName(),
                description,
                creationTime,
                creationTime + retention.toMillis(),
                remoteBackupFile,
                relativePaths,
                SSH_STORAGE_TYPE
        );
    }

    /**
     * Shortest entry: default storage location and a success notification.
     */
    public CompletableFuture<BackupInfo> createBackup(Instance instance, String description, List<Path> pathsToBackup, Duration retention) {
        return createBackup(instance, description, pathsToBackup, retention, null);
    }

    /**
     * Copies a catalog entry's archive to a local file on the IO executor and completes with the
     * absolute, normalized destination. A missing entry or destination fails the future
     * immediately; parent directories are created before copying.
     */
    public CompletableFuture<Path> downloadBackup(BackupInfo backupInfo, Path destinationFile, BiConsumer<Long, Long> progressCallback, BooleanSupplier isCancelled) {
        return CompletableFuture.supplyAsync(() -> {
            if (backupInfo == null) {
                throw new RuntimeException("Backup info is missing.");
            }
            if (destinationFile == null) {
                throw new RuntimeException("Download destination is missing.");
            }

            Path normalizedDestination = destinationFile.toAbsolutePath().normalize();
            // A null supplier is replaced by one that reports no cancellation, so the copy loops
            // need only check one supplier.
            BooleanSupplier cancellation = isCancelled != null ? isCancelled : () -> false;

            try {
                Path parent = normalizedDestination.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }

                // The source is chosen by where the archive is stored, not by the instance's
                // backend type.
                if (backupInfo.isStoredRemotely()) {
                    downloadRemoteBackup(backupInfo, normalizedDestination, progressCallback, cancellation);
                } else {
                    downloadLocalBackup(backupInfo, normalizedDestination, progressCallback, cancellation);
                }
                return normalizedDestination;
            } catch (IOException e) {
                // Only IOException is rewrapped here; a CancellationException is unchecked, passes
                // through unchanged and fails the future as a cancellation.
                throw new RuntimeException("Failed to download backup " + backupInfo.getDescription(), e);
            }
        }, beldavex.rebase.util.Executors.IO);
    }

    /**
     * Rejects a path outside basePath, then hands SSH instances to addRemotePathToZip and, for
     * local ones, walks directories and zips every non-directory file relative to basePath.
     */
    private void addPathToZip(Instance instance, Path path, Path basePath, ZipOutputStream zos, List<String> relativePathsCollector) throws IOException {
        if (!path.startsWith(basePath)) {
            throw new IOException("Backup path escapes instance directory: " + path);
        }

        if (isSshInstance(instance)) {
            addRemotePathToZip(instance, path, basePath, zos, relativePathsCollector);
            return;
        }

        if (Files.isDirectory(path)) {
            try (Stream<Path> stream = Files.walk(path)) {
                List<Path> filesInDir = stream.filter(p -> !Files.isDirectory(p)).collect(Collectors.toList());
                for (Path p : filesInDir) {
                    addFileToZip(p, basePath, zos, relativePathsCollector);
                }
            }
        } else {
            addFileToZip(path, basePath, zos, relativePathsCollector);
        }
    }

    /**
     * Downloads one remote path into a temporary directory that mirrors its layout under the
     * instance, then zips from there. For base /srv/inst and /srv/inst/world/level.dat, the file
     * is fetched into tmp/world and expected at tmp/world/level.dat. The temporary directory is
     * removed in every outcome.
     */
    private void addRemotePathToZip(Instance instance, Path remotePath, Path basePath, ZipOutputStream zos, List<String> relativePathsCollector) throws IOException {
        ServerBackend backend = requireBackend(instance);
        Path relativePath = basePath.relativize(remotePath).normalize();
        Path tempDir = Files.createTempDirectory("rebase-ssh-backup-");

        try {
            Path downloadParent = relativePath.getParent() == null
                    ? tempDir
                    : tempDir.resolve(relativePath.getParent());
            backend.getFileSystem().download(List.of(remotePath), downloadParent).join();

            Path downloadedPath = tempDir.resolve(relativePath).normalize();
            // The downloaded path must stay under the temporary directory and exist; otherwise the
            // relative path escaped or the download produced nothing.
            if (!downloadedPath.startsWith(tempDir) || !Files.exists(downloadedPath)) {
                throw new IOException("Failed to download remote backup path: " + remotePath);
            }

            // Zipping relative to the temporary directory gives entry names equal to the paths
            // relative to the instance.
            addLocalPathToZip(downloadedPath, tempDir, zos, relativePathsCollector);
        } catch (Exception e) {
            throw new IOException("Failed to download remote path for backup: " + remotePath, unwrap(e));
        } finally {
            deleteTempDirectory(tempDir);
        }
    }

    private void addLocalPathToZip(Path path, Path basePath, ZipOutputStream zos, List<String> relativePathsCollector) throws IOException {
        if (Files.isDirectory(path)) {
            try (Stream<Path> stream = Files.walk(path)) {
                List<Path> filesInDir = stream.filter(p -> !Files.isDirectory(p)).collect(Collectors.toList());
                for (Path p : filesInDir) {
                    addFileToZip(p, basePath, zos, relativePathsCollector);
                }
            }
        } else {
            addFileToZip(path, basePath, zos, relativePathsCollector);
        }
    }

    /**
     * Variant without progress: a null byte counter turns progress reporting off in the full
     * method.
     */
    private void addFileToZip(Path file, Path basePath, ZipOutputStream zos, List<String> relativePathsCollector) throws IOException {
        addFileToZip(file, basePath, zos, relativePathsCollector, null, 0L, null);
    }

    private void addFileToZip(
            Path file,
            Path basePath,
            ZipOutputStream zos,
            List<String> relativePathsCollector,
            long[] transferredBytes,
            long totalBytes,
            BiConsumer<Long, Long> progressCallback
    ) throws IOException {
        // Entry names are relative to basePath with backslashes turned into forward slashes, the
        // separator zip entries use, so "world\region\r.0.0.mca" becomes "world/region/r.0.0.mca".
        String entryName = basePath.relativize(file).toString().replace('\\', '/');
        // A name already collected is skipped, because ZipOutputStream rejects a duplicate entry
        // with a ZipException that would abort the whole archive.
        if (relativePathsCollector.contains(entryName)) return;

        relativePathsCollector.add(entryName);
        zos.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int chunkSize;
            while ((chunkSize = in.read(buffer)) != -1) {
                zos.write(buffer, 0, chunkSize);
                // The counter is updated per 64 KiB chunk and reported against the precomputed
                // total.
                if (transferredBytes != null) {
                    transferredBytes[0] += chunkSize;
                    notifyProgress(progressCallback, transferredBytes[0], totalBytes);
                }
            }
        }
        // The entry is closed after its input is fully copied, before the next entry is started.
        zos.closeEntry();
    }

    /**
     * Looks up the owning instance by id on the IO executor and refuses to run while it is RUNNING
     * or STARTING, since files would be replaced underneath the server. Any failure completes the
     * future exceptionally.
     */
    public CompletableFuture<Void> restoreBackup(BackupInfo backupInfo) {
        return CompletableFuture.runAsync(() -> {
            Instance instance = Rebase.get().getInstanceManager().getInstanceById(backupInfo.getInstanceId());
            if (instance == null) {
                throw new RuntimeException("Cannot restore backup, instance not found: " + backupInfo.getInstanceName());
            }

            if (instance.getState() == InstanceState.RUNNING || instance.getState() == InstanceState.STARTING) {
                throw new IllegalStateException("Cannot restore backup while instance is running.");
            }

            // The instance backend decides the route; restoreRemoteBackup then chooses again by
            // where the archive is stored.
            if (isSshInstance(instance)) {
                restoreRemoteBackup(instance, backupInfo);
            } else {
                restoreLocalBackup(instance, backupInfo);
            }
        }, beldavex.rebase.util.Executors.IO);
    }

    /**
     * The file is deleted first and the catalog entry is removed only when that succeeds; on
     * failure the entry stays and the error is just logged. A local file that is already gone
     * counts as deleted because of deleteIfExists.
     */
    public void deleteBackup(BackupInfo backupInfo) {
        try {
            if (backupInfo.isStoredRemotely()) {
                deleteRemoteBackupFile(backupInfo);
            } else {
                Files.deleteIfExists(Path.of(backupInfo.getFilePath()));
            }
            backups.remove(backupInfo);
            saveBackups();
            notifyBackupListChanged();
        } catch (IOException e) {
            Rebase.get().log("backup_delete_error" + e.getMessage());
            Rebase.get().log("Failed to delete backup file: " + backupInfo.getFilePath());
        }
    }

    private void downloadLocalBackup(
            BackupInfo backupInfo,
            Path destinationFile,
            BiConsumer<Long, Long> progressCallback,
            BooleanSupplier isCancelled
    ) throws IOException {
        // The stored path is resolved to an absolute normalized path so the existence check and
        // the same-file check compare like with like.
        Path sourceFile = Path.of(backupInfo.getFilePath()).toAbsolutePath().normalize();
        if (!Files.exists(sourceFile)) {
            throw new IOException("Backup file not found: " + sourceFile);
        }

        copyLocalFileWithProgress(sourceFile, destinationFile, progressCallback, isCancelled);
    }

    /**
     * Uses the owning instance's SSH connection, so the instance must still exist and use an SSH
     * backend. Any failure or cancellation deletes the partial destination; cancellation is
     * rethrown unchanged, other errors as IOException with the root cause.
     */
    private void downloadRemoteBackup(
            BackupInfo backupInfo,
            Path destinationFile,
            BiConsumer<Long, Long> progressCallback,
            BooleanSupplier isCancelled
    ) throws IOException {
        Instance instance = Rebase.get().getInstanceManager().getInstanceById(backupInfo.getInstanceId());
        if (instance == null) {
            throw new IOException("Cannot download remote backup, instance not found: " + backupInfo.getInstanceName());
        }

        SshBackend backend = requireSshBackend(instance);
        SSHManager ssh = backend.getSshManager();
        String remotePath = normalizeRemotePath(backupInfo.getFilePath());

        try {
            if (!ssh.remoteFileExists(remotePath)) {
                throw new IOException("Remote backup file not found: " + remotePath);
            }

            ssh.download(
                    remotePath,
                    destinationFile,
                    progressCallback,
                    isCancelled
            );
        } catch (CancellationException e) {
            deletePartialFile(destinationFile);
            throw e;
        } catch (Exception e) {
            deletePartialFile(destinationFile);
            throw new IOException("Failed to download remote backup file: " + remotePath, unwrap(e));
        }
    }

    /**
     * The extension is added to the current expiry rather than to now: an expiry at T extended by
     * one day becomes T plus 86400000 ms.
     */
    public void extendBackup(BackupInfo backupInfo, Duration extension) {
        backupInfo.setExpiryTimestamp(backupInfo.getExpiryTimestamp() + extension.toMillis());
        saveBackups();
        notifyBackupListChanged();
    }

    /**
     * Takes a snapshot of entries whose expiry is strictly before now, deletes each through
     * deleteBackup, and shows one notification. The returned count is the number of expired
     * entries found, counted before any deletion ran.
     */
    public int cleanupExpiredBackups() {
        long now = System.currentTimeMillis();
        List<BackupInfo> expired = backups.stream()
                .filter(b -> b.getExpiryTimestamp() < now)
                .toList();

        if (expired.isEmpty()) {
            return 0;
        }

        Rebase.get().log("Cleaning up " + expired.size() + " expired backup(s)...");
        for (BackupInfo backup : expired) {
            deleteBackup(backup);
        }

        ScreenManager.getInstance().execute(() ->
            new Notification("Backup Cleanup", "Removed " + expired.size() + " expired backup(s).", Notification.Type.INFO)
        );
        return expired.size();
    }

    /**
     * Returns a copy so callers cannot change the catalog directly.
     */
    public List<BackupInfo> getAllBackups() {
        return new ArrayList<>(backups);
    }

    public List<BackupInfo> getBackupsForInstance(String instanceId) {
        return backups.stream().filter(b -> b.getInstanceId().equals(instanceId)).collect(Collectors.toList());
    }

    public void addChangeListener(Runnable listener) {
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    public void removeChangeListener(Runnable listener) {
        if (listener != null) {
            changeListeners.remove(listener);
        }
    }

    /**
     * Returns 0 when auto backup is off or the id is missing, the current time when a backup is
     * running or none has been recorded yet, and otherwise last start plus interval. A last start
     * of 1000000 with a 30-minute interval gives 1000000 + 1800000 = 2800000.
     */
    public long getNextAutoBackupRunAt(Instance instance) {
        if (instance == null || !instance.isAutoBackupEnabled()) return 0L;
        String instanceId = instance.getInstanceId();
        if (instanceId == null || instanceId.isBlank()) return 0L;
        if (activeAutoBackupInstanceIds.contains(instanceId)) return System.currentTimeMillis();

        Long lastRunAt = lastAutoBackupRunAtByInstance.get(instanceId);
        if (lastRunAt == null || lastRunAt <= 0L) {
            return System.currentTimeMillis();
        }

        // Intervals below one minute are raised to one minute, matching queueAutoBackup.
        long intervalMillis = TimeUnit.MINUTES.toMillis(Math.max(1, instance.getAutoBackupIntervalMinutes()));
        return lastRunAt + intervalMillis;
    }

    public boolean isAutoBackupActive(Instance instance) {
        if (instance == null) return false;
        String instanceId = instance.getInstanceId();
        return instanceId != null && activeAutoBackupInstanceIds.contains(instanceId);
    }

    public long getAutoBackupStartedAt(Instance instance) {
        if (instance == null) return 0L;
        String instanceId = instance.getInstanceId();
        if (instanceId == null) return 0L;
        return activeAutoBackupStartedAtByInstance.getOrDefault(instanceId, 0L);
    }

    /**
     * Cleans expired backups, then offers every local and every remote instance to
     * queueAutoBackup, which decides per instance. The method returns once the backups are
     * started, not when they finish.
     */
    public void runAutoBackupsNow() {
        cleanupExpiredBackups();
        InstanceManager instanceManager = Rebase.get().getInstanceManager();

        for (Instance instance : instanceManager.getLocalInstances()) {
            queueAutoBackup(instance);
        }

        for (RemoteHost remoteHost : instanceManager.getRemoteHosts()) {
            for (Instance instance : instanceManager.getRemoteInstances(remoteHost)) {
                queueAutoBackup(instance);
            }
        }
    }

    /**
     * Fixed-rate runs on a one-thread executor never overlap; a tick that takes longer only delays
     * the next one.
     */
    private void startAutoBackupScheduler() {
        autoBackupScheduler.scheduleAtFixedRate(this::runAutoBackupsSafely, 1L, 1L, TimeUnit.MINUTES);
    }

    /**
     * Exceptions must not escape: scheduleAtFixedRate suppresses all later runs once a run throws.
     * The log call is guarded for the same reason.
     */
    private void runAutoBackupsSafely() {
        try {
            // When no instance is eligible the whole tick is skipped, including expired-backup
            // cleanup.
            if (!hasAutoBackupCandidates()) {
                return;
            }
            runAutoBackupsNow();
        } catch (Exception e) {
            try {
                Rebase.get().log("auto_backup_error: " + e.getMessage());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Several exits follow once the id is marked active, and each of them removes the id again so
     * the instance is not locked out of later ticks.
     */
    private void queueAutoBackup(Instance instance) {
        if (!canAutoBackupInstance(instance)) return;

        String instanceId = instance.getInstanceId();
        if (instanceId == null || instanceId.isBlank()) return;
        // Set.add doubles as test-and-set: false means an auto backup is already running for this
        // id.
        if (!activeAutoBackupInstanceIds.add(instanceId)) return;

        long now = System.currentTimeMillis();
        long intervalMillis = TimeUnit.MINUTES.toMillis(Math.max(1, instance.getAutoBackupIntervalMinutes()));
        Long lastRunAt = lastAutoBackupRunAtByInstance.get(instanceId);
        // Not yet due: with a 30-minute interval and a last start 10 minutes ago, 600000 < 1800000
        // so the instance is skipped.
        if (lastRunAt != null && now - lastRunAt < intervalMillis) {
            activeAutoBackupInstanceIds.remove(instanceId);
            return;
        }

        List<Path> autoPaths;
        try {
            // A resolver failure is logged and the instance is skipped for this tick only.
            autoPaths = BackupPathResolver.resolveAutoBackupPaths(instance);
        } catch (RuntimeException e) {
            activeAutoBackupInstanceIds.remove(instanceId);
            Rebase.get().log("auto_backup_failed: " + instance.getName() + " | " + e.getMessage());
            return;
        }
        if (autoPaths.isEmpty()) {
            activeAutoBackupInstanceIds.remove(instanceId);
            return;
        }

        String description = "Auto Backup | " + instance.getName();
        // Retention is at least one day, so zero or negative settings still keep the backup for 24
        // hours.
        long retentionDays = Math.max(1, instance.getAutoBackupRetentionDays());
        // The run time is recorded at start, so the interval is measured from start to start, not
        // from completion.
        lastAutoBackupRunAtByInstance.put(instanceId, now);
        activeAutoBackupStartedAtByInstance.put(instanceId, now);
        // Listeners are told now so the UI can show the running state before the archive is
        // finished.
        notifyBackupListChanged();

        // exceptionally clears the last-run time so a failed backup is retried on the next tick;
        // because it returns null, whenComplete then runs normally and clears the active markers
        // for success and failure alike.
        createBackup(instance, description, autoPaths, Duration.ofDays(retentionDays), null, false)
                .exceptionally(e -> {
                    lastAutoBackupRunAtByInstance.remove(instanceId);
                    activeAutoBackupStartedAtByInstance.remove(instanceId);
                    Rebase.get().log("auto_backup_failed: " + instance.getName() + " | " + e.getMessage());
                    return null;
                })
                .whenComplete((backup, throwable) -> {
                    activeAutoBackupStartedAtByInstance.remove(instanceId);
                    activeAutoBackupInstanceIds.remove(instanceId);
                    notifyBackupListChanged();
                });
    }

    /**
     * A quick scan that stops at the first eligible instance; it ignores instance state, which
     * queueAutoBackup checks later through canAutoBackupInstance.
     */
    private boolean hasAutoBackupCandidates() {
        InstanceManager instanceManager = Rebase.get().getInstanceManager();

        for (Instance instance : instanceManager.getLocalInstances()) {
            if (canScheduleAutoBackup(instance)) {
                return true;
            }
        }

        for (RemoteHost remoteHost : instanceManager.getRemoteHosts()) {
            for (Instance instance : instanceManager.getRemoteInstances(remoteHost)) {
                if (canScheduleAutoBackup(instance)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean canScheduleAutoBackup(Instance instance) {
        return instance != null
                && !instance.isTemporary()
                && instance.isAutoBackupEnabled()
                && supportsManagedBackups(instance);
    }

    /**
     * A missing or blank backend type counts as local; otherwise only LOCAL and SSH types qualify
     * and any other backend is left out of auto backups.
     */
    private boolean supportsManagedBackups(Instance instance) {
        if (instance == null) {
            return false;
        }

        if (instance.getBackendConfig() == null || instance.getBackendConfig().type == null || instance.getBackendConfig().type.isBlank()) {
            return true;
        }

        String backendType = instance.getBackendConfig().type;
        return LOCAL_STORAGE_TYPE.equalsIgnoreCase(backendType)
                || SSH_STORAGE_TYPE.equalsIgnoreCase(backendType);
    }

    /**
     * True only for a backend type equal to SSH ignoring case; a null instance or config is
     * treated as non-SSH.
     */
    private boolean isSshInstance(Instance instance) {
        return instance != null
                && instance.getBackendConfig() != null
                && SSH_STORAGE_TYPE.equalsIgnoreCase(instance.getBackendConfig().type);
    }

    /**
     * Installing or starting instances are not backed up; a running instance is backed up only
     * when its setting allows backups while running.
     */
    private boolean canAutoBackupInstance(Instance instance) {
        if (!canScheduleAutoBackup(instance)) {
            return false;
        }

        if (instance.getState() == InstanceState.INSTALLING || instance.getState() == InstanceState.STARTING) {
            return false;
        }

        return instance.getState() != InstanceState.RUNNING || instance.isAutoBackupWhileRunningEnabled();
    }

    private ServerBackend requireBackend(Instance instance) throws IOException {
        ServerBackend backend = instance.getBackend();
        if (backend == null) {
            throw new IOException("Instance backend is unavailable: " + instance.getName());
        }
        return backend;
    }

    /**
     * Fails with an IOException when the backend is missing or not an SshBackend, so SSH-only
     * steps stop before sending any command.
     */
    private SshBackend requireSshBackend(Instance instance) throws IOException {
        ServerBackend backend = requireBackend(instance);
        if (backend instanceof SshBackend sshBackend) {
            return sshBackend;
        }

        throw new IOException("SSH backend is unavailable for instance: " + instance.getName());
    }

    /**
     * Extracts the whole zip into a temporary directory next to the instance, then deletes the
     * top-level targets and moves the extracted entries in. Because extraction comes first, a
     * broken archive leaves the instance untouched; placing the temporary directory beside the
     * instance keeps the moves on the same file store.
     */
    private void restoreLocalBackup(Instance instance, BackupInfo backupInfo) {
        Path instancePath = Path.of(instance.getPath()).normalize();
        Path tempDir;
        try {
            Path tempParent = instancePath.getParent() != null ? instancePath.getParent() : instancePath;
            tempDir = Files.createTempDirectory(tempParent, "rebase-restore-");
        } catch (IOException e) {
            throw new RuntimeException("Failed to prepare temporary restore directory", e);
        }

        try {
            // Validating against the temporary directory rejects entries that would land outside
            // it.
            extractZipToDirectory(Path.of(backupInfo.getFilePath()), tempDir, tempDir);
            // Whole top-level entries are deleted, so restoring a backup of "world/level.dat"
            // removes the entire "world" directory first, including files the backup does not
            // contain.
            deleteLocalRestoreTargets(collectTopLevelRestoreTargets(instancePath, backupInfo.getBackedUpFiles()));
            Files.createDirectories(instancePath);
            for (Path path : listTopLevelPaths(tempDir)) {
                // REPLACE_EXISTING covers top-level names that existed but were not among the
                // backup's targets.
                Files.move(path, instancePath.resolve(path.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to restore from backup " + backupInfo.getFilePath(), e);
        } finally {
            deleteTempDirectory(tempDir);
        }
    }

    /**
     * For an SSH instance a remotely stored archive is restored on the host; otherwise the local
     * zip is extracted here and uploaded.
     */
    private void restoreRemoteBackup(Instance instance, BackupInfo backupInfo) {
        if (backupInfo.isStoredRemotely()) {
            restoreRemoteStoredBackup(instance, backupInfo);
            return;
        }

        restoreRemoteLocalBackup(instance, backupInfo);
    }

    /**
     * Extracts the local zip into a system temporary directory, deletes the matching top-level
     * paths on the host through the backend file system, then uploads the extracted top-level
     * entries into the instance path. The temporary directory is removed in every outcome.
     */
    private void restoreRemoteLocalBackup(Instance instance, BackupInfo backupInfo) {
        Path instancePath = Path.of(instance.getPath()).normalize();
        Path tempDir;
        try {
            tempDir = Files.createTempDirectory("rebase-ssh-restore-");
        } catch (IOException e) {
            throw new RuntimeException("Failed to prepare temporary restore directory", e);
        }

        try {
            extractZipToDirectory(Path.of(backupInfo.getFilePath()), tempDir, tempDir);

            Set<Path> topLevelTargets = collectTopLevelRestoreTargets(instancePath, backupInfo.getBackedUpFiles());
            ServerBackend backend = requireBackend(instance);
            if (!topLevelTargets.isEmpty()) {
                backend.getFileSystem().delete(new ArrayList<>(topLevelTargets)).join();
            }

            List<Path> uploadPaths = listTopLevelPaths(tempDir);
            if (!uploadPaths.isEmpty()) {
                backend.getFileSystem().upload(uploadPaths, instancePath).join();
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to restore from backup " + backupInfo.getFilePath(), e);
        } finally {
            deleteTempDirectory(tempDir);
        }
    }

    /**
     * Works entirely on the host: the archive is listed first, then the top-level targets are
     * removed and the archive is extracted into the instance directory, which mkdir -p creates
     * when missing.
     */
    private void restoreRemoteStoredBackup(Instance instance, BackupInfo backupInfo) {
        Path instancePath = Path.of(instance.getPath()).normalize();
        Set<Path> topLevelTargets = collectTopLevelRestoreTargets(instancePath, backupInfo.getBackedUpFiles());

        try {
            SshBackend backend = requireSshBackend(instance);
            SSHManager ssh = backend.getSshManager();
            // The listing runs before any deletion, and its output is discarded.
            ssh.runRemoteCommandSync("tar -tzf " + ssh.shQuote(normalizeRemotePath(backupInfo.getFilePath())) + " >/dev/null");

            if (!topLevelTargets.isEmpty()) {
                String deleteArgs = topLevelTargets.stream()
                        .map(this::toRemotePath)
                        .map(ssh::shQuote)
                        .collect(Collectors.joining(" "));
                ssh.runRemoteCommandSync("rm -rf -- " + deleteArgs);
            }

            ssh.runRemoteCommandSync(
                    "mkdir -p " + ssh.shQuote(toRemotePath(instancePath))
                            + " && tar -xzf " + ssh.shQuote(normalizeRemotePath(backupInfo.getFilePath()))
                            + " -C " + ssh.shQuote(toRemotePath(instancePath))
            );

            // Cached remote listings for the instance and the replaced paths are dropped so later
            // browsing reads the restored files.
            backend.getFileSystem().invalidateCache(instancePath);
            for (Path path : topLevelTargets) {
                backend.getFileSystem().invalidateCache(path);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to restore remote backup " + backupInfo.getFilePath(), unwrap(e));
        }
    }

    /**
     * Maps recorded relative paths to the first-level paths under the instance that a restore
     * replaces; "world/region/r.0.0.mca" and "world/level.dat" both yield one entry,
     * instance/world. Blank paths are skipped; absolute paths or paths leading above the instance
     * abort the restore before anything is deleted.
     */
    private Set<Path> collectTopLevelRestoreTargets(Path instancePath, Collection<String> backedUpFiles) {
        Set<Path> topLevelPathsToDelete = new java.util.LinkedHashSet<>();
        for (String relativePath : backedUpFiles) {
            if (relativePath == null || relativePath.isBlank()) continue;

            Path normalizedRelative = Path.of(relativePath).normalize();
            if (normalizedRelative.isAbsolute() || normalizedRelative.startsWith("..") || normalizedRelative.getNameCount() == 0) {
                throw new RuntimeException("Backup contains invalid relative path: " + relativePath);
            }

            topLevelPathsToDelete.add(instancePath.resolve(normalizedRelative.getName(0)).normalize());
        }
        return topLevelPathsToDelete;
    }

    /**
     * Missing targets are skipped; the first deletion failure stops the loop with an
     * UncheckedIOException, which passes through the IOException handler in restoreLocalBackup
     * while its finally block still removes the temporary directory.
     */
    private void deleteLocalRestoreTargets(Set<Path> topLevelPathsToDelete) {
        for (Path path : topLevelPathsToDelete) {
            if (!Files.exists(path)) {
                continue;
            }
            try {
                if (Files.isDirectory(path)) {
                    FileUtils.deleteDirectory(path);
                } else {
                    Files.delete(path);
                }
            } catch (IOException e) {
                Rebase.get().log("backup_restore_error" + e.getMessage());
                throw new UncheckedIOException("Could not delete file for restore: " + path, e);
            }
        }
    }

    /**
     * Each entry name is resolved and normalized, and anything that lands outside validationRoot
     * aborts, so a name like "../../x" raises an IOException instead of writing elsewhere. Copying
     * from the stream reads only the current entry's data.
     */
    private void extractZipToDirectory(Path backupFile, Path destinationRoot, Path validationRoot) {
        try (ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(backupFile.toFile()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path destinationPath = destinationRoot.resolve(entry.getName()).normalize();
                if (!destinationPath.startsWith(validationRoot)) {
                    throw new IOException("Zip entry is trying to escape the instance directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(destinationPath);
                } else {
                    Path parent = destinationPath.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    Files.copy(zis, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to restore from backup " + backupFile, e);
        }
    }

    /**
     * Lists direct children only; a missing root yields an empty list.
     */
    private List<Path> listTopLevelPaths(Path root) throws IOException {
        if (!Files.exists(root)) {
            return List.of();
        }

        try (Stream<Path> stream = Files.list(root)) {
            return stream.map(Path::normalize).toList();
        }
    }

    /**
     * Expands the selection into regular files, using a LinkedHashSet so overlapping selections
     * such as a folder and a file inside it give each file once, in first-seen order.
     */
    private List<Path> collectLocalFiles(List<Path> pathsToBackup, Path instancePath) throws IOException {
        Set<Path> filesToBackup = new java.util.LinkedHashSet<>();
        for (Path path : pathsToBackup) {
            if (path == null) continue;
            Path normalizedPath = path.normalize();
            // The check runs on the normalized path, so "inst/../other" is compared as "other" and
            // rejected.
            if (!normalizedPath.startsWith(instancePath)) {
                throw new IOException("Backup path escapes instance directory: " + path);
            }
            if (!Files.exists(normalizedPath)) {
                continue;
            }
            if (Files.isDirectory(normalizedPath)) {
                try (Stream<Path> stream = Files.walk(normalizedPath)) {
                    stream.filter(Files::isRegularFile)
                            .map(Path::normalize)
                            .forEach(filesToBackup::add);
                }
            } else if (Files.isRegularFile(normalizedPath)) {
                filesToBackup.add(normalizedPath);
            }
        }
        return new ArrayList<>(filesToBackup);
    }

    /**
     * Throws if a listed file disappears before it is measured, which fails the backup before the
     * zip is opened.
     */
    private long calculateLocalTotalBytes(List<Path> filesToBackup) throws IOException {
        long totalBytes = 0L;
        for (Path file : filesToBackup) {
            totalBytes += Files.size(file);
        }
        return totalBytes;
    }

    /**
     * Runs du with one summarized byte count per relative path, errors discarded, and adds the
     * leading number of each output line taken up to the first space. Lines that do not parse
     * contribute nothing, and any command failure returns 0, so the total is a best-effort value
     * for progress only.
     */
    private long calculateRemoteTotalBytes(SSHManager ssh, Path instancePath, List<String> relativePaths) {
        if (relativePaths.isEmpty()) {
            return 0L;
        }

        String relativeArgs = relativePaths.stream()
                .map(ssh::shQuote)
                .collect(Collectors.joining(" "));
        try {
            String output = ssh.runRemoteCommandWithOutput(
                    "cd " + ssh.shQuote(toRemotePath(instancePath))
                            + " && du -sb -- " + relativeArgs + " 2>/dev/null"
            );
            long totalBytes = 0L;
            for (String line : output.split("\\R")) {
                String trimmed = line.trim();
                if (trimmed.isBlank()) continue;
                int splitIndex = trimmed.indexOf(' ');
                String sizeValue = splitIndex >= 0 ? trimmed.substring(0, splitIndex) : trimmed;
                try {
                    totalBytes += Long.parseLong(sizeValue);
                } catch (NumberFormatException ignored) {
                }
            }
            // The sum is clamped so a negative value is never reported as a total.
            return Math.max(totalBytes, 0L);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Streams the file in 64 KiB chunks, checking for cancellation before each write. The
     * same-file check comes first because opening the destination for output truncates it, which
     * would destroy the source. Any failure or cancellation deletes the partial destination before
     * rethrowing.
     */
    private void copyLocalFileWithProgress(
            Path sourceFile,
            Path destinationFile,
            BiConsumer<Long, Long> progressCallback,
            BooleanSupplier isCancelled
    ) throws IOException {
        if (Files.exists(sourceFile) && Files.exists(destinationFile) && Files.isSameFile(sourceFile, destinationFile)) {
            throw new IOException("Destination matches the existing backup file.");
        }

        long totalBytes = Files.size(sourceFile);
        notifyProgress(progressCallback, 0L, totalBytes);

        try (InputStream inputStream = Files.newInputStream(sourceFile);
             OutputStream outputStream = Files.newOutputStream(destinationFile)) {
            byte[] buffer = new byte[65536];
            long transferredBytes = 0L;
            int chunkSize;
            while ((chunkSize = inputStream.read(buffer)) != -1) {
                // Cancellation is noticed within one chunk, at most 64 KiB after it is requested.
                if (isCancelled != null && isCancelled.getAsBoolean()) {
                    throw new CancellationException("Backup download cancelled.");
                }
                outputStream.write(buffer, 0, chunkSize);
                transferredBytes += chunkSize;
                notifyProgress(progressCallback, transferredBytes, totalBytes);
            }
        } catch (CancellationException e) {
            deletePartialFile(destinationFile);
            throw e;
        } catch (IOException e) {
            deletePartialFile(destinationFile);
            throw e;
        }

        notifyProgress(progressCallback, totalBytes, totalBytes);
    }

    /**
     * Errors are swallowed so the exception that triggered the cleanup is the one that reaches the
     * caller.
     */
    private void deletePartialFile(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    /**
     * Null callbacks and blank messages are silently skipped, so callers may pass null callbacks
     * freely.
     */
    private void notifyStatus(java.util.function.Consumer<String> statusCallback, String status) {
        if (statusCallback != null && status != null && !status.isBlank()) {
            statusCallback.accept(status);
        }
    }

    /**
     * Negative values are clamped to 0 before the callback sees them.
     */
    private void notifyProgress(BiConsumer<Long, Long> progressCallback, long transferredBytes, long totalBytes) {
        if (progressCallback != null) {
            progressCallback.accept(Math.max(transferredBytes, 0L), Math.max(totalBytes, 0L));
        }
    }

    /**
     * Follows getCause to the innermost throwable, stopping on a cause that points to itself;
     * CompletionException wrapping IOException returns the IOException.
     */
    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * rm -f treats an already missing file as success; the cached listing for that path is then
     * dropped.
     */
    private void deleteRemoteBackupFile(BackupInfo backupInfo) throws IOException {
        Instance instance = Rebase.get().getInstanceManager().getInstanceById(backupInfo.getInstanceId());
        if (instance == null) {
            throw new IOException("Cannot delete remote backup, instance not found: " + backupInfo.getInstanceName());
        }

        SshBackend backend = requireSshBackend(instance);
        SSHManager ssh = backend.getSshManager();
        String remotePath = normalizeRemotePath(backupInfo.getFilePath());

        try {
            ssh.runRemoteCommandSync("rm -f -- " + ssh.shQuote(remotePath));
            backend.getFileSystem().invalidateCache(Path.of(remotePath));
        } catch (Exception e) {
            throw new IOException("Failed to delete remote backup file: " + remotePath, unwrap(e));
        }
    }

    /**
     * Sorting by depth puts parents before children, so a child whose parent is already collected
     * is dropped. For "/srv/i/world/region" and "/srv/i/world", "world" is kept and "world/region"
     * is covered. The "/" suffix in the check keeps "world2" from counting as inside "world".
     */
    private List<String> collectRelativeBackupPaths(List<Path> pathsToBackup, Path instancePath) throws IOException {
        List<Path> normalizedPaths = pathsToBackup.stream()
                .filter(pathToBackup -> pathToBackup != null)
                .map(Path::normalize)
                .sorted((left, right) -> Integer.compare(left.getNameCount(), right.getNameCount()))
                .toList();

        List<String> relativePaths = new ArrayList<>();
        for (Path path : normalizedPaths) {
            if (!path.startsWith(instancePath)) {
                throw new IOException("Backup path escapes instance directory: " + path);
            }

            Path relativePath = instancePath.relativize(path).normalize();
            if (relativePath.getNameCount() == 0 || relativePath.isAbsolute() || relativePath.startsWith("..")) {
                continue;
            }

            String normalizedRelative = toRemotePath(relativePath);
            boolean covered = relativePaths.stream().anyMatch(existing ->
                    normalizedRelative.equals(existing) || normalizedRelative.startsWith(existing + "/"));
            if (!covered) {
                relativePaths.add(normalizedRelative);
            }
        }

        return relativePaths;
    }

    /**
     * Empty input gives root/id_creationTime.tar.gz; "~" and "~/x" expand against the SSH home;
     * other relative paths go under the backup root; absolute paths are kept. ".tar.gz" is
     * appended unless the name ends in .tar.gz or .tgz, so "nightly" with home /home/u becomes
     * /home/u/.remotely/backups/nightly.tar.gz.
     */
    private String resolveRemoteBackupFilePath(Instance instance, SSHManager ssh, String customBackupPath, long creationTime) {
        String remoteRoot = getRemoteBackupRoot(ssh);
        String rawPath = customBackupPath == null ? "" : customBackupPath.trim();
        String remotePath;

        if (rawPath.isEmpty()) {
            remotePath = remoteRoot + "/" + instance.getInstanceId() + "_" + creationTime + ".tar.gz";
        } else {
            remotePath = normalizeRemotePath(rawPath);
            String home = normalizeRemotePath(ssh.getHome());
            if ("~".equals(remotePath)) {
                remotePath = home;
            } else if (remotePath.startsWith("~/")) {
                remotePath = home + remotePath.substring(1);
            } else if (!remotePath.startsWith("/")) {
                remotePath = remoteRoot + "/" + remotePath;
            }

            if (!remotePath.endsWith(".tar.gz") && !remotePath.endsWith(".tgz")) {
                remotePath = remotePath + ".tar.gz";
            }
        }

        return normalizeRemotePath(remotePath);
    }

    /**
     * A blank or root home falls back to "/.remotely/backups"; a trailing slash on home is handled
     * so "/home/u/" and "/home/u" both give "/home/u/.remotely/backups".
     */
    private String getRemoteBackupRoot(SSHManager ssh) {
        String home = normalizeRemotePath(ssh.getHome());
        if (home == null || home.isBlank() || "/".equals(home)) {
            return "/.remotely/backups";
        }
        return home.endsWith("/") ? home + ".remotely/backups" : home + "/.remotely/backups";
    }

    /**
     * Path.startsWith compares whole name elements, so "/srv/inst2/x" is not treated as inside
     * "/srv/inst".
     */
    private boolean isPathInsideInstance(String backupPath, Path instancePath) {
        Path normalizedBackupPath = Path.of(normalizeRemotePath(backupPath)).normalize();
        return normalizedBackupPath.startsWith(instancePath.normalize());
    }

    /**
     * "/home/u/.remotely/backups/a.tar.gz" gives "/home/u/.remotely/backups"; a bare name gives
     * null. The result is normalized again because Path.toString uses the local separator.
     */
    private String parentRemotePath(String remotePath) {
        Path parent = Path.of(normalizeRemotePath(remotePath)).getParent();
        return parent == null ? null : normalizeRemotePath(parent.toString());
    }

    /**
     * Null or blank becomes "/", and backslashes become forward slashes so paths built with the
     * local Path type, such as "srv\inst", read as "srv/inst" in shell commands.
     */
    private String normalizeRemotePath(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        return path.replace('\\', '/');
    }

    private String toRemotePath(Path path) {
        return normalizeRemotePath(path.toString());
    }

    private void deleteTempDirectory(Path path) {
        if (path != null && Files.exists(path)) {
            FileUtils.deleteDirectory(path);
        }
    }

    /**
     * Listeners run on whichever thread changed the catalog, including IO and scheduler threads;
     * their exceptions are swallowed so one listener cannot stop the others or the operation that
     * triggered them.
     */
    private void notifyBackupListChanged() {
        for (Runnable listener : changeListeners) {
            try {
                listener.run();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Gives the scheduler's thread a fixed name and makes it a daemon so pending ticks do not keep
     * the JVM running.
     */
    private static final class BackupThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BackupManager-AutoScheduler");
            thread.setDaemon(true);
            return thread;
        }
    }
}
