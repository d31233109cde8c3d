/*
 * Decodes an animated GIF with the ImageIO GIF reader into a list of fully composited frames, each
 * with a delay, and wraps them in a GifImage that picks a frame by index or by elapsed time. read
 * takes the canvas size from the logical screen descriptor or the first frame, and picks an
 * integer subsampling factor. For each frame it draws onto a persistent master canvas, stores a
 * copy of the master, then applies the frame's disposal method before the next frame. Frame-count
 * and pixel limits stop decoding early, and an error after at least one frame keeps the partial
 * result.
 */
package beldavex.rescreen.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GifDecoder {

    public static class GifFrame {
        public final BufferedImage image;
        public final int delay; // duration in milliseconds

        public GifFrame(BufferedImage image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    public static class GifImage {
        private final List<GifFrame> frames;
        /**
         * Sum of all frame delays in milliseconds, which is one full loop of the animation.
         */
        private final int totalDuration;

        public GifImage(List<GifFrame> frames) {
            this.frames = frames;
            this.totalDuration = frames.stream().mapToInt(f -> f.delay).sum();
        }

        public GifFrame getFrame(int index) {
            if (frames.isEmpty()) return null;
            // The modulo wraps the index so playback loops; with 3 frames, index 4 returns frame
            // 1.
            return frames.get(index % frames.size());
        }

        public int getFrameCount() {
            return frames.size();
        }

        /**
         * Walks the running sum of delays until it passes the time within the loop. With delays
         * 100, 200 and 100, the total is 400, so timeMs 1250 becomes 250; the sums are 100 and
         * then 300, so the second frame is returned.
         */
        public GifFrame getFrameAtTime(long timeMs) {
            if (frames.isEmpty()) return null;
            if (totalDuration == 0) return frames.getFirst(); // Avoid division by zero

            long time = timeMs % totalDuration;
            int current = 0;
            for (GifFrame frame : frames) {
                current += frame.delay;
                if (time < current) return frame;
            }
            return frames.getLast();
        }
    }

    public static GifImage read(InputStream stream) throws IOException {
        // Non-positive sizes and maximum limits mean no downscaling and no frame or pixel cap.
        return read(stream, -1, -1, Integer.MAX_VALUE, Long.MAX_VALUE);
    }

    public static GifImage read(InputStream stream,
                                int maxWidth,
                                int maxHeight,
                                int maxFrames,
                                long maxTotalPixels) throws IOException {
        List<GifFrame> frames = new ArrayList<>();
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF reader available");
        }
        ImageReader reader = readers.next();
        try (ImageInputStream iis = ImageIO.createImageInputStream(stream)) {
            if (iis == null) {
                throw new IOException("Failed to create GIF image stream");
            }

            // Input is not seek-forward-only and metadata is not ignored, because later steps call
            // getNumImages(true) and read stream and image metadata.
            reader.setInput(iis, false, false);

            int width = -1;
            int height = -1;

            // Read logical screen size
            IIOMetadata streamMeta = reader.getStreamMetadata();
            if (streamMeta != null) {
                String format = streamMeta.getNativeMetadataFormatName();
                Node tree = streamMeta.getAsTree(format);
                if (tree != null && tree.hasChildNodes()) {
                    NodeList children = tree.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        Node node = children.item(i);
                        if (node.getNodeName().equalsIgnoreCase("LogicalScreenDescriptor")) {
                            NamedNodeMap attr = node.getAttributes();
                            width = Integer.parseInt(attr.getNamedItem("logicalScreenWidth").getNodeValue());
                            height = Integer.parseInt(attr.getNamedItem("logicalScreenHeight").getNodeValue());
                            break;
                        }
                    }
                }
            }

            int count;
            try {
                // getNumImages(true) scans the whole stream. If it fails, the count is left
                // open-ended, and the loop ends when read throws IndexOutOfBoundsException past
                // the last frame.
                count = reader.getNumImages(true);
            } catch (Exception ignored) {
                count = Integer.MAX_VALUE;
            }
            // Falls back to the first frame's size when the screen descriptor is missing or gives
            // a zero size.
            if ((width <= 0 || height <= 0) && count > 0) {
                BufferedImage first = reader.read(0);
                width = first.getWidth();
                height = first.getHeight();
            }

            if (width <= 0 || height <= 0) {
                throw new IOException("Invalid GIF dimensions");
            }

            int subsampling = computeSubsampling(width, height, maxWidth, maxHeight);

            // Uses ceil because subsampling keeps pixels 0, s, 2s and so on. With s = 2, a width
            // of 500 gives 250 and a width of 501 gives 251.
            int scaledWidth = Math.max(1, (int) Math.ceil(width / (double) subsampling));
            int scaledHeight = Math.max(1, (int) Math.ceil(height / (double) subsampling));

            int frameLimit = maxFrames > 0 ? maxFrames : Integer.MAX_VALUE;
            long pixelBudget = maxTotalPixels > 0 ? maxTotalPixels : Long.MAX_VALUE;

            // Master keeps the composited canvas across frames; each stored frame is a snapshot of
            // it.
            BufferedImage master = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
            BufferedImage backup = null;

            for (int i = 0; i < count && frames.size() < frameLimit; i++) {
                ImageReadParam readParam = reader.getDefaultReadParam();
                if (subsampling > 1) {
                    readParam.setSourceSubsampling(subsampling, subsampling, 0, 0);
                }

                BufferedImage frameRaw;
                try {
                    frameRaw = reader.read(i, readParam);
                } catch (IndexOutOfBoundsException ignored) {
                    break;
                }
                IIOMetadata meta = reader.getImageMetadata(i);
                Node tree = meta.getAsTree("javax_imageio_gif_image_1.0");
                NodeList children = tree.getChildNodes();
                // 100 ms is used when a frame has no GraphicControlExtension.
                int delay = 100;
                String disposal = "none";
                int x = 0, y = 0;

                for (int j = 0; j < children.getLength(); j++) {
                    Node node = children.item(j);
                    String name = node.getNodeName();
                    if (name.equalsIgnoreCase("GraphicControlExtension")) {
                        NamedNodeMap attr = node.getAttributes();
                        // delayTime is in hundredths of a second, so 5 becomes 50 ms.
                        delay = Integer.parseInt(attr.getNamedItem("delayTime").getNodeValue()) * 10;
                        disposal = attr.getNamedItem("disposalMethod").getNodeValue();
                    } else if (name.equalsIgnoreCase("ImageDescriptor")) {
                        NamedNodeMap attr = node.getAttributes();
                        x = Integer.parseInt(attr.getNamedItem("imageLeftPosition").getNodeValue());
                        y = Integer.parseInt(attr.getNamedItem("imageTopPosition").getNodeValue());
                    }
                }

                // A zero delay is replaced with 100 ms so every frame gets visible time and
                // totalDuration stays positive.
                if (delay == 0) delay = 100;

                // Frame offsets are scaled down by the same factor as the pixels, rounding down.
                int drawX = Math.max(0, (int) Math.floor(x / (double) subsampling));
                int drawY = Math.max(0, (int) Math.floor(y / (double) subsampling));

                // Saves the canvas before this frame is drawn, so the frame can be undone after it
                // has been shown.
                if ("restoreToPrevious".equals(disposal)) {
                    backup = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D gBackup = backup.createGraphics();
                    gBackup.drawImage(master, 0, 0, null);
                    gBackup.dispose();
                }

                Graphics2D gMaster = master.createGraphics();
                // SrcOver lets transparent pixels in the frame keep the earlier content visible.
                gMaster.setComposite(AlphaComposite.SrcOver);
                gMaster.drawImage(frameRaw, drawX, drawY, null);
                gMaster.dispose();

                // A separate copy stops later drawing on master from changing frames already
                // stored.
                BufferedImage frameResult = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gFrame = frameResult.createGraphics();
                gFrame.drawImage(master, 0, 0, null);
                gFrame.dispose();

                long framePixels = (long) frameResult.getWidth() * frameResult.getHeight();
                // The first frame is always kept even if it alone is over budget. For example,
                // with a budget of 50000, a first frame of 250x250 (62500 pixels) is kept, the
                // budget clamps to 0, and decoding stops.
                if (pixelBudget != Long.MAX_VALUE && framePixels > pixelBudget && !frames.isEmpty()) {
                    break;
                }
                frames.add(new GifFrame(frameResult, delay));
                if (pixelBudget != Long.MAX_VALUE) {
                    pixelBudget = Math.max(0, pixelBudget - framePixels);
                    if (pixelBudget == 0) {
                        break;
                    }
                }

                // Disposal runs after the snapshot, so it only affects what the next frame is
                // drawn over; restoreToBackgroundColor clears the frame's area to transparent.
                if ("restoreToBackgroundColor".equals(disposal)) {
                    Graphics2D gDispose = master.createGraphics();
                    gDispose.setComposite(AlphaComposite.Clear);
                    // frameRaw is already subsampled, so its size matches the scaled canvas.
                    gDispose.fillRect(drawX, drawY, frameRaw.getWidth(), frameRaw.getHeight());
                    gDispose.dispose();
                } else if ("restoreToPrevious".equals(disposal)) {
                    // Master becomes a fresh copy of the saved backup.
                    master = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D gRestore = master.createGraphics();
                    gRestore.drawImage(backup, 0, 0, null);
                    gRestore.dispose();
                }
            }
        } catch (Exception e) {
            if (frames.isEmpty()) {
                throw new IOException("Failed to decode GIF", e);
            }
        } finally {
            // The reader is disposed on every path, including errors.
            reader.dispose();
        }

        return new GifImage(frames);
    }

    /**
     * Takes the source-to-limit ratio on each axis, uses the larger one, and rounds it down. For
     * 1000x600 with limits 400x400, the ratios are 2.5 and 1.5, so the result is 2 and the canvas
     * is 500x300. A ratio of 1 or less returns 1.
     */
    private static int computeSubsampling(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return 1;
        }
        float widthRatio = maxWidth > 0 ? sourceWidth / (float) maxWidth : 1f;
        float heightRatio = maxHeight > 0 ? sourceHeight / (float) maxHeight : 1f;
        float ratio = Math.max(widthRatio, heightRatio);
        if (ratio <= 1f) {
            return 1;
        }
        return Math.max(1, (int) Math.floor(ratio));
    }
}
