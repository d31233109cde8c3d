/*
 * A namespace and path pair for a game asset, normalized on creation to lowercase, forward slashes
 * and no leading slash, "assets/" prefix or repeated namespace. This lets several spellings
 * compare equal as records. It can be built from separate parts or from a "namespace:path" string,
 * and printed in either colon form or folder form.
 */
package beldavex.rescreen.game;

import java.util.Locale;

public record MinecraftAssetReference(String namespace, String path) {
    public MinecraftAssetReference {
        namespace = normalizeNamespace(namespace);
        // This runs after the namespace is normalized, so the prefix stripped below is the
        // lowercased namespace.
        path = normalizePath(namespace, path);
    }

    public static MinecraftAssetReference of(String namespace, String path) {
        return new MinecraftAssetReference(namespace, path);
    }

    public static MinecraftAssetReference of(String namespacedPath) {
        // A null or blank input gives the minecraft namespace with an empty path.
        if (namespacedPath == null) {
            return new MinecraftAssetReference("minecraft", "");
        }
        String trimmed = namespacedPath.trim();
        if (trimmed.isBlank()) {
            return new MinecraftAssetReference("minecraft", "");
        }
        // It splits at the first colon only. For example, "Mod:Items/A.png" gives namespace "mod"
        // and path "items/a.png".
        if (trimmed.contains(":")) {
            String[] parts = trimmed.split(":", 2);
            String namespace = parts.length > 0 ? parts[0] : "minecraft";
            String path = parts.length > 1 ? parts[1] : "";
            return new MinecraftAssetReference(namespace, path);
        }
        return new MinecraftAssetReference("minecraft", trimmed);
    }

    public String namespacedPath() {
        return namespace + ":" + path;
    }

    /**
     * This is the folder form, such as "minecraft/textures/a.png", unlike the colon form used by
     * toString.
     */
    public String assetPath() {
        return namespace + "/" + path;
    }

    @Override
    public String toString() {
        return namespacedPath();
    }

    private static String normalizeNamespace(String namespace) {
        String resolved = namespace != null && !namespace.isBlank() ? namespace.trim() : "minecraft";
        // A namespace written like "mod:x" keeps only "mod".
        if (resolved.contains(":")) {
            resolved = resolved.substring(0, resolved.indexOf(':'));
        }
        resolved = resolved.toLowerCase(Locale.ROOT);
        return resolved.isBlank() ? "minecraft" : resolved;
    }

    private static String normalizePath(String namespace, String path) {
        String resolved = path == null ? "" : path.trim();
        // A colon in the path drops everything up to and including the first colon.
        if (resolved.contains(":")) {
            String[] parts = resolved.split(":", 2);
            if (parts.length > 1) {
                resolved = parts[1];
            }
        }
        resolved = resolved.replace('\\', '/');
        while (resolved.startsWith("/")) {
            resolved = resolved.substring(1);
        }
        // This strips a full file-system prefix. For example, "/assets/minecraft/textures/a.png"
        // with namespace minecraft becomes "textures/a.png".
        if (resolved.startsWith("assets/")) {
            resolved = resolved.substring("assets/".length());
        }
        String namespacePrefix = namespace + "/";
        if (resolved.startsWith(namespacePrefix)) {
            resolved = resolved.substring(namespacePrefix.length());
        }
        return resolved.toLowerCase(Locale.ROOT);
    }
}
