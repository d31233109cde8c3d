/*
 * Installs online resource versions into an instance and works out the directory they go into. An
 * install picks the version's primary file and resolves a destination from an explicit type, the
 * version's project type or a provider lookup. It then hands the download to the backend's
 * NetworkTransferFeature, logs it and records the file's SHA-1 metadata. Modpacks go to the
 * backend's ModpackManagementFeature instead, and the update calls choose between the two paths.
 * Required dependencies are resolved concurrently into a de-duplicated list. For this they use a
 * derived instance context whose game version and loader can be filled in from the source version.
 */
package beldavex.rebase.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.feature.ModpackManagementFeature;
import beldavex.rebase.backend.feature.NetworkTransferFeature;
import beldavex.rebase.feature.FeatureResolver;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.resource.ResourceMetadata;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.ui.widgets.ExternalDownloadCenter;
import beldavex.rebase.util.FileUtils;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.rescreen.ReScreen;

/**
 * Service responsible for installing resources from online providers.
 */
public class ResourceInstallationService {

    /**
     * Created by getInstance on its first call and returned to every later caller.
     */
    private static ResourceInstallationService instance;

    public static ResourceInstallationService getInstance() {
        if (instance == null) {
            instance = new ResourceInstallationService();
        }
        return instance;
    }

    /**
     * Installs a resource version to the specified instance.
     */
    public CompletableFuture<Void> installResource(Instance instance, IResourceProvider provider, OnlineResourceVersion version, BiConsumer<Long, Long> progress) {
        return installResource(instance, provider, version, progress, null, null);
    }

    public CompletableFuture<Void> installResource(Instance instance, IResourceProvider provider, OnlineResourceVersion version, BiConsumer<Long, Long> progress, ResourceType contextType) {
        return installResource(instance, provider, version, progress, contextType, null);
    }

    /**
     * Fails before any network work when the backend offers no NetworkTransferFeature or the
     * version has no files. The path logged and hashed afterwards is destination/filename of the
     * selected file.
     */
    public CompletableFuture<Void> installResource(Instance instance, IResourceProvider provider, OnlineResourceVersion version, BiConsumer<Long, Long> progress, ResourceType contextType, String projectName) {
        instance.getBackend();
        NetworkTransferFeature transfer = FeatureResolver.resolve(instance, NetworkTransferFeature.class);
        if (transfer == null) {
            return CompletableFuture.failedFuture(new UnsupportedOperationException("Backend does not support resource installation"));
        }

        OnlineResourceVersion.VersionFile file = selectPrimaryFile(version);
        if (file == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No files available for this version."));
        }

        return resolveDestinationPathAsync(instance, provider, version, contextType)
                .thenCompose(destination -> transfer.downloadAndInstall(provider, version, file, destination, progress).thenRun(() -> {
                    // Backslashes become forward slashes only for the log text; the path passed to
                    // rememberInstalledFile is unchanged.
                    String displayPath = destination.resolve(file.filename).toString().replace('\\', '/');
                    // The logged name prefers the caller's project name, then the version name,
                    // then the version number.
                    String displayName = projectName != null && !projectName.isBlank()
                            ? projectName
                            : (version.name != null ? version.name : version.versionNumber);
                    RebaseLogger.log("Installed " + displayName + " " + version.versionNumber + " (" + file.filename + ") to " + displayPath + " on instance " + instance.getName());
                    rememberInstalledFile(provider, version, destination.resolve(file.filename));
                }));
    }

    /**
     * Records which project and version a file installed into a local folder is, by its SHA-1, so that the file is
     * known as installed and its updates can be checked: only Modrinth can name a file from its hash alone.
     */
    public void rememberInstalledFile(IResourceProvider provider, OnlineResourceVersion version, Path file) {
        if (version.projectId == null || version.projectId.isBlank() || !Files.isRegularFile(file)) return;
        String sha1 = FileUtils.calculateSHA1(file);
        if (sha1 != null) {
            Rebase.get().getResourceMetadataManager().put(sha1,
                    new ResourceMetadata(provider.getName(), version.projectId, version.id, version.versionNumber));
        }
    }

