/*
 * Declares asynchronous streaming of data from a path, filtered by a list of extensions, into a
 * per-line callback; stopping is a separate synchronous call.
 */
package beldavex.rebase.backend.feature;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.backend.BackendFeature;

public interface DataStreamFeature extends BackendFeature {
    CompletableFuture<Void> streamData(String path, List<String> extensions, BiConsumer<Integer, String> onLine);

    void stopStream();
}
