/*
 * Two file helpers: one streams a file through SHA-1 and returns null on any failure, the other
 * deletes a file or a directory tree and turns IO failures into unchecked exceptions.
 */
package beldavex.rebase.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class FileUtils {
    private FileUtils() {
    }

    /** Lower-case hex SHA-1 of the file, or null when it cannot be read. */
    public static String calculateSHA1(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Reads in 64 KiB chunks, so memory use stays flat whatever the file size.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            RebaseLogger.log("Could not hash " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** Deletes a file or a whole tree; a missing path is fine. */
    public static void deleteDirectory(Path path) {
        if (path == null || Files.notExists(path)) return;
        try {
            if (Files.isDirectory(path)) {
                // Directories go through the bottom-up deleter, since Files.delete refuses a
                // non-empty directory.
                Files.walkFileTree(path, new FileManager.RecursiveFileDeleter());
            } else {
                Files.delete(path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete " + path, e);
        }
    }
}
