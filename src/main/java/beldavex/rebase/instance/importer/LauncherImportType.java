/*
 * Kinds of import source: named launchers, pack archive formats, a direct URL, or unknown.
 */
package beldavex.rebase.instance.importer;

public enum LauncherImportType {
    MULTIMC,
    PRISM,
    ATLAUNCHER,
    GDLAUNCHER,
    CURSEFORGE,
    UNKNOWN,
    MODRINTH_MRPACK,
    CURSEFORGE_ZIP,
    DIRECT_URL
}
