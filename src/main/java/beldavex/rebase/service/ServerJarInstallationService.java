/*
 * Installs a Minecraft server jar for an instance by looking up its build info, handing the work
 * to the backend's ServerJarInstallationFeature, and then copying a vanilla jar from another local
 * instance's cache folders. The three entry points taking only an instance differ just in how
 * download progress is reported: a raw callback, a UI notification or instance log lines. All of
 * them end in the overload that takes BuildInfo. Two public helpers do the actual fetching: the
 * local one checks a shared servers cache before downloading to a temp file and then stores the
 * result in that cache, and the remote one asks the backend's network transfer to fetch the URL.
 * One lazily created shared instance holds a single InstanceFactory.
 */
package beldavex.rebase.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.feature.NetworkTransferFeature;
import beldavex.rebase.backend.feature.ServerJarInstallationFeature;
import beldavex.rebase.feature.FeatureResolver;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;

/**
 * Central service for Minecraft server jar installation.
 * Backends that support server jar handling expose the implementation through
 * {@link ServerJarInstallationFeature}.
 */
public class ServerJarInstallationService {

    /**
     * Shared instance returned by getInstance; it stays null until the first call.
     */
    private static ServerJarInstallationService instance;

    /**
     * Creates the shared service on first use and returns the same object on every later call.
     */
    public static ServerJarInstallationService getInstance() {
        if (instance == null)
            instance = new ServerJarInstallationService();
        return instance;
    }

    /**
     * Used only to look up the build info, such as the download URL and server type, before an
     * install.
     */
    private final InstanceFactory buildResolver = new InstanceFactory();

    /**
     * Looks up the build info asynchronously, then continues with the BuildInfo overload, so a
     * failed lookup fails the returned future before any download starts.
     */
    public CompletableFuture<Path> installServerJar(Instance target,
                                                    BiConsumer<Long, Long> progress) {
        return buildResolver.getBuildInfo(target)
                .thenCompose(info -> installServerJar(target, info, progress));
    }

    /**
     * Shows an indeterminate "Downloading Server..." notification at once, then turns each
     * progress tick into a percentage on the same notification.
     */
    public CompletableFuture<Path> installServerJar(Instance target,
                                                    Notification progressNotification) {
        updateNotification(progressNotification, "Downloading Server...",
                "This Might Take Some Time...", 0, 0, true);
        return installServerJar(target,
                (downloaded, total) -> updateDownloadNotification(progressNotification, downloaded, total));
    }

    /**
     * Reports progress as "[Progress:N]" lines in the instance log. For example, 512 of 2048 bytes
     * gives N = 25 and "25%"; when the total is unknown, N is 0 and no percentage is appended.
     */
    public CompletableFuture<Path> installServerJarWithLogger(Instance target) {
        if (target != null)
            target.getLogger().addLog("[Progress:0] Preparing server jar...");
        return installServerJar(target, (downloaded, total) -> {
            // Guards the callback itself, because the callback can still be invoked for a null
            // target.
            if (target == null)
                return;
            // The product is formed in long arithmetic before dividing, so byte counts above 21 MB
            // do not overflow int; the cast happens only after the division.
            int pct = total > 0 ? (int) (downloaded * 100L / total) : 0;
            target.getLogger().addLog("[Progress:" + pct + "] Downloading server... "
                    + (total > 0 ? pct + "%" : ""));
        });
    }

    /**
     * Validates its input in order (instance, then download URL, then backend support) and returns
     * a failed future for the first check that fails, without throwing.
     */
    public CompletableFuture<Path> installServerJar(Instance target,
                                                    InstanceFactory.BuildInfo info,
                                                    BiConsumer<Long, Long> progress) {
        if (target == null)
            return CompletableFuture.failedFuture(new IllegalArgumentException("Instance is required"));

        // The server type is used here only for the error message: the one from the build info is
        // preferred, and the instance's own type is the fallback.
        String apiType = info != null && info.getServerType() != null
                ? info.getServerType()
                : target.getMcJarsServerType();

        // A null, empty or whitespace-only URL fails with IOException before the backend is even
        // consulted.
        if (info == null || info.getDownloadUrl() == null || info.getDownloadUrl().isBlank())
            return CompletableFuture.failedFuture(new IOException(
                    "Could not find a download URL for " + apiType + " " + target.getVersionId()));

        // A null result means the instance's backend has no server jar support, which fails with
        // UnsupportedOperationException.
        ServerJarInstallationFeature feature =
                FeatureResolver.resolve(target, ServerJarInstallationFeature.class);
        if (feature == null)
            return CompletableFuture.failedFuture(new UnsupportedOperationException(
                    "Backend does not support server jar installation"));

        // The post-install steps run only when the backend's future succeeds. The vanilla jar copy
        // swallows its own I/O errors, so it never turns a finished install into a failure.
        return feature.installServerJar(target, info, progress).thenApply(path -> {
            copyMojangJarFromExistingServers(target);
            RebaseLogger.log("Installed server jar for '" + target.getName() + "' in " + target.getPath());
            return path;
        });
    }

