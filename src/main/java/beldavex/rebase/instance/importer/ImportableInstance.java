/*
 * Immutable description of an instance found in another launcher's data and offered for import:
 * its source path, game and loader versions, optional icon, managed-pack identifiers and a list of
 * warnings.
 */
package beldavex.rebase.instance.importer;

import java.nio.file.Path;
import java.util.List;

import beldavex.rebase.instance.loaders.ModLoader;

public record ImportableInstance(
        LauncherImportType launcherType,
        String displayName,
        Path sourcePath,
        String minecraftVersion,
        ModLoader loader,
        String loaderVersion,
        Path iconSource,
        String managedPackType,
        String managedPackProjectId,
        String managedPackVersionId,
        String managedPackVersionName,
        List<String> warnings
) {
}
