/*
 * Declares work handed to a remote agent: installing a modpack from a spec and indexing resources
 * in a directory by pattern. It also inspects zip archives, returning a manifest or a type as
 * strings.
 */
package beldavex.rebase.backend.feature;

import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.instance.InstanceManager;

public interface RemoteAgentFeature extends BackendFeature {
    CompletableFuture<Void> installModpack(InstanceManager.ModpackSpec spec);

    CompletableFuture<Boolean> indexResources(String dir, String pattern);

    CompletableFuture<String> extractManifest(String zipPath);

    CompletableFuture<String> checkZipType(String zipPath);
}
