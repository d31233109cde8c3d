/*
 * Serves the marketplace through the common resource-provider interface, for plugins only, by
 * calling the application's marketplace API and mapping its listings and versions into
 * OnlineResource and OnlineResourceVersion. Search, details, version lists and latest-version
 * calls all return futures that map API results as they complete. Each mapped version gets a
 * single primary file whose download link is fetched, with blocking, while mapping. Downloads copy
 * the whole stream to disk on a background task and report progress once at the end. Hash lookup,
 * version-by-id lookup, game versions and author data are not served.
 */
package beldavex.rebase.resource.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.MarketplaceModels;

public class BeldaVexMarketplaceProvider implements IResourceProvider {
    /**
     * Marketplace key passed on every API call; search passes the same value as a literal.
     */
    private static final String MARKETPLACE = "resync-extensions";

    @Override
    public String getName() {
        return "BeldaVex";
    }

    @Override
    public CompletableFuture<List<OnlineResource>> search(String query, ResourceType type, String sort, String category,
                                                          String loader, String gameVersion, int offset, int limit,
                                                          boolean isServerContext) {
        // Any type other than PLUGIN gets an empty list at once, without a network call.
        if (type != ResourceType.PLUGIN) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        // Turns an offset into a page index; for example offset 40 and limit 20 give page 2. A
        // limit of 0 or less is treated as 1 so the division cannot fail, and the result is never
        // negative.
        int page = Math.max(offset / Math.max(limit, 1), 0);
        // sort, category, loader, gameVersion and isServerContext are not passed on; a null
        // response or null data gives an empty list.
        return BeldaVex.getInstance().getApi()
                .browseMarketplaceListings("resync-extensions", "RESYNC_EXTENSION", query, page, limit)
                .thenApply(response -> response != null && response.data != null
                        ? response.data.stream().map(this::toOnlineResource).toList()
                        : Collections.<OnlineResource>emptyList());
    }

    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String projectId) {
        return BeldaVex.getInstance().getApi()
                .getMarketplaceListing(MARKETPLACE, projectId)
                .thenApply(this::toOnlineResource);
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> getResourceVersion(String versionId) {
        // Always returns a failed future, so callers must be ready to handle the failure.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Version lookup by id is not available for marketplace versions."));
    }

    @Override
    public CompletableFuture<OnlineResourceVersion> searchByHash(String hash) {
        // Completes with null rather than failing, so callers cannot tell "not found" apart from
        // "not supported".
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, Instance instance,
                                                                              ResourceType type) {
        // The instance is ignored; this delegates with empty loader and game-version filters.
        return getResourceVersions(projectId, List.of(), List.of(), type);
    }

    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> gameLoaders,
                                                                              List<String> gameVersions, ResourceType type) {
        // The loader, game-version and type arguments are not used. Each version is mapped in
        // order, and each mapping blocks on a link request (see toOnlineVersion).
        return BeldaVex.getInstance().getApi()
                .getMarketplaceVersions(MARKETPLACE, projectId)
                .thenApply(versions -> {
                    if (versions == null) {
                        return Collections.<OnlineResourceVersion>emptyList();
                    }
                    List<OnlineResourceVersion> mapped = new ArrayList<>();
                    for (MarketplaceModels.Version version : versions) {
                        mapped.add(toOnlineVersion(projectId, version));
                    }
                    return mapped;
                });
    }

    @Override
    public CompletableFuture<Optional<OnlineResourceVersion>> getLatestCompatibleVersion(String projectId, Instance instanceContext,
                                                                                         ResourceType type) {
        // Asks for the newest "stable" channel build on the "universal" platform; a null result
        // becomes an empty Optional.
        return BeldaVex.getInstance().getApi()
                .getLatestMarketplaceVersion(MARKETPLACE, projectId, "stable", "universal")
                .thenApply(version -> version == null ? Optional.empty() : Optional.of(toOnlineVersion(projectId, version)));
    }

    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion version, Path destinationFile,
                                            BiConsumer<Long, Long> progressCallback) {
        // Fails the future instead of throwing when there is no file, so callers handle every
        // error through the future.
        if (version == null || version.files == null || version.files.isEmpty()) {
            return CompletableFuture.failedFuture(new IOException("No marketplace file available."));
        }
        // Only the first file is downloaded, and mapped versions carry exactly one.
        return download(version.files.getFirst(), destinationFile, progressCallback);
    }

    @Override
    public CompletableFuture<Void> download(OnlineResourceVersion.VersionFile file, Path destinationFile,
                                            BiConsumer<Long, Long> progressCallback) {
        // Runs on the common ForkJoinPool; an IOException is rethrown unchecked, so the future
        // completes exceptionally with a CompletionException that wraps it.
        return CompletableFuture.runAsync(() -> {
            try (InputStream input = URI.create(file.url).toURL().openStream()) {
                // The parent folder must exist before Files.copy, which does not create
                // directories.
                Files.createDirectories(destinationFile.getParent());
                // REPLACE_EXISTING overwrites a file already at the destination instead of
                // failing.
                Files.copy(input, destinationFile, StandardCopyOption.REPLACE_EXISTING);
                if (progressCallback != null) {
                    // Called once, after the copy, with the size reported by the API for both
                    // values; there are no interim updates.
                    progressCallback.accept(file.size, file.size);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<List<String>> getCategories(ResourceType type) {
        // Fixed lists; they do not depend on type or on any API call.
        return CompletableFuture.completedFuture(List.of("resync"));
    }

    @Override
    public CompletableFuture<List<String>> getLoaders() {
        return CompletableFuture.completedFuture(List.of("paper", "purpur", "spigot"));
    }

    @Override
    public CompletableFuture<List<String>> getGameVersions() {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public CompletableFuture<String> getDirectFileURL(OnlineResourceVersion version, OnlineResourceVersion.VersionFile file) {
        // Same as the interface default: the link resolved during mapping.
        return CompletableFuture.completedFuture(file.url);
    }

    /**
     * Both id and slug come from the listing slug, so getResourceDetails and the version calls are
     * keyed by slug. latestResourceVersion is a made-up marker, e.g. slug "foo" gives
     * "foo:latest".
     */
    private OnlineResource toOnlineResource(MarketplaceModels.Listing listing) {
        OnlineResource resource = new OnlineResource();
        resource.id = listing.slug;
        resource.slug = listing.slug;
        resource.projectType = "plugin";
        resource.title = listing.title;
        resource.description = listing.summary;
        resource.body = listing.description;
        resource.downloads = listing.downloadCount;
        resource.followers = listing.followCount;
        // A single author entry; with no author object it falls back to a fixed label.
        resource.authors = List.of(listing.author != null ? listing.author.getDisplayName() : "BeldaVex");
        resource.categories = List.of("resync");
        resource.loaders = List.of("paper", "purpur", "spigot");
        resource.sourceUrl = listing.sourceUrl;
        resource.documentationUrl = listing.docsUrl;
        resource.dateCreated = listing.createdAt;
        resource.dateUpdated = listing.updatedAt;
        resource.latestResourceVersion = listing.slug + ":latest";
        resource.displayVersion = "Latest";
        return resource;
    }

    /**
     * Builds one primary file per version. The file name falls back to project id, version and
     * ".jar"; for example project "abc", version "1.2" gives "abc-1.2.jar". The checksum is stored
     * under the key "sha256" only when present.
     */
    private OnlineResourceVersion toOnlineVersion(String projectId, MarketplaceModels.Version version) {
        OnlineResourceVersion mapped = new OnlineResourceVersion();
        mapped.id = version.id;
        mapped.projectId = projectId;
        mapped.projectType = "plugin";
        mapped.name = version.version;
        mapped.versionNumber = version.version;
        mapped.versionType = version.channel;
        mapped.changelog = version.changelog;
        mapped.downloads = version.downloadCount;
        mapped.datePublished = version.publishedAt;
        mapped.loaders = List.of(version.platform);
        mapped.gameVersions = List.of("universal");
        OnlineResourceVersion.VersionFile file = new OnlineResourceVersion.VersionFile();
        file.id = version.id;
        file.projectId = projectId;
        file.filename = version.fileName != null && !version.fileName.isBlank() ? version.fileName
                : projectId + "-" + version.version + ".jar";
        file.size = version.fileSize;
        file.primary = true;
        file.hashes = version.checksum == null ? Map.of() : Map.of("sha256", version.checksum);
        // join() blocks the calling thread until the link request finishes, and a failed request
        // throws from here.
        file.url = BeldaVex.getInstance().getApi().getMarketplaceVersionLink(MARKETPLACE, projectId, version.id).join();
        mapped.files = List.of(file);
        mapped.dependencies = Collections.emptyList();
        return mapped;
    }
}
