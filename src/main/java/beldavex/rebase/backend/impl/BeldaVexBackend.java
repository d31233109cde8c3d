/*
 * Adapts one BeldaVex-hosted server to the ServerBackend contract. The constructor reads the
 * server identifier from the config credentials and registers two features that getFeature hands
 * out by class: a backup feature that forwards each call to the API client with that identifier,
 * and a modpack feature. connect only checks that the signed-in account lists the server and then
 * sets a flag, while disconnect clears the flag without calling the API. The modpack feature
 * writes what it installed back into the same credentials map, which getInstalledModpackInfo,
 * checkForModpackUpdates and updateModpack later read.
 */
package beldavex.rebase.backend.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.backend.ExecutionProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.BackupFeature;
import beldavex.rebase.backend.feature.ModpackManagementFeature;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;

/**
 * A server hosted by BeldaVex, reached through the BeldaVex API with the signed-in session.
 * The backend config's "identifier" credential names the hosted server. The API offers backups, file pulls and
 * modpack preflight; it gives no file access and no console, so those parts are reported as unsupported.
 */
public class BeldaVexBackend implements ServerBackend {
    /**
     * Prefix of the credential keys that record the installed pack, such as "modpack.provider" and
     * "modpack.versionId".
     */
    private static final String MODPACK_KEY = "modpack.";

    private final BackendConfig config;
    private final Instance instance;
    private final String serverId;
    /**
     * Keyed by feature interface; registerFeature's signature ties each stored value to the type
     * of its key.
     */
    private final Map<Class<? extends BackendFeature>, BackendFeature> features = new HashMap<>();
    /**
     * Volatile, so the flag set by connect is visible to other threads calling isConnected.
     */
    private volatile boolean connected;

    public BeldaVexBackend(BackendConfig config, Instance instance) {
        this.config = config;
        this.instance = instance;
        // A missing map is replaced inside the config itself, so the modpack details written later
        // land in that same object.
        if (config.credentials == null) config.credentials = new HashMap<>();
        this.serverId = config.credentials.get("identifier");
        // A null or blank identifier fails construction with IllegalArgumentException before any
        // feature is registered.
        if (serverId == null || serverId.isBlank()) throw new IllegalArgumentException("A BeldaVex backend needs the server identifier");
        registerFeature(BackupFeature.class, new CloudBackups());
        registerFeature(ModpackManagementFeature.class, new HostedModpacks());
    }

    private static BeldaVexApiClient api() {
        // Fetched on every call rather than kept in a field.
        return BeldaVex.getInstance().getApi();
    }

