/*
 * Input for one import: the target instances folder, the chosen source, and a progress callback.
 */
package beldavex.rebase.instance.importer;

import java.nio.file.Path;
import java.util.function.BiConsumer;

public record LauncherImportRequest(
        Path instancesDir,
        ImportableInstance selectedSource,
        BiConsumer<String, Integer> progressCallback
) {
}
