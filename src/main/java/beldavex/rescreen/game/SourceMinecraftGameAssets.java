/*
 * Supplies asset bytes and a revision number to AbstractMinecraftGameAssets by reading them from a
 * MinecraftAssetSource.
 */
package beldavex.rescreen.game;

import java.io.IOException;

import beldavex.rescreen.platform.lwjgl.MinecraftAssetSource;

public final class SourceMinecraftGameAssets extends AbstractMinecraftGameAssets
{
    private final MinecraftAssetSource assetSource;

    public SourceMinecraftGameAssets(MinecraftAssetSource assetSource)
    {
        this.assetSource = assetSource;
    }

    @Override
    protected byte[] loadBytes(MinecraftAssetReference asset) throws IOException
    {
        // Without a source or a reference this gives null rather than throwing; the revision below
        // falls back to 0 in the same way.
        return assetSource != null && asset != null ? assetSource.readAsset(asset.assetPath()) : null;
    }

    @Override
    protected long getRevision()
    {
        return assetSource != null ? assetSource.getRevision() : 0L;
    }
}
