/*
 * Loads images from the classpath on demand and keeps up to 64 of them in a shared
 * least-recently-used cache, handing back a placeholder whenever a load fails. Callers go through
 * the single instance's getImage, which fills the cache via loadImageInternalSafe and
 * loadImageInternal; ICON identifiers come back redrawn at 40x40. The placeholder is settled in
 * the constructor before anything is cached, so every later failure path can return it.
 */
package beldavex.rescreen.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ResourceManager {

    private static final ResourceManager INSTANCE = new ResourceManager();
    private static final int MAX_CACHE_ENTRIES = 64;

    /**
     * The third LinkedHashMap argument true orders entries by access, so each hit moves an entry
     * to the end and the eldest is the least recently used; the synchronized wrapper guards it
     * across threads.
     */
    private final Map<Identifier, BufferedImage> imageCache = Collections.synchronizedMap(
            new LinkedHashMap<>(MAX_CACHE_ENTRIES, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Identifier, BufferedImage> eldest) {
                    // Checked after each insert, e.g. adding a 65th image drops the least recently
                    // used one, so the cache never holds more than 64.
                    return size() > MAX_CACHE_ENTRIES;
                }
            }
    );

    private final BufferedImage missingTexture;

    private ResourceManager() {
        // Generate missing texture first
        BufferedImage fallback = generateMissingTexture();
        
        // Load directly instead of through getImage, since the cache and missing texture are not ready yet
        BufferedImage loaded;
        try {
            // The fallback is passed explicitly because missingTexture is still unassigned here.
            loaded = loadImageInternal(new Identifier("beldavex", "textures/icons/missing.png", Identifier.Type.ICON), fallback);
        } catch (Exception e) {
            loaded = fallback;
        }
        
        // If missing texture file not found, use generated one
        this.missingTexture = (loaded != null) ? loaded : fallback;
    }

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Get BufferedImage for the given Identifier.
     * ICON images are scaled to 40x40.
     * @param id The resource identifier.
     * @return The loaded image or a missing texture if not found.
     */
    public BufferedImage getImage(Identifier id) {
        if (id == null) return missingTexture;
        
        // Loading runs inside computeIfAbsent on the synchronized map, so the lock is held while
        // reading; a failed load stores the placeholder under that id, so it isn't retried until
        // evicted.
        return imageCache.computeIfAbsent(id, this::loadImageInternalSafe);
    }

    private BufferedImage loadImageInternalSafe(Identifier id) {
        try {
            return loadImageInternal(id, missingTexture);
        } catch (Exception e) {
            System.err.println("Error reading image resource: " + id.toResourcePath());
            e.printStackTrace();
            return missingTexture;
        }
    }

    private BufferedImage loadImageInternal(Identifier id, BufferedImage fallback) {
        String resourcePath = id.toResourcePath();
        try (InputStream stream = ResourceManager.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                System.err.println("Failed to load resource: " + resourcePath);
                return fallback;
            }
            
            BufferedImage original = ImageIO.read(stream);
            
            // Handle Type.ICON -> Scale to 40x40
            if (id.type() == Identifier.Type.ICON) {
                // Ensure we handle transparency correctly
                BufferedImage scaled = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = scaled.createGraphics();
                // Stretches to exactly 40x40 whatever the source aspect ratio; the ARGB target
                // keeps the source's alpha.
                g2d.drawImage(original, 0, 0, 40, 40, null);
                g2d.dispose();
                return scaled;
            }
            
            return original;
        } catch (Exception e) {
            System.err.println("Error reading image resource: " + resourcePath);
            e.printStackTrace();
            return fallback;
        }
    }

    public BufferedImage getMissingTexture() {
        return missingTexture;
    }

    private BufferedImage generateMissingTexture() {
        // Magenta and black checkerboard
        int size = 40;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int d = 8; // 8x8 blocks
        Color magenta = new Color(255, 0, 255, 255);
        Color black = new Color(0, 0, 0, 255);

        for (int y = 0; y < size; y += d) {
            for (int x = 0; x < size; x += d) {
                // Five 8-pixel blocks per side: the block at (0,0) has sum 0 and is magenta, its
                // neighbour at x=8 has sum 1 and is black.
                boolean m = ((x / d + y / d) % 2) == 0;
                g.setColor(m ? magenta : black);
                g.fillRect(x, y, d, d);
            }
        }
        g.dispose();
        return img;
    }
}
