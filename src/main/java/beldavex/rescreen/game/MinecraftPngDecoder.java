/*
 * Decodes PNG bytes into ARGB images, handling non-interlaced grayscale and grayscale-with-alpha
 * files itself and passing all other data to ImageIO. readGrayscale walks the chunks, joins the
 * IDAT payloads and inflates them up to the exact size the header implies. It then reverses each
 * scanline's filter against the previous row with unfilter and expands the samples with writeRow.
 * Any header, size or data check that fails returns null, so read falls back to ImageIO.
 */
package beldavex.rescreen.game;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

public final class MinecraftPngDecoder {
    /**
     * isPng compares this eight-byte signature byte for byte with the start of the data.
     */
    private static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89,
            (byte) 0x50,
            (byte) 0x4E,
            (byte) 0x47,
            (byte) 0x0D,
            (byte) 0x0A,
            (byte) 0x1A,
            (byte) 0x0A
    };

    private MinecraftPngDecoder() {
    }

    public static BufferedImage read(byte[] data) throws IOException {
        // A null result means the data was not a grayscale file this decoder accepts.
        BufferedImage unsupportedMinecraftPng = readGrayscale(data);
        if (unsupportedMinecraftPng != null) {
            return unsupportedMinecraftPng;
        }

        return ImageIO.read(new ByteArrayInputStream(data));
    }

    private static BufferedImage readGrayscale(byte[] data) throws IOException {
        if (!isPng(data)) {
            return null;
        }

        int width = 0;
        int height = 0;
        int bitDepth = 0;
        int colorType = -1;
        int interlaceMethod = 0;
        // The value -1 means no tRNS chunk was seen; no sample can equal it, so every pixel stays
        // opaque.
        int transparentValue = -1;
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();

        int offset = PNG_SIGNATURE.length;
        // Each chunk is a 4-byte length, a 4-byte type, the payload and a 4-byte CRC, which gives
        // the 12 extra bytes per step. The CRC bytes are stepped over.
        while (offset + 12 <= data.length) {
            int length = readInt(data, offset);
            // A length field with its top bit set reads as negative and rejects the file, as does
            // a chunk that runs past the end.
            if (length < 0 || offset + 12 + length > data.length) {
                return null;
            }

            String type = new String(data, offset + 4, 4, StandardCharsets.ISO_8859_1);
            int payload = offset + 8;
            // IHDR payload offsets are width 0, height 4, bit depth 8, color type 9 and interlace
            // 12. A repeated IHDR overwrites the earlier values.
            if ("IHDR".equals(type) && length >= 13) {
                width = readInt(data, payload);
                height = readInt(data, payload + 4);
                bitDepth = data[payload + 8] & 0xFF;
                colorType = data[payload + 9] & 0xFF;
                interlaceMethod = data[payload + 12] & 0xFF;
            } else if ("IDAT".equals(type)) {
                // Image data may be split across several IDAT chunks; their payloads are joined in
                // order before inflating.
                compressed.write(data, payload, length);
            } else if ("tRNS".equals(type) && length >= 2) {
                transparentValue = readUnsignedShort(data, payload);
            } else if ("IEND".equals(type)) {
                break;
            }

            offset += 12 + length;
        }

        // Only color types 0 (grayscale) and 4 (grayscale with alpha) without interlacing are
        // decoded here, and type 4 also needs 8 or 16 bits per sample.
        if (width <= 0 || height <= 0 || interlaceMethod != 0 || (colorType != 0 && colorType != 4)) {
            return null;
        }
        if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8 && bitDepth != 16) {
            return null;
        }
        if (colorType == 4 && bitDepth != 8 && bitDepth != 16) {
            return null;
        }

        int samplesPerPixel = colorType == 4 ? 2 : 1;
        int bitsPerPixel = samplesPerPixel * bitDepth;
        // Scanline bytes round the bit count up: width 5 at 2 bits gives (10 + 7) / 8 = 2 bytes.
        // Each row adds one filter byte, so height 3 expects 3 * (2 + 1) = 9 bytes.
        long scanlineBytes = ((long) width * bitsPerPixel + 7) / 8;
        long expectedBytes = (long) height * (scanlineBytes + 1);
        // Sizes are computed as long and rejected above int range, so the array lengths and the
        // BufferedImage dimensions fit in int.
        if ((long) width * height > Integer.MAX_VALUE || expectedBytes > Integer.MAX_VALUE - 8) {
            return null;
        }
        int bytesPerScanline = (int) scanlineBytes;
        // Filters look back one pixel, which is at least one byte even when several pixels share a
        // byte.
        int bytesPerPixel = Math.max(1, (bitsPerPixel + 7) / 8);
        int expectedSize = (int) expectedBytes;
        // Inflation stops at expectedSize, so extra data is ignored and a short stream fails the
        // length check below.
        byte[] raw = inflate(compressed.toByteArray(), expectedSize);
        if (raw.length < expectedSize) {
            return null;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // previous starts zeroed, which gives the first row up and upper-left values of 0. The two
        // buffers swap after each row instead of being reallocated.
        byte[] previous = new byte[bytesPerScanline];
        byte[] current = new byte[bytesPerScanline];
        int sourceOffset = 0;

        for (int y = 0; y < height; y++) {
            int filter = raw[sourceOffset++] & 0xFF;
            System.arraycopy(raw, sourceOffset, current, 0, bytesPerScanline);
            sourceOffset += bytesPerScanline;
            unfilter(current, previous, filter, bytesPerPixel);
            writeRow(image, current, y, width, bitDepth, colorType, transparentValue);

            byte[] swap = previous;
            previous = current;
            current = swap;
        }

        return image;
    }

    /**
     * Reads at most 8192 bytes at a time and never asks for more than limit minus what is already
     * written, so the result is at most limit bytes.
     */
    private static byte[] inflate(byte[] compressed, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InflaterInputStream input = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buffer = new byte[8192];
            int read;
            while (output.size() < limit
                    && (read = input.read(buffer, 0, Math.min(buffer.length, limit - output.size()))) >= 0) {
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    /**
     * Reverses a row filter in place from left to right, so left already holds rebuilt bytes. Type
     * 1 adds left, 2 adds up, 3 adds the floored average and 4 adds the Paeth predictor; 0 or any
     * other value leaves the byte as stored. The cast to byte wraps sums modulo 256.
     */
    private static void unfilter(byte[] scanline, byte[] previous, int filter, int bytesPerPixel) {
        for (int i = 0; i < scanline.length; i++) {
            int left = i >= bytesPerPixel ? scanline[i - bytesPerPixel] & 0xFF : 0;
            int up = previous[i] & 0xFF;
            int upperLeft = i >= bytesPerPixel ? previous[i - bytesPerPixel] & 0xFF : 0;
            int value = scanline[i] & 0xFF;

            switch (filter) {
                case 1 -> value += left;
                case 2 -> value += up;
                case 3 -> value += (left + up) / 2;
                case 4 -> value += paeth(left, up, upperLeft);
                default -> {
                }
            }

            scanline[i] = (byte) value;
        }
    }

    private static void writeRow(
            BufferedImage image,
            byte[] scanline,
            int y,
            int width,
            int bitDepth,
            int colorType,
            int transparentValue
    ) {
        // Gray and alpha are interleaved; at 16 bits only the high byte of each is read, so
        // samples 0x12AB and 0xFF00 give gray 0x12 and alpha 0xFF.
        if (colorType == 4) {
            int bytesPerSample = bitDepth == 16 ? 2 : 1;
            int bytesPerPixel = bytesPerSample * 2;
            for (int x = 0; x < width; x++) {
                int pixel = x * bytesPerPixel;
                int gray = scanline[pixel] & 0xFF;
                int alpha = scanline[pixel + bytesPerSample] & 0xFF;
                image.setRGB(x, y, (alpha << 24) | (gray << 16) | (gray << 8) | gray);
            }
            return;
        }

        if (bitDepth == 8 || bitDepth == 16) {
            int bytesPerPixel = bitDepth == 16 ? 2 : 1;
            for (int x = 0; x < width; x++) {
                int pixel = x * bytesPerPixel;
                int sample;
                if (bitDepth == 16) {
                    sample = ((scanline[pixel] & 0xFF) << 8) | (scanline[pixel + 1] & 0xFF);
                } else {
                    sample = scanline[pixel] & 0xFF;
                }

                int gray = bitDepth == 16 ? sample >> 8 : sample;
                // transparentValue is compared with the full sample, so at 16 bits both bytes must
                // match, while the gray shown keeps only the high byte.
                int alpha = sample == transparentValue ? 0 : 255;
                image.setRGB(x, y, (alpha << 24) | (gray << 16) | (gray << 8) | gray);
            }
            return;
        }

        // Sub-byte depths pack pixels from the high bits down. At 2 bits, x = 3 has bitOffset 6,
        // byteOffset 0 and unusedBits 0, and sampleScale 255 / 3 = 85 maps sample 3 to 255.
        int maxValue = (1 << bitDepth) - 1;
        int sampleScale = 255 / maxValue;
        for (int x = 0; x < width; x++) {
            int bitOffset = x * bitDepth;
            int byteOffset = bitOffset / 8;
            int unusedBits = 8 - bitDepth - (bitOffset % 8);
            int sample = (scanline[byteOffset] & 0xFF) >> unusedBits & maxValue;
            int gray = sample * sampleScale;
            int alpha = sample == transparentValue ? 0 : 255;
            image.setRGB(x, y, (alpha << 24) | (gray << 16) | (gray << 8) | gray);
        }
    }

    /**
     * Picks the neighbour closest to left + up - upperLeft, breaking ties in the order left, up,
     * upper-left. With left 10, up 20 and upper-left 15 the estimate is 15, and upper-left wins at
     * distance 0.
     */
    private static int paeth(int left, int up, int upperLeft) {
        int estimate = left + up - upperLeft;
        int leftDistance = Math.abs(estimate - left);
        int upDistance = Math.abs(estimate - up);
        int upperLeftDistance = Math.abs(estimate - upperLeft);
        if (leftDistance <= upDistance && leftDistance <= upperLeftDistance) {
            return left;
        }
        return upDistance <= upperLeftDistance ? up : upperLeft;
    }

    private static boolean isPng(byte[] data) {
        if (data == null || data.length < PNG_SIGNATURE.length) {
            return false;
        }

        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (data[i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is a big-endian 32-bit read. Values of 2^31 or more come back negative, and the length
     * and size checks reject them.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
