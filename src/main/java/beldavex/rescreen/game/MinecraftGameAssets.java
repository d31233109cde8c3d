/*
 * Builds asset references for textures and reads game assets through the exists, readBytes and
 * getImage methods that implementations provide. The texture helpers prefix "textures/" and choose
 * among candidate files by asking exists, so what they return depends on what the implementation
 * reports as present. For materials, a model-data variant under item/ is tried first, then the
 * plain item texture, and then the block texture is returned without checking it.
 */
package beldavex.rescreen.game;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;

public interface MinecraftGameAssets {
    /**
     * This fallback's loadBytes gives null for every asset.
     */
    MinecraftGameAssets EMPTY = new AbstractMinecraftGameAssets() {
        @Override
        protected byte[] loadBytes(MinecraftAssetReference asset) {
            return null;
        }
    };

    default MinecraftAssetReference asset(String namespace, String path) {
        return MinecraftAssetReference.of(namespace, path);
    }

    default MinecraftAssetReference asset(String namespacedPath) {
        return MinecraftAssetReference.of(namespacedPath);
    }

    default MinecraftAssetReference texture(String namespace, String path) {
        String resolved = path == null ? "" : path.trim();
        // The prefix is added only when missing, so "textures/gui/a.png" and "gui/a.png" resolve
        // to the same reference.
        if (!resolved.startsWith("textures/")) {
            resolved = "textures/" + resolved;
        }
        return asset(namespace, resolved);
    }

    default MinecraftAssetReference containerTexture(String fileName) {
        return texture("minecraft", "gui/container/" + normalizeTextureFile(fileName));
    }

    /**
     * For example, "Diamond Sword" with model data 3 first tries
     * textures/item/diamond_sword_3.png, then textures/item/diamond_sword.png. If neither exists,
     * it returns textures/block/diamond_sword.png.
     */
    default MinecraftAssetReference itemTexture(String materialPath, Integer modelData) {
        String path = normalizeMaterialPath(materialPath);
        if (modelData != null) {
            MinecraftAssetReference modelReference = texture("minecraft", "item/" + path + "_" + modelData + ".png");
            if (exists(modelReference)) {
                return modelReference;
            }
        }

        MinecraftAssetReference itemReference = texture("minecraft", "item/" + path + ".png");
        if (exists(itemReference)) {
            return itemReference;
        }

        // The block texture is the last fallback and is returned even if it does not exist.
        return texture("minecraft", "block/" + path + ".png");
    }

    default MinecraftAssetReference resolveMaterialTexture(String material, Integer modelData) {
        String namespace = "minecraft";
        String path = material != null ? material.trim() : "";
        // A leading "ns:" picks the namespace, but a blank part before the colon keeps minecraft.
        if (path.contains(":")) {
            String[] parts = path.split(":", 2);
            if (parts.length > 0 && !parts[0].isBlank()) {
                namespace = parts[0];
            }
            path = parts.length > 1 ? parts[1] : "";
        }

        path = normalizeMaterialPath(path);
        // An empty or null material falls back to stone.
        if (path.isBlank()) {
            path = "stone";
        }

        // A path with a slash is treated as an explicit texture path. For example,
        // "mymod:block/ore" becomes mymod:textures/block/ore.png, and no existence check is made.
        if (path.contains("/")) {
            String texturePath = path.endsWith(".png") ? path : path + ".png";
            if (!texturePath.startsWith("textures/")) {
                texturePath = "textures/" + texturePath;
            }
            return asset(namespace, texturePath);
        }

        if (modelData != null) {
            MinecraftAssetReference modelReference = texture(namespace, "item/" + path + "_" + modelData + ".png");
            if (exists(modelReference)) {
                return modelReference;
            }
        }

        MinecraftAssetReference itemReference = texture(namespace, "item/" + path + ".png");
        if (exists(itemReference)) {
            return itemReference;
        }

        return texture(namespace, "block/" + path + ".png");
    }

    boolean exists(MinecraftAssetReference asset);

    byte[] readBytes(MinecraftAssetReference asset) throws IOException;

    BufferedImage getImage(MinecraftAssetReference asset);

    /**
     * By default the identifier is the colon form string, or null for a null reference.
     */
    default Object getNativeIdentifier(MinecraftAssetReference asset) {
        return asset != null ? asset.namespacedPath() : null;
    }

    private static String normalizeTextureFile(String fileName) {
        String resolved = fileName == null ? "" : fileName.trim().replace('\\', '/');
        while (resolved.startsWith("/")) {
            resolved = resolved.substring(1);
        }
        return resolved.toLowerCase(Locale.ROOT);
    }

    private static String normalizeMaterialPath(String path) {
        String resolved = path == null ? "" : path.trim().replace('\\', '/');
        while (resolved.startsWith("/")) {
            resolved = resolved.substring(1);
        }
        // Spaces become underscores, so display-style names like "Oak Log" map to "oak_log".
        return resolved.toLowerCase(Locale.ROOT).replace(' ', '_');
    }
}