    public CompletableFuture<Void> installModpack(Instance instance, String providerName, String projectId, String versionId, OnlineResourceVersion version, BiConsumer<Long, Long> progress) {
        // The URL is null when the version has no files; it is handed to the backend as it is.
        String downloadUrl = getPrimaryFileUrl(version);
        ModpackManagementFeature modpackFeature = FeatureResolver.resolve(instance, ModpackManagementFeature.class);
        if (modpackFeature != null) {
            return modpackFeature.installModpack(providerName, version, downloadUrl, progress);
        }
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Backend does not support modpack installation via Feature API"));
    }

    public CompletableFuture<Void> performUpdate(Instance instance, IResourceProvider provider, OnlineResourceVersion newVersion, BiConsumer<Long, Long> progress) {
        // Progress is primed to 0 of 100 before either path starts. Modpack versus single resource
        // is decided by comparing the version's project type string with MODPACK's Modrinth
        // project type; anything else installs with no context type, so the destination comes from
        // the version itself.
        if (progress != null) progress.accept(0L, 100L);
        if (ResourceType.MODPACK.getModrinthProjectType().equals(newVersion.projectType)) {
            return installModpack(instance, provider.getName(), newVersion.projectId, newVersion.id, newVersion, progress);
        } else {
            return installResource(instance, provider, newVersion, progress);
        }
    }

    /**
     * Performs an update using an explicit resource type.
     */
    public CompletableFuture<Void> performUpdate(Instance instance, IResourceProvider provider, OnlineResourceVersion newVersion, ResourceType type, BiConsumer<Long, Long> progress) {
        // Here the caller's type decides: MODPACK goes to installModpack, and any other type,
        // including null, is passed through as the context type that steers the destination
        // directory.
        if (progress != null) progress.accept(0L, 100L);
        if (type == ResourceType.MODPACK) {
            return installModpack(instance, provider.getName(), newVersion.projectId, newVersion.id, newVersion, progress);
        } else {
            return installResource(instance, provider, newVersion, progress, type);
        }
    }

    /**
     * Only dependencies with a project or version id that are required are resolved, and all of
     * them at once; a null or blank dependency type counts as required. Results are collected in
     * completion order, not declaration order. A dependency whose named version is not found fails
     * its future, and with it the combined result.
     */
    public CompletableFuture<List<OnlineResourceVersion>> resolveDependencies(IResourceProvider provider, OnlineResourceVersion version, Instance instance) {
        if (version.dependencies == null || version.dependencies.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }

        List<CompletableFuture<Optional<OnlineResourceVersion>>> futures = version.dependencies.stream()
                .filter(dep -> dep != null && ((dep.projectId != null && !dep.projectId.isBlank()) || (dep.versionId != null && !dep.versionId.isBlank())))
                .filter(dep -> dep.dependencyType == null || dep.dependencyType.isBlank() || "required".equalsIgnoreCase(dep.dependencyType))
                .map(dep -> resolveDependencyVersion(provider, version, dep, instance))
                .toList();

        // The key set de-duplicates by project id across the concurrent callbacks, so two
        // dependencies resolving to the same project add only the first to finish; a version
        // without a project id is always added.
        Set<String> installedProjectIds = ConcurrentHashMap.newKeySet();
        List<OnlineResourceVersion> resolved = Collections.synchronizedList(new ArrayList<>());

        CompletableFuture<?>[] processedFutures = futures.stream().map(f -> f.thenAccept(opt -> {
            if (opt.isEmpty()) {
                return;
            }

            OnlineResourceVersion dependencyVersion = opt.get();
            if (dependencyVersion.projectId != null && !dependencyVersion.projectId.isBlank()) {
                if (installedProjectIds.add(dependencyVersion.projectId)) {
                    resolved.add(dependencyVersion);
                }
            } else {
                resolved.add(dependencyVersion);
            }
        })).toArray(CompletableFuture[]::new);

        return CompletableFuture.allOf(processedFutures).thenApply(v -> resolved);
    }

