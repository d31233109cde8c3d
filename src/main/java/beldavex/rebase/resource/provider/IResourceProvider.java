/*
 * Contract that every online resource source implements: search, project and version lookup, hash
 * lookups, downloads and filter lists, all returned as CompletableFuture. Default methods give
 * empty results for batch hash and fingerprint searches and for author lookup, so providers
 * override only what they support. downloadLatest ties the parts together: it resolves the latest
 * compatible version, picks a file, checks the target path, and then delegates to download.
 */
package beldavex.rebase.resource.provider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceType;

public interface IResourceProvider {
    String getName();

    /**
     * offset and limit describe a result window; an implementation may turn them into pages.
     */
    CompletableFuture<List<OnlineResource>> search(
            String query, ResourceType type, String sort, String category,
            String loader, String mcVersion, int offset, int limit, boolean isServerContext
    );

    CompletableFuture<OnlineResource> getResourceDetails(String projectId);

    CompletableFuture<OnlineResourceVersion> getResourceVersion(String versionId);

    CompletableFuture<OnlineResourceVersion> searchByHash(String hash);
    
    /**
     * Default implementation for searching multiple hashes. 
     * Providers can override this for better performance if they have a specific batch endpoint.
     */
    default CompletableFuture<Map<String, OnlineResourceVersion>> searchByHashes(List<String> sha1Hashes) {
        // The default finds nothing and makes no request; callers get an empty map, not a failure.
        return CompletableFuture.completedFuture(java.util.Collections.emptyMap());
    }

    CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, Instance instance, ResourceType type);
    /**
     * Overload taking explicit loader and game-version filters instead of deriving them from an
     * instance.
     */
    CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> gameLoaders, List<String> gameVersions, ResourceType type);

    /**
     * An empty Optional means no compatible version; downloadLatest turns that into an
     * IOException.
     */
    CompletableFuture<Optional<OnlineResourceVersion>> getLatestCompatibleVersion(String projectId, Instance instance, ResourceType type);

    CompletableFuture<Void> download(OnlineResourceVersion version, Path destinationFile, BiConsumer<Long, Long> progressCallback);

    CompletableFuture<Void> download(OnlineResourceVersion.VersionFile file, Path destinationFile, BiConsumer<Long, Long> progressCallback);

    /**
     * Result of a download operation.
     */
    class DownloadResult {
        /**
         * The version that was resolved and the final file path, both returned once the download
         * finishes.
         */
        public final OnlineResourceVersion version;
        public final Path path;
        public DownloadResult(OnlineResourceVersion version, Path path) {
            this.version = version;
            this.path = path;
        }
    }

    /**
     * Chains lookup and download so the returned future fails if either step fails. Unlike
     * download, this resolves the file name inside destinationDir itself.
     */
    default CompletableFuture<DownloadResult> downloadLatest(String projectId, Instance instance, ResourceType type, Path destinationDir, BiConsumer<Long, Long> progressCallback) {
        return getLatestCompatibleVersion(projectId, instance, type).thenCompose(versionOpt -> {
            if (versionOpt.isEmpty()) return CompletableFuture.failedFuture(new java.io.IOException("No compatible version found."));
            OnlineResourceVersion version = versionOpt.get();
            
            // Prefers the first file marked primary, else the first file; an empty file list
            // throws inside the stage and fails the future.
            OnlineResourceVersion.VersionFile file = version.files.stream()
                    .filter(f -> f.primary)
                    .findFirst()
                    .orElse(version.files.getFirst());
            
            // Normalizing both paths removes ".." segments before the check. For example, base
            // "/mods" with file name "../x.jar" resolves to "/x.jar", which is outside the base
            // and is rejected. A name that resolves to the base itself, such as ".", is rejected
            // too.
            Path baseDir = destinationDir.normalize();
            Path destFile = baseDir.resolve(file.filename).normalize();
            if (!destFile.startsWith(baseDir) || destFile.equals(baseDir)) {
                return CompletableFuture.failedFuture(new IOException("Invalid file name: " + file.filename));
            }
            // Downloads the whole version through the provider's version-level download, which may
            // choose a different file than the one checked above.
            return download(version, destFile, progressCallback).thenApply(v -> new DownloadResult(version, destFile));
        });
    }

    // Data retrieval for UI (Filters)
    CompletableFuture<List<String>> getCategories(ResourceType type);
    /**
     * Values to offer as loader filters in the UI.
     */
    CompletableFuture<List<String>> getLoaders();
    CompletableFuture<List<String>> getGameVersions();

    /**
     * Default implementation for searching multiple fingerprints.
     */
    default CompletableFuture<Map<String, OnlineResourceVersion>> searchByFingerprints(List<Long> fingerprints) {
        // Same empty default as searchByHashes, for numeric fingerprints.
        return CompletableFuture.completedFuture(java.util.Collections.emptyMap());
    }

    /**
     * Returns the link already stored on the file; providers whose links must be resolved
     * separately override this.
     */
    default CompletableFuture<String> getDirectFileURL(OnlineResourceVersion version, OnlineResourceVersion.VersionFile file) {
        return CompletableFuture.completedFuture(file.url);
    }

    default CompletableFuture<Author> getAuthor(String identifier) {
        // Completes with null rather than failing, so callers must check for null.
        return CompletableFuture.completedFuture(null);
    }
}
