/*
 * Lists resource files in a directory, giving each one's size, modification time, enabled flag and
 * hashes. It also resolves content hashes by path. The default resolveHash always completes with
 * null, so resolveHashes yields an empty map unless an implementation overrides resolveHash.
 */
package beldavex.rebase.backend.feature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;

public interface ResourceIndexFeature extends BackendFeature {
    CompletableFuture<List<Entry>> listResourceEntries(String directory, List<String> extensions);

    default CompletableFuture<String> resolveHash(String resourcePath) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Null or blank paths are dropped before any lookup. A null or blank hash, or a failed lookup,
     * leaves that path out rather than failing the whole result. For example, paths a, blank and
     * b, with b failing, give a map holding only a.
     */
    default CompletableFuture<Map<String, String>> resolveHashes(List<String> resourcePaths) {
        if (resourcePaths == null || resourcePaths.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        List<String> validPaths = resourcePaths.stream()
                .filter(path -> path != null && !path.isBlank())
                .toList();
        if (validPaths.isEmpty()) {
            return CompletableFuture.completedFuture(Map.of());
        }
        // One LinkedHashMap is threaded through a chain where each resolveHash starts only after
        // the previous step finishes. Keys therefore keep input order, and a repeated path is
        // overwritten.
        CompletableFuture<Map<String, String>> result = CompletableFuture.completedFuture(new LinkedHashMap<>());
        for (String resourcePath : validPaths) {
            result = result.thenCompose(map -> resolveHash(resourcePath)
                    .thenApply(hash -> {
                        if (hash != null && !hash.isBlank()) {
                            map.put(resourcePath, hash);
                        }
                        return map;
                    })
                    .exceptionally(ex -> map));
        }
        return result;
    }

    record Entry(
            String directoryPath,
            String fileName,
            long size,
            long mtime,
            boolean enabled,
            String hash,
            Long murmur2
    ) {
    }
}
