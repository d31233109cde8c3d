package beldavex.rescreen.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageUtils {

    /** An icon from {@code /assets/beldavex/textures/icons/<name>}; the missing texture when absent. */
    public static BufferedImage loadIcon(String name) {
        // A null name reaches the resource manager as a null identifier instead of failing while
        // the icon path is built.
        return ResourceManager.getInstance().getImage(name == null ? null : Identifier.icon(name));
    }

    /** Reads an image file as TYPE_INT_ARGB; null when it is missing or not a readable image. */
    public static BufferedImage loadImage(Path path) {
        if (path == null || !Files.isRegularFile(path)) return null;
        try (InputStream in = Files.newInputStream(path)) {
            // ImageIO.read returns null when no installed reader recognises the format.
            BufferedImage image = ImageIO.read(in);
            // Images already in TYPE_INT_ARGB are returned as decoded; any other type is redrawn
            // into a new ARGB image.
            if (image == null || image.getType() == BufferedImage.TYPE_INT_ARGB) return image;
            BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = argb.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            return argb;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The most frequent colour among the mostly opaque pixels, after quantising each channel to
     * 16 levels; the result is the average of the pixels in the winning bucket, fully opaque.
     * 0 when the image is null or has no opaque pixel.
     */
    public static int getDominantColor(BufferedImage image) {
        if (image == null) return 0;
        int width = image.getWidth();
        int height = image.getHeight();
        // The stride keeps the sample count near 16384: a 1024x1024 image gives step 8, so about
        // 128x128 pixels are read.
        int step = Math.max(1, (int) Math.sqrt((double) width * height / 16384)); // sample large images
        Map<Integer, long[]> buckets = new HashMap<>();
        long[] best = null;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int argb = image.getRGB(x, y);
                // Pixels with alpha below 128 are ignored.
                if ((argb >>> 24) < 128) continue;
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                // Key of 12 bits, 4 per channel: r=0xF3, g=0x10, b=0x7A falls in bucket 0xF17.
                int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                long[] sum = buckets.computeIfAbsent(key, k -> new long[4]);
                sum[0]++;
                sum[1] += r;
                sum[2] += g;
                sum[3] += b;
                // A strict comparison means a tie keeps the bucket that reached that count first.
                if (best == null || sum[0] > best[0]) best = sum;
            }
        }
        if (best == null) return 0;
        // best[0] is at least 1 here, so the division is defined.
        int r = (int) (best[1] / best[0]);
        int g = (int) (best[2] / best[0]);
        int b = (int) (best[3] / best[0]);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
