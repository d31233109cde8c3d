/*
 * Declares installing a server jar for an instance from build info. Progress is reported as two
 * Long values, and the call completes with the Path it produced.
 */
package beldavex.rebase.backend.feature;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;

public interface ServerJarInstallationFeature extends BackendFeature {
    CompletableFuture<Path> installServerJar(
            Instance instance,
            InstanceFactory.BuildInfo buildInfo,
            BiConsumer<Long, Long> onProgress
    );
}
