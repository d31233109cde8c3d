/*
 * Checks an instance's installed resources against each provider's version list and records newer
 * versions that are not ignored. It also installs or replaces resource files through
 * ResourceInstallationService. Update checks fan out one future per resource and collect results
 * into a shared concurrent map. Ignored updates persist as a JSON list of "projectId:versionId"
 * keys. An update can take a backup first, which later backs an undo action on success or an
 * automatic restore on failure. Quick downloads share one notification whose batch counters are
 * changed only on the ScreenManager executor under a lock.
 */
package beldavex.rebase.resource;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backup.BackupInfo;
import beldavex.rebase.backup.BackupManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.service.ResourceInstallationService;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;

/**
 * Handles the logic for checking, downloading, and installing updates for Resources.
 */
public class UpdateManager {

    public static class VersionComparator implements Comparator<String> {
        @Override
        public int compare(String v1, String v2) {
            if (v1 == null && v2 == null) return 0;
            if (v1 == null) return -1;
            if (v2 == null) return 1;

            // A limit of 2 splits only at the first hyphen, so "1.0-rc-2" has core "1.0" and
            // pre-release "rc-2".
            String[] v1Parts = v1.split("-", 2);
            String[] v2Parts = v2.split("-", 2);

            // Anything after a '+' in the part before the first hyphen is dropped from the numeric
            // core.
            String main1 = v1Parts[0].split("\\+")[0];
            String main2 = v2Parts[0].split("\\+")[0];

            String pre1 = v1Parts.length > 1 ? v1Parts[1] : null;
            String pre2 = v2Parts.length > 1 ? v2Parts[1] : null;

            try {
                String[] parts1 = main1.split("\\.");
                String[] parts2 = main2.split("\\.");
                int length = Math.max(parts1.length, parts2.length);

                for (int i = 0; i < length; i++) {
                    // Empty segments such as the middle of "1..2" count as 0, and so do missing
                    // trailing segments. parseInt throws for non-digits or values beyond int
                    // range, which sends the comparison to the fallback below.
                    int p1 = i < parts1.length && !parts1[i].isEmpty() ? Integer.parseInt(parts1[i].trim()) : 0;
                    int p2 = i < parts2.length && !parts2[i].isEmpty() ? Integer.parseInt(parts2[i].trim()) : 0;
                    if (p1 < p2) return -1;
                    if (p1 > p2) return 1;
                }

                if (pre1 == null && pre2 != null) return 1;
                if (pre1 != null && pre2 == null) return -1;
                // Pre-release suffixes compare as plain strings, so "beta.10" sorts below "beta.2"
                // because '1' < '2'.
                if (pre1 != null) return pre1.compareTo(pre2);

                return 0;
            } catch (NumberFormatException e) {
                // Fallback compares whole strings lexicographically. Example: "1.10a" fails
                // parsing, and against "1.9a" it returns negative because '1' < '9'.
                return v1.compareTo(v2);
            }
        }
    }

    /**
     * Keyed by project id. Filled from provider callback threads during checkForUpdates and
     * cleared at the start of each check, so concurrent checks share and overwrite one map.
     */
    private final Map<String, OnlineResourceVersion> availableUpdates = new ConcurrentHashMap<>();

    private final Path ignoredUpdatesFile;
    /**
     * Keys join project id and version id, so ignoring one version does not hide a later version
     * of the same project.
     */
    private final Set<String> ignoredUpdates = ConcurrentHashMap.newKeySet();
    private final Gson gson = new Gson();

    private final ExecutorService updateCheckExecutor;
    /**
     * Guards the quick-download notification and the counters below. All of them are read and
     * written only inside blocks synchronized on this object.
     */
    private final Object quickDownloadLock = new Object();
    /**
     * Maps each in-flight quick download's task id to its percentage (0 to 100). An entry is
     * removed once that task finishes.
     */
    private final Map<String, Integer> quickDownloadProgress = new ConcurrentHashMap<>();
    private Notification quickDownloadNotification;
    /**
     * Counts of the current batch: tasks started, tasks succeeded and tasks failed. A batch is
     * complete when finished plus failed reaches the total.
     */
    private int quickDownloadTotal;
    private int quickDownloadFinished;
    private int quickDownloadFailed;

