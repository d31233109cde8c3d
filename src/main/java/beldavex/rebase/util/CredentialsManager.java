/*
 * Keeps secrets in a static Properties map keyed "service/key" and mirrors changes to one file
 * once init has chosen it. Every public method synchronizes on the class, so the map and the file
 * path change together. Each change calls save, which rewrites the whole file through a temporary
 * sibling with owner-only permissions. Before init, save does nothing and entries stay in memory
 * only.
 */
package beldavex.rebase.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

/**
 * Secret store kept apart from the JSON and properties files: one entry per (service, key) in
 * {@code <dir>/credentials.properties}, readable by the owner only. Until the first {@link #init(File)},
 * entries live in memory and are then written to the file; a later init switches to the new file.
 */
public final class CredentialsManager {
    private static final String FILE_NAME = "credentials.properties";
    private static final Properties entries = new Properties();
    /**
     * Null until the first successful init; save checks it to choose between memory-only and
     * writing.
     */
    private static Path file;

    private CredentialsManager() {
    }

    public static synchronized void init(File directory) {
        Path target = directory.toPath().resolve(FILE_NAME);
        Properties loaded = new Properties();
        if (Files.isRegularFile(target)) {
            try (Reader reader = Files.newBufferedReader(target, StandardCharsets.UTF_8)) {
                loaded.load(reader);
            } catch (IOException e) {
                RebaseLogger.log("Could not read credentials: " + e.getMessage());
                // On a read failure the previous file and entries stay in use, so an unreadable
                // file never wipes what is loaded.
                return;
            }
        }
        // Only entries set before any file was chosen are carried over, and they win over loaded
        // values because putAll runs after load. On a later init the old entries are dropped for
        // the new file's contents.
        boolean keepUnsaved = file == null && !entries.isEmpty();
        if (keepUnsaved) loaded.putAll(entries);
        entries.clear();
        entries.putAll(loaded);
        file = target;
        // Writes the merged set at once so carried-over secrets reach disk.
        if (keepUnsaved) save();
    }

    public static synchronized String getPassword(String service, String key) {
        return entries.getProperty(entryKey(service, key));
    }

    /** Stores the secret; a null value deletes it. */
    public static synchronized void setPassword(String service, String key, String value) {
        if (value == null) {
            deletePassword(service, key);
            return;
        }
        entries.setProperty(entryKey(service, key), value);
        save();
    }

    public static synchronized void deletePassword(String service, String key) {
        if (entries.remove(entryKey(service, key)) != null) save();
    }

    /** Deletes the given entry and every other entry of the same service. */
    public static synchronized void wipeService(String service, String key) {
        String prefix = service + "/";
        boolean changed = entries.remove(entryKey(service, key)) != null;
        // Every key of the service starts with "service/", e.g. "ssh/" matches "ssh/host1";
        // changed records whether either removal hit, so the file is written at most once.
        changed |= entries.keySet().removeIf(k -> k.toString().startsWith(prefix));
        if (changed) save();
    }

    private static String entryKey(String service, String key) {
        // Example: service "ssh" and key "host1" give "ssh/host1".
        return service + "/" + key;
    }

    private static void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(FILE_NAME + ".tmp");
            // createFile fails when the file already exists, so a leftover temp file is removed
            // first.
            Files.deleteIfExists(temp);
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(temp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            } else {
                Files.createFile(temp);
                File f = temp.toFile();
                // Clears read and write for everyone, then grants them back to the owner alone.
                f.setReadable(false, false);
                f.setWritable(false, false);
                f.setReadable(true, true);
                f.setWritable(true, true);
            }
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                entries.store(writer, "Rebase credentials");
            }
            // The rename replaces the old file in one step. On any failure the error is logged and
            // memory keeps the change, so the file can lag until the next successful save.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            RebaseLogger.log("Could not save credentials: " + e.getMessage());
        }
    }
}
