/*
 * Outcome of an import: copy target, chosen source, created instance, and files that failed or
 * need manual handling.
 */
package beldavex.rebase.instance.importer;

import java.nio.file.Path;
import java.util.List;

import beldavex.rebase.instance.Instance;

public record LauncherImportResult(
        Path copyTarget,
        ImportableInstance selectedSource,
        Instance instance,
        List<String> failedFiles,
        List<String> manualFiles
) {
}