    public UpdateManager(Path rootDir) {
        this.ignoredUpdatesFile = rootDir.resolve("ignored_updates.json");
        // Loaded in the constructor so the first update check already honours previously ignored
        // versions.
        loadIgnoredUpdates();
        // Clamps the pool size to the range 2 to 6. Eight processors give 6, and one processor
        // gives 2.
        int threads = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors()));
        this.updateCheckExecutor = Executors.newFixedThreadPool(threads);
        // On JVM exit, waits up to five seconds for running tasks, then interrupts them. An
        // interrupt during the wait also forces immediate shutdown and restores the interrupt
        // flag.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            updateCheckExecutor.shutdown();
            try {
                if (!updateCheckExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    updateCheckExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                updateCheckExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }));
    }

    /**
     * Returns the newest version strictly above the resource's current version number. Unlike
     * checkSingleUpdateAsync, it neither consults ignored updates nor records the result. A
     * missing project id or unknown provider yields an empty Optional without any query.
     */
    public CompletableFuture<Optional<OnlineResourceVersion>> checkSingleResourceUpdate(Instance instance, InstanceResource resource) {
        if (resource.getProjectId() == null) return CompletableFuture.completedFuture(Optional.empty());

        IResourceProvider provider = Rebase.get().getResourceProvider(resource.getProviderName());
        if (provider == null) return CompletableFuture.completedFuture(Optional.empty());

        // When the instance's version id is "latest", the provider is queried with a copy that
        // carries a concrete release id.
        return provider.getResourceVersions(resource.getProjectId(), resolveInstanceForQuery(instance), resource.getType())
                .thenApply(versions -> findLatestVersion(versions, resource.getVersionId(), resource.getVersion()));
    }

    /**
     * A missing file leaves nothing ignored. Read errors and malformed JSON are only logged. A
     * JSON literal null deserializes to a null list and is skipped.
     */
    private void loadIgnoredUpdates() {
        if (Files.exists(ignoredUpdatesFile)) {
            try {
                String json = Files.readString(ignoredUpdatesFile);
                Type type = new TypeToken<List<String>>() {}.getType();
                List<String> loadedList = gson.fromJson(json, type);
                if (loadedList != null) {
                    ignoredUpdates.addAll(loadedList);
                }
            } catch (IOException | com.google.gson.JsonSyntaxException e) {
                Rebase.get().log("Could not load ignored updates: " + e.getMessage());
            }
        }
    }

    /**
     * Rewrites the whole file from a snapshot of the set, so element order in the file is not
     * fixed. A write failure is only logged, and the key stays ignored for the rest of the
     * session.
     */
    private void saveIgnoredUpdates() {
        try {
            String json = gson.toJson(new ArrayList<>(ignoredUpdates));
            Files.writeString(ignoredUpdatesFile, json);
        } catch (IOException e) {
            Rebase.get().log("Could not save ignored updates: " + e.getMessage());
        }
    }

    /**
     * Checks for updates using the resources known to the ResourceManager.
     * @param instance The instance to check.
     * @param progressCallback A callback that provides (current, total) progress.
     * @return A CompletableFuture that completes with a map of updates.
     */
    public CompletableFuture<Map<String, OnlineResourceVersion>> checkForUpdates(Instance instance, BiConsumer<Integer, Integer> progressCallback) {
        // Cleared before the async work starts, so getAvailableUpdates shows an empty or partial
        // map until this check completes.
        availableUpdates.clear();

        return Rebase.get().getResourceManager().getResources(instance).thenCompose(resources -> {
            // Skips resources without a version id as well, which is stricter than
            // checkSingleUpdateAsync alone.
            List<InstanceResource> resourcesToCheck = resources.stream()
                    .filter(r -> r.getProjectId() != null && r.getVersionId() != null)
                    .toList();

            if (resourcesToCheck.isEmpty()) {
                // Map.copyOf returns an immutable snapshot. Later changes to availableUpdates do
                // not reach the caller.
                return CompletableFuture.completedFuture(Map.copyOf(availableUpdates));
            }

            AtomicInteger completed = new AtomicInteger(0);
            List<CompletableFuture<Void>> futures = new ArrayList<>();

            for (InstanceResource resource : resourcesToCheck) {
                // Each failure is logged and turned into a normal completion. allOf therefore
                // never fails because of one resource, and the failed resource still advances the
                // progress count.
                CompletableFuture<Void> future = checkSingleUpdateAsync(instance, resource)
                        .exceptionally(ex -> {
                            Rebase.get().log("Failed to check updates for " + resource.getName() + ": " + ex.getMessage());
                            return null;
                        })
                        .thenRun(() -> {
                            // The counter makes progress values run 1..size without gaps. The
                            // callback runs on whichever thread completed that check, so calls may
                            // arrive from several threads.
                            int done = completed.incrementAndGet();
                            if (progressCallback != null) {
                                progressCallback.accept(done, resourcesToCheck.size());
                            }
                        });
                futures.add(future);
            }

            // Runs only after every per-resource future has finished, so the snapshot holds all
            // updates found in this pass.
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .thenApply(v -> Map.copyOf(availableUpdates));
        });
    }

    /**
     * Records an update in availableUpdates and on the resource's availableUpdate field, unless
     * the version is on the ignore list.
     */
    private CompletableFuture<Void> checkSingleUpdateAsync(Instance instance, InstanceResource resource) {
        if (resource.getProjectId() == null) return CompletableFuture.completedFuture(null);

        IResourceProvider provider = Rebase.get().getResourceProvider(resource.getProviderName());
        if (provider == null) return CompletableFuture.completedFuture(null);

        return provider.getResourceVersions(resource.getProjectId(), resolveInstanceForQuery(instance), resource.getType())
                .thenAccept(versions -> findLatestVersion(versions, resource.getVersionId(), resource.getVersion())
                        .ifPresent(latestVersion -> {
                            String updateKey = getIgnoredUpdateKey(resource.getProjectId(), latestVersion.id);
                            // The ignore key uses the newest version's id. If that exact version
                            // is ignored, the resource shows no update even when other newer
                            // versions exist.
                            if (!ignoredUpdates.contains(updateKey) && resource.getProjectId() != null) {
                                availableUpdates.put(resource.getProjectId(), latestVersion);
                                resource.availableUpdate = latestVersion;
                            }
                        }));
    }

    public CompletableFuture<Map<String, OnlineResourceVersion>> checkForUpdates(Instance instance) {
        return checkForUpdates(instance, null);
    }

    /**
     * Downloads the latest compatible version directly to the appropriate folder using the
     * global installation service.
     */
    public void quickDownload(Instance instance, IResourceProvider provider, OnlineResource resource, Runnable refreshCallback, ResourceType contextType) {
        // A random id per call keys this download's entry in the shared progress map.
        String taskId = UUID.randomUUID().toString();
        startQuickDownloadNotification(taskId, resource.title);

        ServerBackend backend = instance.getBackend();
        // With no backend, the download is counted as failed in the batch, and the provider is
        // never queried.
        if (backend == null) {
            finishQuickDownloadNotification(taskId, resource.title, "Backend is not initialized.", false);
            return;
        }

        provider.getLatestCompatibleVersion(resource.id, resolveInstanceForQuery(instance), contextType)
                .thenCompose(versionOpt -> {
                    if (versionOpt.isEmpty()) {
                        return CompletableFuture.failedFuture(new IOException("No compatible version found."));
                    }
                    OnlineResourceVersion version = versionOpt.get();
                    // Prefers the file flagged primary, else the first file. An empty file list
                    // throws inside this stage and surfaces through exceptionally as a failed
                    // download.
                    OnlineResourceVersion.VersionFile file = version.files.stream()
                            .filter(f -> f.primary).findFirst().orElse(version.files.getFirst());
                    updateQuickDownloadNotification(taskId, "Downloading " + file.filename, 0);

                    return installVersion(instance, provider, version, contextType, (current, total) -> {
                        if (total > 0) {
                            // Long arithmetic avoids overflow on large byte counts. For example,
                            // 512 of 2048 bytes gives (512*100)/2048 = 25.
                            updateQuickDownloadNotification(taskId, "Downloading " + file.filename, (int) ((current * 100L) / total));
                        }
                    })
                    .thenRun(() -> {
                        // The cache is invalidated before the refresh callback is queued, so the
                        // refresh reads the newly installed file.
                        Rebase.get().getResourceManager().invalidateCache(instance);
                        if (refreshCallback != null) ScreenManager.getInstance().execute(refreshCallback);
                        finishQuickDownloadNotification(taskId, resource.title, resource.title + " Added", true);
                    });
                })
                .exceptionally(e -> {
                    // Failures reaching exceptionally are usually wrapped in CompletionException,
                    // so the underlying cause's message is shown instead.
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    finishQuickDownloadNotification(taskId, resource.title, cause.getMessage(), false);
                    return null;
                });
    }

    /**
     * Runs on the ScreenManager executor, so the three notification methods apply in submission
     * order. A new batch starts when the notification is absent or inactive. It also starts when
     * nothing is in flight and every counted task has finished, so the counters restart at zero.
     */
    private void startQuickDownloadNotification(String taskId, String resourceName) {
        ScreenManager.getInstance().execute(() -> {
            synchronized (quickDownloadLock) {
                boolean resetBatch = quickDownloadProgress.isEmpty()
                        && quickDownloadTotal > 0
                        && quickDownloadFinished + quickDownloadFailed >= quickDownloadTotal;

                if (quickDownloadNotification != null && quickDownloadNotification.active) {
                    if (resetBatch) {
                        quickDownloadTotal = 0;
                        quickDownloadFinished = 0;
                        quickDownloadFailed = 0;
                        quickDownloadProgress.clear();
                        quickDownloadNotification.change("Quick Downloads", "Starting " + resourceName, Notification.Type.INFO, null);
                        quickDownloadNotification.update().loading(true).autoSlideOut(false).commit();
                    } else {
                        quickDownloadNotification.change("Quick Downloads", "Starting " + resourceName, Notification.Type.INFO, null);
                        quickDownloadNotification.update().loading(true).autoSlideOut(false).commit();
                    }
                } else {
                    quickDownloadNotification = new Notification.Builder()
                            .message("Quick Downloads")
                            .description("Starting " + resourceName)
                            .type(Notification.Type.INFO)
                            .loading(true)
                            .autoSlideOut(false)
                            .progress(0, 100)
                            .build();
                    quickDownloadTotal = 0;
                    quickDownloadFinished = 0;
                    quickDownloadFailed = 0;
                    quickDownloadProgress.clear();
                }

                // Every start adds one task of 100 progress units and seeds its entry at 0
                // percent.
                quickDownloadTotal++;
                quickDownloadProgress.put(taskId, 0);
                applyQuickDownloadProgress("Starting " + resourceName);
            }
        });
    }

    private void updateQuickDownloadNotification(String taskId, String description, int percentage) {
        ScreenManager.getInstance().execute(() -> {
            synchronized (quickDownloadLock) {
                // Once the notification is gone or inactive, progress for that task is dropped
                // rather than creating a new notification.
                if (quickDownloadNotification == null || !quickDownloadNotification.active) return;
                quickDownloadProgress.put(taskId, Math.clamp(percentage, 0, 100));
                applyQuickDownloadProgress(description);
            }
        });
    }

    private void finishQuickDownloadNotification(String taskId, String resourceName, String description, boolean success) {
        ScreenManager.getInstance().execute(() -> {
            synchronized (quickDownloadLock) {
                // If the notification is no longer active, this result is not counted, and the
                // task's map entry stays in place.
                if (quickDownloadNotification == null || !quickDownloadNotification.active) return;

                quickDownloadProgress.remove(taskId);
                if (success) {
                    quickDownloadFinished++;
                } else {
                    quickDownloadFailed++;
                }

                int completed = quickDownloadFinished + quickDownloadFailed;
                // All started tasks are accounted for, so the summary is shown. For example, total
                // 3, finished 2, failed 1 gives "2/3 Finished, 1 Failed" with the WARN type.
                if (completed >= quickDownloadTotal) {
                    String finishDescription = quickDownloadFailed > 0
                            ? quickDownloadFinished + "/" + quickDownloadTotal + " Finished, " + quickDownloadFailed + " Failed"
                            : quickDownloadFinished + "/" + quickDownloadTotal + " Finished";
                    quickDownloadNotification.change(
                            quickDownloadFailed > 0 ? "Quick Downloads Finished With Errors" : "Quick Downloads Finished",
                            finishDescription,
                            quickDownloadFailed > 0 ? Notification.Type.WARN : Notification.Type.SUCCESS,
                            null);
                    quickDownloadNotification.updateProgress(finishDescription, 100, 100);
                    quickDownloadNotification.update().loading(false).autoSlideOut(true).commit();
                } else {
                    // A null or blank description falls back to "<name> Finished" so the line is
                    // never empty.
                    applyQuickDownloadProgress(description != null && !description.isBlank()
                            ? description
                            : resourceName + " Finished");
                }
            }
        });
    }

    /**
     * Each task is worth 100 units: finished or failed tasks count in full, and in-flight tasks
     * add their current percentage. Example: total 3, one finished, one at 40 and one at 0 gives
     * 140 of 300. The max with 100 keeps the total above zero. Callers must hold the lock and have
     * a non-null notification.
     */
    private void applyQuickDownloadProgress(String description) {
        int activeProgress = quickDownloadProgress.values().stream().mapToInt(Integer::intValue).sum();
        int current = ((quickDownloadFinished + quickDownloadFailed) * 100) + activeProgress;
        int total = Math.max(100, quickDownloadTotal * 100);
        String suffix = quickDownloadFailed > 0
                ? " (" + quickDownloadFinished + "/" + quickDownloadTotal + " Finished, " + quickDownloadFailed + " Failed)"
                : " (" + quickDownloadFinished + "/" + quickDownloadTotal + " Finished)";
        quickDownloadNotification.updateProgress(description + suffix, current, total);
    }

    /**
     * Takes a backup if requested, then installs and swaps the files, then queues the refresh,
     * then shows a success notification. The undo action on that notification restores the backup.
     */
    public CompletableFuture<Void> performUpdate(Instance instance, InstanceResource resource, OnlineResourceVersion newVersion, BiConsumer<Long, Long> progressCallback, Runnable refreshCallback, boolean backup, int retentionDays) {
        BackupManager backupManager = Rebase.get().getBackupManager();
        AtomicReference<BackupInfo> backupInfoRef = new AtomicReference<>();

        CompletableFuture<BackupInfo> backupFuture = backup
                ? createBackup(instance, "Pre-Update backup | " + resource.getName(), backupManager, retentionDays)
                : CompletableFuture.completedFuture(null);

        return backupFuture
                .thenCompose(backupInfo -> {
                    backupInfoRef.set(backupInfo);
                    return performUpdateInternal(instance, resource, newVersion, progressCallback);
                })
                .thenRun(() -> {
                    if (refreshCallback != null) {
                        ScreenManager.getInstance().execute(refreshCallback);
                    }
                    // createUndoAction returns null when no backup was taken, so the notification
                    // then carries no undo action.
                    Runnable undoAction = createUndoAction(backupInfoRef.get(), backupManager, refreshCallback,
                            resource.getName() + " Was Restored.", "Update Undone");
                    new Notification("Update Complete", resource.getName() + " Updated To " + newVersion.versionNumber, Notification.Type.SUCCESS, undoAction);
                })
                .exceptionally(ex -> {
                    // handleUpdateFailure starts the restore and rethrows. The returned future
                    // therefore still completes exceptionally despite this exceptionally stage.
                    handleUpdateFailure(ex, backupInfoRef.get(), backupManager, refreshCallback);
                    return null;
                });
    }

    /**
     * Installs the new version, then works out where its file landed. It uses the same
     * primary-file choice as the installer, so finalizeUpdate can remove the old file.
     */
    private CompletableFuture<Void> performUpdateInternal(Instance instance, InstanceResource resource, OnlineResourceVersion newVersion, BiConsumer<Long, Long> progressCallback) {
        IResourceProvider provider = Rebase.get().getResourceProvider(resource.getProviderName());
        if (provider == null) return CompletableFuture.failedFuture(new IOException("Provider not found: " + resource.getProviderName()));

        return ResourceInstallationService.getInstance().performUpdate(instance, provider, newVersion, resource.getType(), progressCallback)
                .thenCompose(v -> {
                    OnlineResourceVersion.VersionFile fileToDownload = newVersion.files.stream().filter(f -> f.primary).findFirst().orElse(newVersion.files.getFirst());

                    ResourceType type = resource.getType();
                    Path destinationDir = ResourceInstallationService.getInstance().resolveDestinationPath(type);

                    // Server data packs live inside the world folder, named by server.properties
                    // "level-name" and defaulting to "world".
                    if (instance.isServer() && type == ResourceType.DATA_PACK) {
                        String worldName = instance.getServerProperties().getProperty("level-name", "world");
                        destinationDir = Paths.get(instance.getPath(), worldName, type.getDirectoryName());
                    } else {
                        // Path.resolve returns the destination unchanged if it is already
                        // absolute; otherwise it is placed under the instance directory.
                        destinationDir = Paths.get(instance.getPath()).resolve(destinationDir);
                    }

                    Path newFilePath = destinationDir.resolve(fileToDownload.filename);
                    return finalizeUpdate(instance, resource, newFilePath, newVersion);
                });
    }

    /**
     * Keeps the old resource's enabled state: if it was disabled, the new file is renamed with a
     * ".disabled" suffix. sameFile compares normalized absolute paths, so the old file is not
     * deleted when the new file took its exact path.
     */
    private CompletableFuture<Void> finalizeUpdate(Instance instance, InstanceResource oldResource, Path newFile, OnlineResourceVersion newVersion) {
        Path finalPath = !oldResource.isEnabled() ? Paths.get(newFile + ".disabled") : newFile;
        boolean sameFile = finalPath.toAbsolutePath().normalize().equals(oldResource.getPath().toAbsolutePath().normalize());
        ServerBackend backend = instance.getBackend();
        // With a backend, the rename and delete run through its file system one after the other.
        // The cache is invalidated only after both succeed.
        if (backend != null) {
            CompletableFuture<Void> renameFuture = !oldResource.isEnabled()
                    ? backend.getFileSystem().rename(newFile, Paths.get(newFile + ".disabled"))
                    : CompletableFuture.completedFuture(null);

            return renameFuture.thenCompose(v -> sameFile
                            ? CompletableFuture.<Void>completedFuture(null)
                            : backend.getFileSystem().delete(Collections.singletonList(oldResource.getPath())))
                    .thenRun(() -> Rebase.get().getResourceManager().invalidateCache(instance));
        }

        // Without a backend, the work runs on the common pool. Checked exceptions are wrapped in
        // CompletionException so the returned future fails.
        return CompletableFuture.runAsync(() -> {
            try {
                // REPLACE_EXISTING overwrites an existing ".disabled" file of the same name. When
                // that file is the old resource, sameFile is true and no delete follows.
                if (!oldResource.isEnabled()) Files.move(newFile, Paths.get(newFile + ".disabled"), StandardCopyOption.REPLACE_EXISTING);
                if (!sameFile) Files.delete(oldResource.getPath());
                Rebase.get().getResourceManager().invalidateCache(instance);
            } catch (Exception e) { throw new CompletionException(e); }
        });
    }

    /**
     * Installs the version, then collects the project ids already installed and resolves the
     * version's dependencies. Dependencies not yet present are installed in parallel with the same
     * type and no progress callback. Adding each id before installing stops duplicate entries in
     * the dependency list from installing twice.
     */
    public CompletableFuture<Void> installVersion(Instance instance, IResourceProvider provider, OnlineResourceVersion version, ResourceType type, BiConsumer<Long, Long> progressCallback) {
        return ResourceInstallationService.getInstance().installResource(instance, provider, version, progressCallback, type)
                .thenCompose(v -> Rebase.get().getResourceManager().getResources(instance).thenCompose(installed -> {
                    Set<String> installedIds = installed.stream()
                            .map(InstanceResource::getProjectId)
                            .filter(Objects::nonNull)
                            .collect(java.util.concurrent.ConcurrentHashMap::newKeySet, Set::add, Set::addAll);

                    // Counting the version being installed as present stops a dependency pointing
                    // back to it from reinstalling it.
                    if (version.projectId != null) installedIds.add(version.projectId);

                    return ResourceInstallationService.getInstance().resolveDependencies(provider, version, instance)
                            .thenCompose(deps -> {
                                List<CompletableFuture<Void>> futures = new ArrayList<>();
                                for (OnlineResourceVersion depVer : deps) {
                                    if (installedIds.contains(depVer.projectId)) continue;
                                    installedIds.add(depVer.projectId);
                                    futures.add(ResourceInstallationService.getInstance().installResource(instance, provider, depVer, null, type));
                                }
                                return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
                            });
                }));
    }

    private CompletableFuture<Void> installDependencies(Instance instance, OnlineResourceVersion version, IResourceProvider provider, ResourceType type, Set<String> installedIds) {
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> resolveAndInstallDependency(Instance instance, OnlineResourceVersion.Dependency dep, IResourceProvider provider, ResourceType type, Set<String> installedIds) {
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<BackupInfo> createBackup(Instance instance, String description, BackupManager backupManager, int retentionDays) {
        // Converts the retention period in days into a Duration for the backup manager.
        return backupManager.createBackup(instance, description, List.of(), java.time.Duration.ofDays(retentionDays));
    }

    /**
     * Returns a runnable that restores the backup, then refreshes and shows an info notification
     * on the ScreenManager thread. A restore failure is shown as an error notification instead.
     */
    private Runnable createUndoAction(BackupInfo backupInfo, BackupManager backupManager, Runnable refreshCallback, String successMessage, String title) {
        if (backupInfo == null) return null;
        return () -> backupManager.restoreBackup(backupInfo)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    if (refreshCallback != null) refreshCallback.run();
                    new Notification(title, successMessage, Notification.Type.INFO);
                }))
                .exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Undo Failed", ex.getMessage(), Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * The restore is started but not awaited; only its failure is logged. The rethrow makes the
     * calling exceptionally stage fail with the original error.
     */
    private void handleUpdateFailure(Throwable ex, BackupInfo backupInfo, BackupManager backupManager, Runnable refreshCallback) {
        if (backupInfo != null) {
            backupManager.restoreBackup(backupInfo).whenComplete((res, err) -> {
                if (err != null) Rebase.get().log("Auto-Restore Failed: " + err.getMessage());
                else if (refreshCallback != null) ScreenManager.getInstance().execute(refreshCallback);
            });
        }
        throw new CompletionException(ex);
    }

    /**
     * Lists modpack versions other than the installed version id that are strictly newer by
     * version number, sorted by publish date newest first with null dates last. A missing modpack
     * id or provider, or an unknown provider, yields an empty list.
     */
    public CompletableFuture<List<OnlineResourceVersion>> getAvailableModpackUpdates(Instance instance) {
        if (instance.getModpackProjectId() == null || instance.getModpackProvider() == null) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        IResourceProvider provider = Rebase.get().getResourceProvider(instance.getModpackProvider());
        if (provider == null) return CompletableFuture.completedFuture(Collections.emptyList());

        return provider.getResourceVersions(instance.getModpackProjectId(), Collections.emptyList(), Collections.emptyList(), ResourceType.MODPACK)
                .thenApply(versions -> {
                    VersionComparator versionComparator = new VersionComparator();
                    return versions.stream()
                            .filter(v -> v != null && v.id != null && !v.id.equals(instance.getModpackVersionId()) && v.versionNumber != null)
                            .filter(v -> versionComparator.compare(v.versionNumber, instance.getModpackVersionNumber()) > 0)
                            .sorted(Comparator.comparing((OnlineResourceVersion v) -> v.datePublished, Comparator.nullsLast(Comparator.reverseOrder())))
                            .collect(Collectors.toList());
                });
    }

    /**
     * A read-only live view, so it changes as later checks clear and refill the map.
     */
    public Map<String, OnlineResourceVersion> getAvailableUpdates() { return Collections.unmodifiableMap(availableUpdates); }

    /**
     * One backup covers the whole batch. All updates start at once, so a failure in any of them
     * fails the batch and triggers a restore of everything, including updates that already
     * succeeded. progressCallback is invoked without a null check, so it must be non-null.
     */
    public CompletableFuture<Void> performBulkUpdate(Instance instance, List<UpdateInfo> updates, BiConsumer<String, Integer> progressCallback, Runnable refreshCallback, boolean backup, int retentionDays) {
        if (updates == null || updates.isEmpty()) return CompletableFuture.completedFuture(null);
        BackupManager backupManager = Rebase.get().getBackupManager();
        AtomicReference<BackupInfo> backupInfoRef = new AtomicReference<>();

        CompletableFuture<BackupInfo> backupFuture = backup
                ? createBackup(instance, "Pre-Update backup for " + updates.size() + " resources", backupManager, retentionDays)
                : CompletableFuture.completedFuture(null);

        return backupFuture.thenCompose(backupInfo -> {
            backupInfoRef.set(backupInfo);
            int total = updates.size();
            List<CompletableFuture<Void>> updateFutures = new ArrayList<>();

            for (int i = 0; i < total; i++) {
                UpdateInfo updateInfo = updates.get(i);
                int currentCount = i + 1;
                BiConsumer<Long, Long> singleProgress = (current, max) -> {
                    String text = String.format("Updating %s (%d/%d)...", updateInfo.resource.getName(), currentCount, total);
                    if (max > 0) text += String.format(" %d/%d KB", current / 1024, max / 1024);
                    // The overall percentage is the slot of finished items plus this item's share.
                    // Example: total 4, item 3 at half its bytes gives 2*100/4 + 50/4 = 62.5,
                    // truncated to 62.
                    int percentage = (int) ((((currentCount - 1) * 100.0) / total) + ((max > 0 ? (current * 100.0 / max) / total : 0)));
                    progressCallback.accept(text, percentage);
                };
                // Reports each item's starting percentage as the loop queues it, before any bytes
                // arrive.
                progressCallback.accept(String.format("Updating %s (%d/%d)...", updateInfo.resource.getName(), currentCount, total), (int) (((currentCount - 1) * 100.0) / total));
                updateFutures.add(performUpdateInternal(instance, updateInfo.resource, updateInfo.newVersion, singleProgress));
            }

            return CompletableFuture.allOf(updateFutures.toArray(new CompletableFuture[0]))
                    .thenRun(() -> {
                        Runnable undoAction = createUndoAction(backupInfoRef.get(), backupManager, refreshCallback,
                                "All updated resources were restored.", "Bulk Update Undone");
                        new Notification("Update Complete", updates.size() + " resources updated successfully.", Notification.Type.SUCCESS, undoAction);
                    });
        }).exceptionally(ex -> {
            handleUpdateFailure(ex, backupInfoRef.get(), backupManager, refreshCallback);
            return null;
        });
    }

    /**
     * Ignores the current version id and entries missing a number or date. Picks the highest
     * version number, and breaks ties by the later publish date; an unparseable date counts as the
     * epoch and is logged. The pick is returned only if it is strictly newer than the current
     * number. With a null current number the comparator returns 1, so any pick qualifies.
     */
    public Optional<OnlineResourceVersion> findLatestVersion(List<OnlineResourceVersion> versions, String currentVersionId, String currentVersionNumber) {
        VersionComparator versionComparator = new VersionComparator();
        Optional<OnlineResourceVersion> latestAvailable = versions.stream()
                .filter(v -> v != null && v.id != null && !v.id.equals(currentVersionId) && v.versionNumber != null && v.datePublished != null)
                .max(Comparator.comparing((OnlineResourceVersion v) -> v.versionNumber, versionComparator)
                        .thenComparing(v -> {
                            try { return Instant.parse(v.datePublished); }
                            catch (DateTimeParseException e) {
                                Rebase.get().log("Could not parse date: " + v.datePublished + " for version " + v.id);
                                return Instant.EPOCH;
                            }
                        }));

        if (latestAvailable.isPresent() && versionComparator.compare(latestAvailable.get().versionNumber, currentVersionNumber) > 0) {
            return latestAvailable;
        }
        return Optional.empty();
    }

    /**
     * Key format shared by the ignore check and ignoreUpdate, for example "abc:v2".
     */
    private String getIgnoredUpdateKey(String projectId, String versionId) { return projectId + ":" + versionId; }

    public void ignoreUpdate(String projectId, String versionId) {
        // The file is written only when the key was not already present.
        if (ignoredUpdates.add(getIgnoredUpdateKey(projectId, versionId))) saveIgnoredUpdates();
    }

    /**
     * Swaps a "latest" version id for the newest local release by release time, with null times
     * ranked lowest, or "any" when no release exists. The swap happens on a copy, so the real
     * instance keeps "latest".
     */
    private Instance resolveInstanceForQuery(Instance instance) {
        if (instance != null && "latest".equalsIgnoreCase(instance.getVersionId())) {
            String latestVersion = Rebase.get().getLocalBaseVersions().stream()
                    .filter(v -> "release".equalsIgnoreCase(v.getType()))
                    .max(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsFirst(String::compareTo)))
                    .map(GameVersion::getId).orElse("any");
            Instance searchInstance = new Instance(instance, instance.getName());
            searchInstance.setVersionId(latestVersion);
            return searchInstance;
        }
        return instance;
    }
}