    private CompletableFuture<Optional<OnlineResourceVersion>> resolveDependencyVersion(IResourceProvider provider, OnlineResourceVersion sourceVersion, OnlineResourceVersion.Dependency dependency, Instance instance) {
        // A version id takes precedence over a project id; a null answer for it becomes a failure
        // rather than an empty result.
        if (dependency.versionId != null && !dependency.versionId.isBlank()) {
            return provider.getResourceVersion(dependency.versionId).thenCompose(version -> {
                if (version == null) {
                    return CompletableFuture.failedFuture(new IllegalStateException("Required dependency version not found: " + dependency.versionId));
                }
                return CompletableFuture.completedFuture(Optional.of(version));
            });
        }

        // With neither a version id nor a project id there is nothing to look up, so the
        // dependency resolves to empty and is dropped.
        if (dependency.projectId == null || dependency.projectId.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Project lookups use the source version's project type and a derived context, so an
        // instance lacking a game version or loader can still be matched using what the source
        // version declares.
        ResourceType typeContext = ResourceType.getTypeFromString(sourceVersion.projectType);
        Instance dependencyContext = buildDependencyContext(instance, sourceVersion);

        return resolveDependencyByProject(provider, dependency.projectId, dependencyContext, typeContext);
    }

    private CompletableFuture<Optional<OnlineResourceVersion>> resolveDependencyByProject(IResourceProvider provider, String projectId, Instance instance, ResourceType typeContext) {
        // Modrinth is queried for its filtered version list directly; any other provider first
        // fetches the project details, then asks for the latest compatible version by the id
        // returned, yielding empty when the project is not found.
        if ("Modrinth".equalsIgnoreCase(provider.getName())) {
            return resolveModrinthDependencyByProject(provider, projectId, instance, typeContext);
        }

        return provider.getResourceDetails(projectId).thenCompose(resource -> {
            if (resource == null) {
                return CompletableFuture.completedFuture(Optional.empty());
            }
            return provider.getLatestCompatibleVersion(resource.id, instance, typeContext);
        });
    }

    private CompletableFuture<Optional<OnlineResourceVersion>> resolveModrinthDependencyByProject(IResourceProvider provider, String projectId, Instance instance, ResourceType typeContext) {
        // Empty loader and game-version lists are passed when the instance has none; loaders come
        // from the instance's provider tokens for the type, and game versions hold at most the
        // instance's own version id.
        List<String> loaders = List.of();
        if (instance != null) {
            loaders = instance.getProviderLoaderTokens(typeContext);
        }

        List<String> gameVersions = List.of();
        if (instance != null && instance.getVersionId() != null && !instance.getVersionId().isBlank()) {
            gameVersions = List.of(instance.getVersionId());
        }

        return provider.getResourceVersions(projectId, loaders, gameVersions, typeContext).thenApply(versions -> {
            if (versions == null || versions.isEmpty()) {
                return Optional.empty();
            }

            // Among versions with at least one file the newest publish date wins; versions with a
            // missing or unparseable date rank as EPOCH and lose to any dated one. Empty when none
            // qualifies.
            return versions.stream()
                    .filter(version -> version != null && version.files != null && !version.files.isEmpty())
                    .max(Comparator.comparing(this::dependencyPublishedAt));
        });
    }

    /**
     * Instant.parse accepts only ISO-8601 instant text ending in an offset such as Z; blank or
     * other text falls back to EPOCH instead of throwing.
     */
    private Instant dependencyPublishedAt(OnlineResourceVersion version) {
        if (version.datePublished == null || version.datePublished.isBlank()) {
            return Instant.EPOCH;
        }

        try {
            return Instant.parse(version.datePublished);
        } catch (DateTimeException ignored) {
            return Instant.EPOCH;
        }
    }

    /**
     * The setters below act on a new Instance built from the given one, not on the caller's
     * object; with no instance a placeholder context is built. A blank game version is filled from
     * the source version's first listed one, and a missing or VANILLA loader is replaced by an
     * inferred one when inference succeeds.
     */
    private Instance buildDependencyContext(Instance instance, OnlineResourceVersion sourceVersion) {
        Instance context;
        if (instance != null) {
            context = new Instance(instance, instance.getName());
        } else {
            context = new Instance("dependency-context", "any", "/");
        }

        if ((context.getVersionId() == null || context.getVersionId().isBlank()) && sourceVersion.gameVersions != null && !sourceVersion.gameVersions.isEmpty()) {
            context.setVersionId(sourceVersion.gameVersions.getFirst());
        }

        if (context.getModLoader() == null || context.getModLoader() == ModLoader.VANILLA) {
            ModLoader inferred = inferModLoader(sourceVersion);
            if (inferred != null) {
                context.setModLoader(inferred);
            }
        }

        return context;
    }

    /**
     * Tries the primary file's name, or the first file's, by substring, then the declared loader
     * names by exact lower-case match; the first hit wins and null means nothing matched. Order
     * matters: neoforge is tested before forge because it contains that word, so
     * mymod-neoforge-1.0.jar gives NEOFORGE, and fabric is tested first, so a name holding both
     * fabric and forge gives FABRIC.
     */
    private ModLoader inferModLoader(OnlineResourceVersion sourceVersion) {
        if (sourceVersion.files != null && !sourceVersion.files.isEmpty()) {
            OnlineResourceVersion.VersionFile primaryFile = sourceVersion.files.stream().filter(file -> file.primary).findFirst().orElse(sourceVersion.files.getFirst());
            if (primaryFile != null && primaryFile.filename != null) {
                String filename = primaryFile.filename.toLowerCase(Locale.ROOT);
                if (filename.contains("fabric")) {
                    return ModLoader.FABRIC;
                }
                if (filename.contains("neoforge") || filename.contains("neo-forge") || filename.contains("neo_forge")) {
                    return ModLoader.NEOFORGE;
                }
                if (filename.contains("forge")) {
                    return ModLoader.FORGE;
                }
                if (filename.contains("quilt")) {
                    return ModLoader.QUILT;
                }
                if (filename.contains("paper")) {
                    return ModLoader.PAPER;
                }
                if (filename.contains("folia")) {
                    return ModLoader.FOLIA;
                }
                if (filename.contains("spigot")) {
                    return ModLoader.SPIGOT;
                }
                if (filename.contains("bukkit")) {
                    return ModLoader.BUKKIT;
                }
                if (filename.contains("purpur")) {
                    return ModLoader.PURPUR;
                }
                if (filename.contains("leaf")) {
                    return ModLoader.LEAF;
                }
                if (filename.contains("velocity")) {
                    return ModLoader.VELOCITY;
                }
                if (filename.contains("waterfall")) {
                    return ModLoader.WATERFALL;
                }
                // The filename test looks for the shorter bungee, while the loader-list test below
                // needs the full bungeecord.
                if (filename.contains("bungee")) {
                    return ModLoader.BUNGEECORD;
                }
            }
        }

        if (sourceVersion.loaders != null && !sourceVersion.loaders.isEmpty()) {
            for (String loader : sourceVersion.loaders) {
                if (loader == null || loader.isBlank()) {
                    continue;
                }
                String normalized = loader.toLowerCase(Locale.ROOT);
                if ("fabric".equals(normalized)) {
                    return ModLoader.FABRIC;
                }
                if ("neoforge".equals(normalized) || "neo-forge".equals(normalized) || "neo_forge".equals(normalized)) {
                    return ModLoader.NEOFORGE;
                }
                if ("forge".equals(normalized)) {
                    return ModLoader.FORGE;
                }
                if ("quilt".equals(normalized)) {
                    return ModLoader.QUILT;
                }
                if ("paper".equals(normalized)) {
                    return ModLoader.PAPER;
                }
                if ("folia".equals(normalized)) {
                    return ModLoader.FOLIA;
                }
                if ("spigot".equals(normalized)) {
                    return ModLoader.SPIGOT;
                }
                if ("bukkit".equals(normalized)) {
                    return ModLoader.BUKKIT;
                }
                if ("purpur".equals(normalized)) {
                    return ModLoader.PURPUR;
                }
                if ("leaf".equals(normalized)) {
                    return ModLoader.LEAF;
                }
                if ("velocity".equals(normalized)) {
                    return ModLoader.VELOCITY;
                }
                if ("waterfall".equals(normalized)) {
                    return ModLoader.WATERFALL;
                }
                if ("bungeecord".equals(normalized)) {
                    return ModLoader.BUNGEECORD;
                }
            }
        }

        return null;
    }

    /**
     * Queues the download with ExternalDownloadCenter and returns its future; no provider or
     * backend feature is involved.
     */
    public CompletableFuture<Void> downloadWithFallback(ReScreen parentScreen, String label, String url, String filename, Path destination, Runnable onDone) {
        return ExternalDownloadCenter.getInstance().enqueue(parentScreen, label, url, filename, destination, onDone);
    }

    /**
     * Selects the most appropriate file from a resource version.
     * Returns the primary file if available, otherwise the first file.
     *
     * @param version The resource version to select a file from
     * @return The selected file or null if no files available
     */
    public OnlineResourceVersion.VersionFile selectPrimaryFile(OnlineResourceVersion version) {
        // Callers must handle null: installResource turns it into a failed future and
        // getPrimaryFileUrl into a null URL.
        if (version.files == null || version.files.isEmpty()) {
            return null;
        }
        return version.files.stream()
                .filter(f -> f.primary)
                .findFirst()
                .orElse(version.files.getFirst());
    }

    /**
     * Type resolution order is the caller's context type, then the version's project type, then a
     * provider lookup of the project. The lookup goes through handle, so a failed or empty lookup
     * does not fail the install; it falls back to a null type, which resolveDestinationPath maps
     * to the instance's base directory.
     */
    private CompletableFuture<Path> resolveDestinationPathAsync(Instance instance, IResourceProvider provider, OnlineResourceVersion version, ResourceType contextType) {
        if (version == null) {
            return CompletableFuture.completedFuture(resolveDestinationPath(instance, contextType));
        }

        ResourceType type = contextType != null ? contextType : ResourceType.getTypeFromString(version.projectType);
        if (type != null) {
            return CompletableFuture.completedFuture(resolveDestinationPath(instance, type));
        }

        if (provider == null || version.projectId == null || version.projectId.isBlank()) {
            return CompletableFuture.completedFuture(resolveDestinationPath(instance, null));
        }

        return provider.getResourceDetails(version.projectId)
                .handle((fullProject, ex) -> {
                    ResourceType resolved = null;
                    if (fullProject != null) {
                        resolved = ResourceType.getTypeFromString(fullProject.projectType);
                    }
                    return resolveDestinationPath(instance, resolved);
                });
    }

    /**
     * Resolves the target installation directory for an online-resource operation.
     * Returns the instance path joined with the type's directory (e.g. {@code mods}, {@code resourcepacks}).
     * Returns "/" if instance is null or path cannot be resolved.
     * 
     * @param instance The target instance
     * @param type The resource type
     * @return Resolved path or "/" if instance is null
     */
    public Path resolveDestinationPath(Instance instance, ResourceType type) {
        if (instance == null) {
            return Path.of("/");
        }

        String instancePath = instance.getPath();
        // Only BELDAVEX-backed instances may have an empty or "." path; they get an empty relative
        // base, so type directories resolve relative to the working directory, while other
        // backends fall back to "/".
        boolean isBeldaVex = instance.getBackendConfig() != null && "BELDAVEX".equalsIgnoreCase(instance.getBackendConfig().type);

        if (instancePath == null || instancePath.isBlank() || ".".equals(instancePath)) {
            if (!isBeldaVex) {
                return Path.of("/");
            }
            instancePath = "";
        }

        // Servers that take mods as plugins install them into the plugin directory
        if (instance.isServer() && type == ResourceType.MOD && instance.shouldInstallModsAsPlugins()) {
            type = ResourceType.PLUGIN;
        }

        Path baseDir = instancePath.isEmpty() ? Path.of("") : Path.of(instancePath);
        if (type != null && type.getDirectoryName() != null && !type.getDirectoryName().isBlank()) {

            // Handle Server Datapacks (they usually go into the world folder)
            if (instance.isServer() && type == ResourceType.DATA_PACK) {
                // The world folder comes from the server's level-name property, defaulting to
                // world, giving for example <instance>/world/<data pack directory>.
                String worldName = instance.getServerProperties().getProperty("level-name", "world");
                return baseDir.resolve(worldName).resolve(type.getDirectoryName());
            }

            return baseDir.resolve(type.getDirectoryName());
        }

        // A null type, or one without a directory name, installs straight into the instance
        // directory.
        return baseDir;
    }

    public Path resolveDestinationPath(ResourceType type) {
        // Gives only the type's directory name as a relative path with no instance base, and "/"
        // when that name is null; a null type throws NullPointerException here.
        String dirName = type.getDirectoryName();
        if (dirName == null) {
            return Path.of("/");
        }
        return Path.of(dirName);
    }

    private String getPrimaryFileUrl(OnlineResourceVersion version) {
        OnlineResourceVersion.VersionFile file = selectPrimaryFile(version);
        return file != null ? file.url : null;
    }
}