    @Override
    public void connect() {
        // join blocks; a failed request escapes connect as a CompletionException.
        List<ServerModels.ClientServerView> servers = api().getServers().join();
        // A null list or a list without this identifier leaves connected false and throws.
        if (servers == null || servers.stream().noneMatch(s -> serverId.equals(s.identifier))) {
            throw new IllegalStateException("The BeldaVex account has no server " + serverId);
        }
        connected = true;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public FileSystemProvider getFileSystem() {
        throw new UnsupportedOperationException("The BeldaVex API gives no file access to hosted servers");
    }

    @Override
    public ExecutionProvider getExecution() {
        throw new UnsupportedOperationException("The BeldaVex API gives no console or power control of hosted servers");
    }

    @Override
    public <T extends BackendFeature> Optional<T> getFeature(Class<T> featureClass) {
        // An unregistered class gives an empty Optional; the cast cannot fail for entries added
        // through registerFeature.
        return Optional.ofNullable(featureClass.cast(features.get(featureClass)));
    }

    @Override
    public <T extends BackendFeature> void registerFeature(Class<T> featureClass, T feature) {
        // Registering a second feature for the same class replaces the first.
        features.put(featureClass, feature);
    }

    private class CloudBackups implements BackupFeature {
        @Override
        public CompletableFuture<List<ServerModels.Backup>> getBackups() {
            return api().getBackups(serverId);
        }

        @Override
        public CompletableFuture<ServerModels.Backup> createBackup(String name, List<String> ignored, boolean isLocked) {
            return api().createBackup(serverId, name, ignored, isLocked);
        }

        @Override
        public CompletableFuture<Void> deleteBackup(String backupUuid) {
            return api().deleteBackup(serverId, backupUuid);
        }

        @Override
        public CompletableFuture<String> getDownloadUrl(String backupUuid) {
            return api().getBackupDownloadUrl(serverId, backupUuid);
        }

        @Override
        public CompletableFuture<Void> restoreBackup(String backupUuid, boolean truncateDirectory) {
            return api().restoreBackup(serverId, backupUuid, truncateDirectory);
        }

        @Override
        public CompletableFuture<ServerModels.Backup> toggleBackupLock(String backupUuid) {
            return api().toggleBackupLock(serverId, backupUuid);
        }
    }

    /**
     * The host checks the pack (preflight) and pulls its file into the server's root. What was installed is kept in
     * the backend config ("modpack.*" credentials), which the instance saves with its properties.
     */
    private class HostedModpacks implements ModpackManagementFeature {
        @Override
        public CompletableFuture<Optional<ModpackInfo>> getInstalledModpackInfo() {
            Map<String, String> c = config.credentials;
            // Provider and project id must both be recorded; version id and number may be null in
            // the returned info.
            String provider = c.get(MODPACK_KEY + "provider"), projectId = c.get(MODPACK_KEY + "projectId");
            return CompletableFuture.completedFuture(provider == null || projectId == null ? Optional.empty()
                    : Optional.of(new ModpackInfo(provider, projectId, c.get(MODPACK_KEY + "versionId"), c.get(MODPACK_KEY + "versionNumber"))));
        }

        @Override
        public CompletableFuture<Optional<OnlineResourceVersion>> checkForModpackUpdates() {
            return getInstalledModpackInfo().thenCompose(info -> {
                if (info.isEmpty()) return CompletableFuture.completedFuture(Optional.<OnlineResourceVersion>empty());
                // The latest compatible version is dropped when its id equals the recorded version
                // id, so an up-to-date pack yields an empty Optional; an unknown provider fails
                // the returned future.
                return provider(info.get().provider()).getLatestCompatibleVersion(info.get().projectId(), instance, ResourceType.MODPACK)
                        .thenApply(latest -> latest.filter(v -> !v.id.equals(info.get().versionId())));
            });
        }

        // provider: the resource provider's name (ResourceInstallationService passes it here); targetPath is not used,
        // the host installs into the server's root
        @Override
        public CompletableFuture<Void> installModpack(String provider, OnlineResourceVersion version, String targetPath,
                BiConsumer<Long, Long> onProgress) {
            // Takes the first primary file, else the first file: files [a, b] with only b primary
            // give b, and [a, c] with neither primary give a.
            OnlineResourceVersion.VersionFile file = version.files == null ? null
                    : version.files.stream().filter(f -> f.primary).findFirst().orElse(version.files.isEmpty() ? null : version.files.getFirst());
            if (file == null || file.url == null || file.url.isBlank()) {
                return CompletableFuture.failedFuture(new IllegalStateException("The modpack version has no download link"));
            }
            // Progress counts two steps: 0/2 before the preflight, 1/2 after it passes, and 2/2
            // once the pull has finished and the pack has been recorded.
            if (onProgress != null) onProgress.accept(0L, 2L);
            // Only the first game version and first loader are sent; an empty or missing list
            // sends null.
            String gameVersion = version.gameVersions == null || version.gameVersions.isEmpty() ? null : version.gameVersions.getFirst();
            String loader = version.loaders == null || version.loaders.isEmpty() ? null : version.loaders.getFirst();
            // provider must not be null; it is lowercased with Locale.ROOT so the default locale
            // (for example Turkish dotless i) cannot change the name sent.
            return api().preflightModpackInstall(provider.toLowerCase(Locale.ROOT), version.projectId, version.id, file.id, file.url, gameVersion, loader)
                    .thenCompose(preflight -> {
                        int manual = preflight == null || preflight.manualFiles == null ? 0 : preflight.manualFiles.size();
                        // A pack with files that need manual download is refused unless the
                        // version carries a modpack resolution id; three such files give "3 files
                        // of this modpack must be downloaded by hand first".
                        if (manual > 0 && version.modpackResolutionId == null) {
                            throw new IllegalStateException(manual + " files of this modpack must be downloaded by hand first");
                        }
                        if (onProgress != null) onProgress.accept(1L, 2L);
                        // The file is pulled into "/" under its own filename, which is why
                        // targetPath is ignored.
                        return api().pullFile(serverId, file.url, "/", file.filename);
                    })
                    .thenRun(() -> {
                        // Recorded only after the pull succeeds, so a failed preflight or pull
                        // leaves the previously recorded pack unchanged.
                        config.credentials.put(MODPACK_KEY + "provider", provider);
                        config.credentials.put(MODPACK_KEY + "projectId", version.projectId);
                        config.credentials.put(MODPACK_KEY + "versionId", version.id);
                        config.credentials.put(MODPACK_KEY + "versionNumber", version.versionNumber);
                        if (onProgress != null) onProgress.accept(2L, 2L);
                    });
        }

        @Override
        public CompletableFuture<Void> updateModpack(String projectId, String newVersion, BiConsumer<Long, Long> onProgress) {
            return getInstalledModpackInfo().thenCompose(info -> {
                // Fails when nothing is recorded or when the recorded project differs from the one
                // asked for.
                if (info.isEmpty() || !info.get().projectId().equals(projectId)) {
                    return CompletableFuture.failedFuture(new IllegalStateException("Modpack " + projectId + " is not installed on this server"));
                }
                // newVersion is passed to the provider as a version id, and the result goes
                // through installModpack with the recorded provider, which overwrites the recorded
                // details.
                return provider(info.get().provider()).getResourceVersion(newVersion)
                        .thenCompose(version -> installModpack(info.get().provider(), version, null, onProgress));
            });
        }

        private IResourceProvider provider(String name) {
            IResourceProvider provider = Rebase.get().getResourceProvider(name);
            // Thrown inside a thenCompose stage in both callers, so an unknown name fails the
            // returned future rather than escaping the call.
            if (provider == null) throw new IllegalStateException("Unknown resource provider " + name);
            return provider;
        }
    }
}
