/*
 * Immutable pack details carried over from an import: source, name, author, versions, identifiers,
 * loader id, Java requirements and pack type.
 */
package beldavex.rebase.instance.importer;

import java.nio.file.Path;

public record ImportedPackMetadata(
        String sourceLauncher,
        Path sourcePath,
        String packName,
        String author,
        String packVersion,
        String projectId,
        String versionId,
        String versionNumber,
        String loaderRawId,
        String javaMajor,
        String javaComponent,
        String managedPackType
) {
}