    /**
     * Local implementation: cache-aware download + extraction.
     */
    public CompletableFuture<Path> installLocalResolvedServerJar(Instance target,
                                                                 InstanceFactory.BuildInfo info,
                                                                 BiConsumer<Long, Long> progress) {
        // The first stage runs on the common pool. It prepares the directories and checks the
        // cache, returning the destination on a cache hit or null on a miss, so that the next
        // stage decides whether to download.
        return CompletableFuture.supplyAsync(() -> {
            try {
                java.nio.file.Path serverDir = Path.of(target.getPath());
                Files.createDirectories(serverDir);
                Path destination = target.resolveServerJarPath();
                Files.createDirectories(destination.getParent());

                Path cacheDir = Rebase.get().getCacheManager().getServersCacheDir();
                Files.createDirectories(cacheDir);
                // The cache key comes from server type, game version and build version, so
                // different builds of one game version get separate cache files.
                Path cachedJar = cacheDir.resolve(buildCacheFileName(info.getServerType(),
                        target.getVersionId(), info.getServerVersion()));

                // On a cache hit the jar is copied over any existing file, and 100/100 is reported
                // so that listeners still see completion.
                if (Files.exists(cachedJar)) {
                    Files.copy(cachedJar, destination, StandardCopyOption.REPLACE_EXISTING);
                    if (progress != null)
                        progress.accept(100L, 100L);
                    return destination;
                }
                return null;
            } catch (IOException e) {
                // Wrapping the exception in CompletionException makes the future fail with the
                // original IOException as its cause.
                throw new CompletionException(e);
            }
        }).thenCompose(existing -> {
            // Non-null means the cache already supplied the jar, so no download is done.
            if (existing != null)
                return CompletableFuture.completedFuture(existing);
            Path destination = target.resolveServerJarPath();
            // After the download, the resulting file is copied into the cache. When a zip was
            // unpacked, that file is server.jar. A failure to cache is ignored, so the install
            // still succeeds.
            return downloadAndNormalize(info.getDownloadUrl(), destination, progress).thenApply(path -> {
                try {
                    Path cacheDir = Rebase.get().getCacheManager().getServersCacheDir();
                    Files.createDirectories(cacheDir);
                    Path cachedJar = cacheDir.resolve(buildCacheFileName(info.getServerType(),
                            target.getVersionId(), info.getServerVersion()));
                    Files.copy(path, cachedJar, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                }
                return path;
            });
        });
    }

    /**
     * Remote implementation: the server (possibly on another machine) downloads
     * the jar itself over the backend's network transfer channel.
     */
    public CompletableFuture<Path> installRemoteResolvedServerJar(Instance target,
                                                                  InstanceFactory.BuildInfo info,
                                                                  NetworkTransferFeature transfer,
                                                                  BiConsumer<Long, Long> progress) {
        // Without a transfer channel the call fails with IOException instead of falling back to a
        // local download.
        if (transfer == null)
            return CompletableFuture.failedFuture(new IOException("Network transfer not supported on backend"));
        // The remote path is built from the instance path and its configured jar path, not from
        // resolveServerJarPath. The value of the transfer's future is discarded and replaced with
        // this path.
        java.nio.file.Path remoteJar = Path.of(target.getPath(), target.getServerJarPath());
        return transfer.downloadFile(info.getDownloadUrl(), remoteJar, progress)
                .thenApply(v -> remoteJar);
    }

    /**
     * Example: ("paper", "1.20.4", "496") maps to type "PAPER", which gives
     * "paper_1.20.4_496.jar". With a null type and a blank build version it gives
     * "vanilla_1.20.4_1.20.4.jar".
     */
    public String buildCacheFileName(String serverType, String mcVersion, String serverVersion) {
        String type = mapServerType(serverType).toLowerCase(Locale.ROOT);
        String ver = (serverVersion != null && !serverVersion.isBlank()) ? serverVersion : mcVersion;
        String name = type + "_" + mcVersion + "_" + ver + ".jar";
        // Every character except letters, digits, underscore, hyphen and dot becomes an
        // underscore. This also removes path separators, so the name cannot leave the cache
        // directory.
        return name.replaceAll("[^a-zA-Z0-9_\\-.]", "_");
    }

    /**
     * Normalises a type name by trimming it, turning hyphens and spaces into underscores, and
     * upper-casing it, then folds aliases. For example " bungee " becomes "BUNGEECORD",
     * "craftbukkit" becomes "SPIGOT", and a null or blank name becomes "VANILLA".
     */
    private String mapServerType(String internalName) {
        if (internalName == null || internalName.isBlank()) return "VANILLA";
        String upper = internalName.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "BUKKIT", "CRAFTBUKKIT" -> "SPIGOT";
            case "BUNGEE" -> "BUNGEECORD";
            default -> upper;
        };
    }

