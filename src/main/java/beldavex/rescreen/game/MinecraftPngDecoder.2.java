package beldavex.rescreen.game;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

public final class MinecraftPngDecoder
{
    private static final byte[] PNG_SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    private MinecraftPngDecoder()
    {
    }

    public static BufferedImage read(byte[] data) throws IOException
    {
        BufferedImage image = readGrayscale(data);
        return image != null ? image : ImageIO.read(new ByteArrayInputStream(data));
    }

    private static BufferedImage readGrayscale(byte[] data) throws IOException
    {
        if (!isPng(data))
        {
            return null;
        }

        int width = 0;
        int height = 0;
        int bitDepth = 0;
        int colorType = -1;
        int interlace = 0;
        int transparent = -1;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        int cursor = PNG_SIGNATURE.length;
        while (cursor + 12 <= data.length)
        {
            int length = readInt(data, cursor);
            if (length < 0 || length > data.length - cursor - 12)
            {
                return null;
            }
            String type = new String(data, cursor + 4, 4, StandardCharsets.ISO_8859_1);
            int payload = cursor + 8;
            if ("IHDR".equals(type))
            {
                if (length < 13)
                {
                    return null;
                }
                width = readInt(data, payload);
                height = readInt(data, payload + 4);
                bitDepth = data[payload + 8] & 0xFF;
                colorType = data[payload + 9] & 0xFF;
                interlace = data[payload + 12] & 0xFF;
            } else if ("IDAT".equals(type))
            {
                idat.write(data, payload, length);
            } else if ("tRNS".equals(type) && length >= 2)
            {
                transparent = readUnsignedShort(data, payload);
            } else if ("IEND".equals(type))
            {
                break;
            }
            cursor += 12 + length;
        }

        if (width <= 0 || height <= 0 || interlace != 0 || (colorType != 0 && colorType != 4))
        {
            return null;
        }
        if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8 && bitDepth != 16)
        {
            return null;
        }
        if (colorType == 4 && bitDepth != 8 && bitDepth != 16)
        {
            return null;
        }

        int sampleCount = colorType == 4 ? 2 : 1;
        int bitsPerPixel = sampleCount * bitDepth;
        int bytesPerPixel = Math.max(1, (bitsPerPixel + 7) / 8);
        long strideBytes = ((long) width * bitsPerPixel + 7) / 8;
        long expectedBytes = (long) height * (strideBytes + 1);
        if (expectedBytes > Integer.MAX_VALUE - 8 || (long) width * height > Integer.MAX_VALUE - 8)
        {
            return null;
        }
        int stride = (int) strideBytes;
        int expected = (int) expectedBytes;
        byte[] compressed = idat.toByteArray();
        byte[] raw = inflate(compressed, expected);
        if (raw.length < expected)
        {
            return null;
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        byte[] previous = new byte[stride];
        byte[] scanline = new byte[stride];
        int rawCursor = 0;
        for (int y = 0; y < height; y++)
        {
            int filter = raw[rawCursor++] & 0xFF;
            System.arraycopy(raw, rawCursor, scanline, 0, stride);
            rawCursor += stride;
            unfilter(scanline, previous, filter, bytesPerPixel);
            writeRow(image, scanline, y, width, bitDepth, colorType, transparent);
            byte[] swap = previous;
            previous = scanline;
            scanline = swap;
        }
        return image;
    }

    private static byte[] inflate(byte[] compressed) throws IOException
    {
        return inflate(compressed, Integer.MAX_VALUE - 8);
    }

    private static byte[] inflate(byte[] compressed, int limit) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InflaterInputStream input = new InflaterInputStream(new ByteArrayInputStream(compressed)))
        {
            byte[] buffer = new byte[8192];
            int read;
            while (output.size() < limit
                    && (read = input.read(buffer, 0, Math.min(buffer.length, limit - output.size()))) >= 0)
            {
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    private static void unfilter(byte[] current, byte[] previous, int filter, int bytesPerPixel)
    {
        for (int i = 0; i < current.length; i++)
        {
            int left = i >= bytesPerPixel ? current[i - bytesPerPixel] & 0xFF : 0;
            int up = previous[i] & 0xFF;
            int upLeft = i >= bytesPerPixel ? previous[i - bytesPerPixel] & 0xFF : 0;
            int raw = current[i] & 0xFF;
            current[i] = switch (filter)
            {
                case 1 -> (byte) (raw + left);
                case 2 -> (byte) (raw + up);
                case 3 -> (byte) (raw + ((left + up) / 2));
                case 4 -> (byte) (raw + paeth(left, up, upLeft));
                default -> (byte) raw;
            };
        }
    }

    private static void writeRow(BufferedImage image, byte[] row, int y, int width, int bitDepth, int colorType, int transparent)
    {
        if (colorType == 4)
        {
            int pixelBytes = bitDepth == 16 ? 4 : 2;
            for (int x = 0; x < width; x++)
            {
                int offset = x * pixelBytes;
                int gray = row[offset] & 0xFF;
                int alpha = row[offset + (bitDepth == 16 ? 2 : 1)] & 0xFF;
                image.setRGB(x, y, (alpha << 24) | (gray << 16) | (gray << 8) | gray);
            }
            return;
        }

        if (bitDepth == 8 || bitDepth == 16)
        {
            int stride = bitDepth == 16 ? 2 : 1;
            for (int x = 0; x < width; x++)
            {
                int offset = x * stride;
                int value = bitDepth == 16 ? ((row[offset] & 0xFF) << 8) | (row[offset + 1] & 0xFF) : row[offset] & 0xFF;
                int gray = bitDepth == 16 ? value >> 8 : value;
                int alpha = value == transparent ? 0 : 0xFF;
                image.setRGB(x, y, (alpha << 24) | (gray << 16) | (gray << 8) | gray);
            }
            return;
        }

        int mask = (1 << bitDepth) - 1;
        int scale = 255 / mask;
        for (int x = 0; x < width; x++)
        {
            int bitOffset = x * bitDepth;
            int current = row[bitOffset / 8] & 0xFF;
            int shift = 8 - bitDepth - (bitOffset % 8);
            int value = (current >> shift) & mask;
            int gray = value * scale;
            int alpha = value == transparent ? 0 : 0xFF;
            image.setRGB(x, y, (alpha << 24) | (gray << 16) | (gray << 8) | gray);
        }
    }

    private static int paeth(int left, int up, int upLeft)
    {
        int estimate = left + up - upLeft;
        int leftDistance = Math.abs(estimate - left);
        int upDistance = Math.abs(estimate - up);
        int upLeftDistance = Math.abs(estimate - upLeft);
        if (leftDistance <= upDistance && leftDistance <= upLeftDistance)
        {
            return left;
        }
        return upDistance <= upLeftDistance ? up : upLeft;
    }

    private static boolean isPng(byte[] data)
    {
        if (data == null || data.length < PNG_SIGNATURE.length)
        {
            return false;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++)
        {
            if (data[i] != PNG_SIGNATURE[i])
            {
                return false;
            }
        }
        return true;
    }

    private static int readInt(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static int readUnsignedShort(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
