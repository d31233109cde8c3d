package beldavex.rescreen.platform.lwjgl;

import java.io.IOException;

/**
 * Asset source for the LWJGL/Minecraft backend.
 * <p>
 * Implementations expose the requested asset path as bytes.
 */
public interface MinecraftAssetSource {
    /**
     * Returns the bytes of the asset at the given path; a missing or unreadable asset surfaces as
     * an IOException.
     */
    byte[] readAsset(String assetPath) throws IOException;

    /**
     * Returns the revision number of the source's assets. Implementations that
     * do not support change detection can return {@code 0}.
     */
    default long getRevision() {
        return 0L;
    }
}