    private CompletableFuture<Path> downloadAndNormalize(String url, Path destination,
                                                         BiConsumer<Long, Long> progress) {
        // Downloads to a "<name>.tmp" sibling, so a partial download is never left at the real
        // destination.
        Path tempDestination = destination.resolveSibling(destination.getFileName() + ".tmp");
        return HttpUtils.downloadFile(url, tempDestination, progress).thenApply(path -> {
            try {
                // Zip handling depends only on the URL ending in ".zip", ignoring case. The
                // archive is unpacked next to the destination, and the result is assumed to be
                // server.jar there, whatever the destination's file name is.
                if (url.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    unzip(path, destination.getParent());
                    Files.deleteIfExists(path);
                    return destination.getParent().resolve("server.jar");
                }
                // A plain jar simply replaces the destination file.
                Files.move(path, destination, StandardCopyOption.REPLACE_EXISTING);
                return destination;
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Extracts every entry under destDir, overwriting existing files. Files already written stay
     * in place if a later entry fails.
     */
    private void unzip(Path zipFilePath, java.nio.file.Path destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Normalising first means an entry such as "../x" resolves outside destDir, fails
                // the startsWith check and aborts the whole extraction.
                java.nio.file.Path newPath = destDir.resolve(entry.getName()).normalize();
                if (!newPath.startsWith(destDir)) {
                    throw new IOException("Bad zip entry: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    // The parent is created here too, because an archive may list a file before,
                    // or without, its directory entry.
                    if (newPath.getParent() != null && !Files.exists(newPath.getParent())) {
                        Files.createDirectories(newPath.getParent());
                    }
                    // ZipInputStream stops at the end of the current entry, so this copies only
                    // that entry's bytes.
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Copies a Mojang vanilla jar found in another local instance's cache folders
     * into this instance's cache directory, so it need not be downloaded again.
     */
    private void copyMojangJarFromExistingServers(Instance target) {
        // Only local backends can adopt jars already sitting on the filesystem.
        if (target == null || target.isProxyServer() || !target.supportsPlugins())
            return;
        var backendCfg = target.getBackendConfig();
        if (backendCfg == null || !"LOCAL".equalsIgnoreCase(backendCfg.type))
            return;

        // Only the instance's game version is used to pick the jar names; the server type plays no
        // part.
        String mcVersion = target.getVersionId();
        // The destination is "<instance path>/cache". If creating it fails, the error is ignored,
        // and the later copy then fails and is ignored as well.
        Path targetCacheDir = Path.of(target.getPath()).resolve("cache");
        try {
            Files.createDirectories(targetCacheDir);
        } catch (IOException ignored) {
        }

        // Example for version 1.20.4: mojang_1.20.4.jar, then minecraft_server.1.20.4.jar, then
        // server-1.20.4.jar, tried in that order.
        List<String> candidateNames = new ArrayList<>();
        candidateNames.add("mojang_" + mcVersion + ".jar");
        candidateNames.add("minecraft_server." + mcVersion + ".jar");
        candidateNames.add("server-" + mcVersion + ".jar");

        // The search runs instance by instance, then through these subfolders in order, then
        // through the names. The first copy that succeeds returns, so at most one jar is copied; a
        // failed copy keeps the search going.
        List<Path> candidateSubdirs = List.of(Path.of("cache"), Path.of("cache", "versions"), Path.of("cache", "jars"));

        for (Instance inst : InstanceManager.getInstance().getLocalInstances()) {
            // The target itself is skipped by comparing path strings, and so are entries without a
            // path.
            if (inst == null || inst.getPath() == null || inst.getPath().equals(target.getPath()))
                continue;
            Path base = Path.of(inst.getPath());
            for (Path sub : candidateSubdirs) {
                Path dir = base.resolve(sub);
                if (!Files.isDirectory(dir))
                    continue;
                for (String name : candidateNames) {
                    Path candidate = dir.resolve(name);
                    if (Files.exists(candidate)) {
                        // The copy keeps its original file name inside the target's cache folder.
                        Path dest = targetCacheDir.resolve(candidate.getFileName().toString());
                        try {
                            Files.copy(candidate, dest, StandardCopyOption.REPLACE_EXISTING);
                            return;
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the total is unknown, so the indeterminate notification stays until sizes
     * arrive. For example, 3 of 12 gives 25%.
     */
    private void updateDownloadNotification(Notification notification, long downloaded, long total) {
        if (notification == null || total <= 0) return;
        int pct = (int) (downloaded * 100L / total);
        updateNotification(notification, "Downloading...", pct + "%", pct, 100, false);
    }

    /**
     * Sends the notification changes through ScreenManager.execute rather than applying them on
     * the calling download thread. A null notification is ignored.
     */
    private void updateNotification(Notification notification, String message, String description,
                                    int progress, int total, boolean loading) {
        if (notification == null) return;
        ScreenManager.getInstance().execute(() -> {
            Notification.Updater updater = notification.update()
                    .message(message)
                    .description(description)
                    .type(Notification.Type.INFO)
                    .autoSlideOut(false);
            // A progress bar is set only for a positive total, and the loading flag is only ever
            // switched on here.
            if (total > 0) updater.progress(progress, total);
            if (loading) updater.loading(true);
            updater.commit();
        });
    }
}
