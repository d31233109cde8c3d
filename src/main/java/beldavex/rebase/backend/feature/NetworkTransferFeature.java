/*
 * Declares asynchronous downloads, reporting progress as two Long values. One form saves a plain
 * URL to a local path. The other fetches one file of an online resource version through a resource
 * provider and places it at a destination.
 */
package beldavex.rebase.backend.feature;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;

public interface NetworkTransferFeature extends BackendFeature {
    CompletableFuture<Void> downloadFile(
            String url, 
            Path localPath, 
            BiConsumer<Long, Long> onProgress
    );

    /**
     * Takes the version and one of its files separately, so the caller chooses which file of that
     * version is fetched.
     */
    CompletableFuture<Void> downloadAndInstall(
            IResourceProvider provider,
            OnlineResourceVersion version,
            OnlineResourceVersion.VersionFile file,
            Path destination,
            BiConsumer<Long, Long> onProgress
    );
}
