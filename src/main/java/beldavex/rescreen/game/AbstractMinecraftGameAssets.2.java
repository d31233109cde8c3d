package beldavex.rescreen.game;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import beldavex.rescreen.util.ResourceManager;

public abstract class AbstractMinecraftGameAssets implements MinecraftGameAssets {
    private final Map<MinecraftAssetReference, byte[]> byteCache = new HashMap<>();
    private final Map<MinecraftAssetReference, BufferedImage> imageCache = new HashMap<>();
    private final Set<MinecraftAssetReference> missingAssets = new HashSet<>();
    private long lastRevision = Long.MIN_VALUE;

    @Override
    public boolean exists(MinecraftAssetReference asset) {
        try {
            return readBytes(asset) != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public byte[] readBytes(MinecraftAssetReference asset) throws IOException {
        refreshCaches();
        if (asset == null) {
            return null;
        }
        if (byteCache.containsKey(asset)) {
            return byteCache.get(asset);
        }
        if (missingAssets.contains(asset)) {
            return null;
        }

        byte[] bytes = loadBytes(asset);
        if (bytes == null || bytes.length == 0) {
            missingAssets.add(asset);
            return null;
        }
        byteCache.put(asset, bytes);
        return bytes;
    }

    @Override
    public BufferedImage getImage(MinecraftAssetReference asset) {
        refreshCaches();
        if (asset == null) {
            return missingImage();
        }
        if (imageCache.containsKey(asset)) {
            return imageCache.get(asset);
        }

        try {
            byte[] bytes = readBytes(asset);
            if (bytes == null) {
                return cacheMissing(asset);
            }
            BufferedImage image = MinecraftPngDecoder.read(bytes);
            if (image == null) {
                return cacheMissing(asset);
            }
            imageCache.put(asset, image);
            return image;
        } catch (IOException ignored) {
            return cacheMissing(asset);
        }
    }

    protected long getRevision() {
        return 0L;
    }

    protected BufferedImage missingImage() {
        return ResourceManager.getInstance().getMissingTexture();
    }

    protected abstract byte[] loadBytes(MinecraftAssetReference asset) throws IOException;

    private BufferedImage cacheMissing(MinecraftAssetReference asset) {
        BufferedImage missing = missingImage();
        imageCache.put(asset, missing);
        missingAssets.add(asset);
        return missing;
    }

    private void refreshCaches() {
        long revision = getRevision();
        if (revision == lastRevision) {
            return;
        }
        lastRevision = revision;
        byteCache.clear();
        imageCache.clear();
        missingAssets.clear();
    }
}
