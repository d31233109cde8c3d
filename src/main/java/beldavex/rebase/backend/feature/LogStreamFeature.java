/*
 * Declares asynchronous streaming of an instance's log into a per-line callback taking an Integer
 * and a String, with a synchronous stopStream.
 */
package beldavex.rebase.backend.feature;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.backend.BackendFeature;

public interface LogStreamFeature extends BackendFeature {
    CompletableFuture<Void> streamLog(String instanceId, BiConsumer<Integer, String> onLine);

    void stopStream();
}
